/*
 * Shows an on-screen keyboard dialog over an existing JavaFX scene so the user can edit a single
 * string. The static show passes its arguments to one shared Dlg. On the FX thread, Dlg swaps the
 * scene's root for a StackPane that holds the old root, with Effects.BACKGROUND applied to it,
 * beneath the dialog. The key buttons and the back button edit the text of mTextValue directly,
 * and the shift button cycles a three-state mode that changes the case of each key's label and
 * character. OK passes the current text to the Listener and then hide restores the old root and
 * its effect, while the exit button only hides.
 */
package com.ixnorel.fx.lib.controls;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

public class DlgSimpleStringInput {

	/**
	 * Receives the text on display when OK is clicked; the exit button closes the dialog without
	 * calling it.
	 */
	public interface Listener {
		void onFinished(String value);
	}

	/**
	 * The keyboard is built once in the constructor and reused by every show, which resets the
	 * title, the value and the shift mode each time.
	 */
	static class Dlg extends BorderPane {

		Scene mScene;
		/**
		 * The scene's root and its effect as they were before show, saved so that hide can put
		 * both back.
		 */
		Parent mPreviousParent;
		Effect mPreviousEffect;
		/**
		 * Created by show to stack the dialog above the previous root; it stays the scene root
		 * while the dialog is open.
		 */
		StackPane mStackPane;
		Label mTextName;
		Label mTextValue;
		Listener mListener;
		/**
		 * Read by the key handlers, and changed by the shift button, by typed characters and by
		 * show.
		 */
		ShiftState mShiftSate = ShiftState.None;

		/**
		 * There are forty keys, placed ten per row by getCenterPane in four rows: the digits, q to
		 * p, a to l plus @, and z to m plus . - _. Keys built without a style class keep the
		 * button's default look.
		 */
		private final Key[] KEYS = { new Key("1", '1', "nx-text-fill-blue"), new Key("2", '2', "nx-text-fill-blue"),
				new Key("3", '3', "nx-text-fill-blue"), new Key("4", '4', "nx-text-fill-blue"),
				new Key("5", '5', "nx-text-fill-blue"), new Key("6", '6', "nx-text-fill-blue"),
				new Key("7", '7', "nx-text-fill-blue"), new Key("8", '8', "nx-text-fill-blue"),
				new Key("9", '9', "nx-text-fill-blue"), new Key("0", '0', "nx-text-fill-blue"),

				new Key("q", 'q', "nx-text-fill-green"), new Key("w", 'w', "nx-text-fill-green"),
				new Key("e", 'e', "nx-text-fill-green"), new Key("r", 'r', "nx-text-fill-green"),
				new Key("t", 't', "nx-text-fill-green"), new Key("y", 'y', "nx-text-fill-green"),
				new Key("u", 'u', "nx-text-fill-green"), new Key("i", 'i', "nx-text-fill-green"),
				new Key("o", 'o', "nx-text-fill-green"), new Key("p", 'p', "nx-text-fill-green"),

				new Key("a", 'a', "nx-text-fill-green"), new Key("s", 's', "nx-text-fill-green"),
				new Key("d", 'd', "nx-text-fill-green"), new Key("f", 'f', "nx-text-fill-green"),
				new Key("g", 'g', "nx-text-fill-green"), new Key("h", 'h', "nx-text-fill-green"),
				new Key("j", 'j', "nx-text-fill-green"), new Key("k", 'k', "nx-text-fill-green"),
				new Key("l", 'l', "nx-text-fill-green"), new Key("@", '@'),

				new Key("z", 'z', "nx-text-fill-green"), new Key("x", 'x', "nx-text-fill-green"),
				new Key("c", 'c', "nx-text-fill-green"), new Key("v", 'v', "nx-text-fill-green"),
				new Key("b", 'b', "nx-text-fill-green"), new Key("n", 'n', "nx-text-fill-green"),
				new Key("m", 'm', "nx-text-fill-green"), new Key(".", '.'),
				new Key("-", '-'), new Key("_", '_') };

		private SimpleButton mBtnShift;

		/**
		 * None types lower case, Single makes only the next typed character upper case, and Locked
		 * keeps upper case until shift is pressed again.
		 */
		enum ShiftState {
			None, Single, Locked
		};

		
		/**
		 * Creates the top panel of the pane.
		 * 
		 * @return the top panel
		 */
		private Node getTopPane() {
			GridPane paneTop;
			SimpleButton btnBack;
			SimpleButton btnExit;
			SimpleButton btnOk;
			Label label;

			paneTop = new GridPane();
			paneTop.setHgap(2);
			paneTop.setVgap(2);
			paneTop.setMaxWidth(Double.MAX_VALUE);
			paneTop.setMaxHeight(Double.MAX_VALUE);

			btnOk = new SimpleButton("OK");
			btnOk.setMinSize(56, 32);

			btnOk.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {

					// Ignores the click when the pointer moved between press and release, so a
					// drag that ends on OK does not submit.
					if (!event.isStillSincePress()) {
						return;
					}
					// The listener is optional; when none is set, OK only closes the dialog.
					if (mListener != null) {
						mListener.onFinished(mTextValue.getText());
					}
					hide();
				}
			});

			mTextName = new Label("...");
			mTextName.getStyleClass().add("nx-dialog-title");
			mTextName.setAlignment(Pos.CENTER);
			mTextName.setMinHeight(32);
			mTextName.setMaxWidth(Double.MAX_VALUE);
			GridPane.setHalignment(mTextName, HPos.CENTER);
			GridPane.setHgrow(mTextName, Priority.ALWAYS);

			btnExit = new SimpleButton();
			btnExit.setMinSize(56, 32);
			btnExit.setMaxWidth(56);
			btnExit.setGraphic(new ImageView(new Image(getClass().getClassLoader()
					.getResourceAsStream("com/ixnorel/fx/resources/icons/icon-exit.png"))));
			// Closes the dialog without calling the listener, which discards the edited text.
			btnExit.setOnMouseClicked(new EventHandler<Event>() {
				@Override
				public void handle(Event event) {
					hide();
				}
			});

			mBtnShift = new SimpleButton();
			mBtnShift.setMinSize(56, 32);
			mBtnShift.setMaxSize(56, 32);
			mBtnShift.setGraphic(new ImageView(new Image(getClass().getClassLoader()
					.getResourceAsStream("com/ixnorel/fx/resources/icons/icon-shift-none.png"))));

			mBtnShift.setOnMouseClicked(new EventHandler<Event>() {
				@Override
				public void handle(Event event) {
					// Each click moves one step, None to Single to Locked and back to None, and
					// updateButtonsShiftState then redraws the icon and sets the case of the keys.
					switch (mShiftSate) {
					case None:
						mShiftSate = ShiftState.Single;
						break;
					case Single:
						mShiftSate = ShiftState.Locked;
						break;
					case Locked:
						mShiftSate = ShiftState.None;
						break;
					}
					updateButtonsShiftState();
				}
			});

			mTextValue = new Label("...");
			mTextValue.setAlignment(Pos.CENTER);
			mTextValue.setMinHeight(32);
			mTextValue.setMaxWidth(Double.MAX_VALUE);
			mTextValue.getStyleClass().add("nx-solid-border");
			mTextValue.setStyle("-fx-border-color: rgb(0, 183, 235);");
			GridPane.setHalignment(mTextValue, HPos.CENTER);

			btnBack = new SimpleButton();
			btnBack.setMinSize(56, 32);
			btnBack.setMaxSize(56, 32);
			btnBack.setGraphic(new ImageView(new Image(getClass().getClassLoader()
					.getResourceAsStream("com/ixnorel/fx/resources/icons/icon-back.png"))));
			btnBack.setOnMouseClicked(new EventHandler<Event>() {
				@Override
				public void handle(Event event) {

					// Drops the last character, so "abc" becomes "ab"; an empty value stays empty.
					String str = mTextValue.getText();
					if (str.length() > 0) {
						str = str.substring(0, str.length() - 1);
					}

					else {
						str = "";
					}

					try {
						mTextValue.setText(str);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});



			paneTop.add(btnOk, 0, 0);
			paneTop.add(mTextName, 1, 0);
			paneTop.add(btnExit, 2, 0);

			// An empty label spanning all three columns makes an 8-pixel gap between the title row
			// and the value row.
			label = new Label();
			label.setMinHeight(8);
			label.setMaxHeight(8);
			paneTop.add(label, 0, 1, 3, 1);

			paneTop.add(mBtnShift, 0, 2);
			paneTop.add(mTextValue, 1, 2);
			paneTop.add(btnBack, 2, 2);

			label = new Label();
			label.setMinHeight(2);
			label.setMaxHeight(2);
			// A 2-pixel gap under the value row, which sits above the keyboard grid.
			paneTop.add(label, 0, 3, 3, 1);

			return paneTop;
		}
				
		/**
		 * Creates the center panel of the pane.
		 * 
		 * @return the Pane of the center panel.
		 * 
		 */
		private Node getCenterPane() {

			// Used as the column count: key i goes to column i % 10 and row i / 10, so @ at index
			// 29 lands in column 9 of row 2.
			final int rows = 10;
			int i;
			GridPane pane;
			SimpleButton btn;

			pane = new GridPane();
			pane.setHgap(2);
			pane.setVgap(2);
			pane.setMaxWidth(Double.MAX_VALUE);
			pane.setMaxHeight(Double.MAX_VALUE);

			// One constraint object is added for all ten columns, so each column takes 10 percent
			// of the width whatever its label.
			ColumnConstraints col10 = new ColumnConstraints();
			col10.setPercentWidth(10);
			pane.getColumnConstraints().addAll(col10, col10, col10, col10, col10, col10, col10, col10, col10, col10);

			i = 0;
			for (final Key key : KEYS) {

				key: {
					btn = key.getButton();
					// A key valued '\r' gets no button but still advances i, which leaves its grid
					// cell empty.
					if (key.getValue() == '\r') {
						i++;
						break key;
					}

					// A key labelled Back, in any case, shows the back icon in place of its text.
					if (key.getLabel().compareToIgnoreCase("Back") == 0) {
						btn.setText("");
						btn.setGraphic(new ImageView(new Image(getClass().getClassLoader()
								.getResourceAsStream("com/ixnorel/fx/resources/icons/icon-back.png"))));
					}

					btn.setMinHeight(32);
					btn.setOnMouseClicked(new EventHandler<Event>() {
						@Override
						public void handle(Event event) {
							// The key's value is read at click time, so the appended character
							// follows the current shift mode; a '\b' key deletes a character
							// instead of appending one.
							String str = mTextValue.getText();
							if (key.getValue() == '\b') {
								if (str.length() > 0) {
									str = str.substring(0, str.length() - 1);
								}
							} else {
								str += key.getValue();
								// In Single mode one typed character returns the keyboard to lower
								// case, while Locked is left unchanged.
								if (mShiftSate == ShiftState.Single) {
									mShiftSate = ShiftState.None;
									updateButtonsShiftState();
								}
							}

							if (str.length() <= 0) {
								str = "";
							}

							try {
								mTextValue.setText(str);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});

					pane.add(btn, i % rows, i / rows);
					i++;
				}
			}
			return pane;
		}
		
		/**
		 * The content goes into this BorderPane's bottom region, so the keyboard sits at the
		 * bottom of the overlay.
		 */
		public Dlg() {
			super();
			BorderPane pane;

			pane = new BorderPane();
			pane.getStyleClass().add("nx-pane-drop-shadow");
			pane.setTop(getTopPane());
			pane.setCenter(getCenterPane());
			setBottom(pane);
		}

		/**
		 * Reloads the shift icon for the current mode from the class path and applies that mode to
		 * every key; case conversion leaves digits and symbols unchanged.
		 */
		final void updateButtonsShiftState() {
			switch (mShiftSate) {
			case None:
				mBtnShift.setGraphic(new ImageView(new Image(getClass().getClassLoader()
						.getResourceAsStream("com/ixnorel/fx/resources/icons/icon-shift-none.png"))));
				break;
			case Single:
				mBtnShift.setGraphic(new ImageView(new Image(getClass().getClassLoader()
						.getResourceAsStream("com/ixnorel/fx/resources/icons/icon-shift-single.png"))));
				break;
			case Locked:
				mBtnShift.setGraphic(new ImageView(new Image(getClass().getClassLoader()
						.getResourceAsStream("com/ixnorel/fx/resources/icons/icon-shift-locked.png"))));
				break;
			}

			for (final Key key : KEYS) {
				switch (mShiftSate) {
				case None:
					key.toLowerCase();
					break;
				case Single:
				case Locked:
					key.toUperCase();
					break;
				}
			}
		}

		/**
		 * The scene and listener are stored at once, but the scene change runs later on the JavaFX
		 * application thread through runLater.
		 */
		public void show(Scene scene, String name, String initialValue, Listener listener) {
			mScene = scene;
			mListener = listener;

			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					mPreviousParent = mScene.getRoot();
					mPreviousEffect = mPreviousParent.getEffect();
					mPreviousParent.setEffect(Effects.BACKGROUND);
					mStackPane = new StackPane();
					// The old root goes in first, so the StackPane draws the dialog on top of it.
					mStackPane.getChildren().add(mPreviousParent);
					mStackPane.getChildren().add(Dlg.this);
					mScene.setRoot(mStackPane);
					mTextName.setText("   " + name + "   ");					
					mTextValue.setText(initialValue);
					// Every show starts in lower case, whatever mode the previous use ended in.
					mShiftSate = ShiftState.None;
					updateButtonsShiftState();					
				}
			});
		}

		/**
		 * Undoes show on the application thread, using the scene, root and effect that show saved.
		 */
		public void hide() {
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					mPreviousParent.setEffect(mPreviousEffect);
					// Detaching the old root from the StackPane comes first, because JavaFX will
					// not take a node that still has a parent as a scene root.
					mStackPane.getChildren().remove(mPreviousParent);
					mScene.setRoot(mPreviousParent);
				}
			});
		}

		/**
		 * Pairs a button with the character it types; the button's label and the character always
		 * change case together.
		 */
		class Key {
			SimpleButton mButton;
			char mValue;

			public Key(String label, char value, String styleClass) {
				mButton = new SimpleButton(label);
				mValue = value;
				mButton.getStyleClass().add(styleClass);
			}

			public Key(String label, char value) {
				mButton = new SimpleButton(label);
				mValue = value;
			}

			public SimpleButton getButton() {
				return mButton;
			}

			public String getLabel() {
				return mButton.getText();
			}

			public char getValue() {
				return mValue;
			}

			public void toUperCase() {
				mButton.setText(mButton.getText().toUpperCase());
				mValue = Character.toUpperCase(mValue);
			}

			public void toLowerCase() {
				mButton.setText(mButton.getText().toLowerCase());
				mValue = Character.toLowerCase(mValue);
			}
		}

	};

	/**
	 * One instance serves every call, so each show overwrites the stored scene and listener.
	 */
	static Dlg sDlg = new Dlg();

	/**
	 * Opens the shared dialog with name as its title and initialValue as its starting text, and
	 * reports the text to listener when OK is clicked.
	 */
	public static void show(Scene scene, String name, String initialValue, Listener listener) {
		sDlg.show(scene, name, initialValue, listener);
	}

}
