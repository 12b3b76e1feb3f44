/*
 * Shows a modal string-entry dialog by swapping a scene's root for a stack pane that layers the
 * dialog over the old root. The old root's effect is replaced while the dialog is up and restored
 * on hide. The OK button passes the text field's contents to the listener and then hides. The exit
 * button only hides. All calls share one static dialog, so each hide undoes the most recent show.
 */
package com.ixnorel.fx.lib.controls;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

public class DlgStringInput {

	/**
	 * Listening on end of dialog edition.
	 */
	public interface Listener {
		/**
		 * Called only from the OK button, with the text field's current contents.
		 */
		void onFinished(String displayedString);
	};

	public static void show(final Scene scene,final String name,final String initialValue, final Listener listener) {
		sDlg.show(scene, name, initialValue, listener);
	}

	/**
	 * One shared instance: its fields hold the scene, listener and old root from the latest show
	 * call.
	 */
	static Dlg sDlg = new Dlg();

	/**
	 * 
	 * String input dialog. The scene root is replaced by a stack pane holding the previous root and the dialog.
	 *
	 */
	static class Dlg extends FlowPane {
		Scene mScene;
		Parent mPreviousParent;
		Effect mPreviousEffect;
		StackPane mStackPane;
		Label mTextName;
		TextField mTextValue;
		Listener mListener;
		
		private GridPane mGridPane;
		
		public Dlg() {
			
			setOrientation(Orientation.VERTICAL );
			setColumnHalignment(HPos.CENTER);
			setRowValignment(VPos.CENTER);
			setAlignment(Pos.CENTER);
			
			mGridPane = new GridPane();
			mGridPane.setHgap(2);
			mGridPane.setVgap(2);
			mGridPane.setMaxWidth(Double.MAX_VALUE);
			mGridPane.setMaxHeight(Double.MAX_VALUE);
			
			mGridPane.getStyleClass().add("nx-pane-drop-shadow");
			
			
			SimpleButton btnOk = new SimpleButton("OK");
			btnOk.setMinSize(56, 32);
		
			btnOk.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					// Clicks where the pointer moved between press and release, such as drags, are
					// ignored.
					if(!event.isStillSincePress() ) {
						return;
					}
					if (mListener != null) {
						mListener.onFinished(mTextValue.getText());
					}
					hide();
				}
			});
			mGridPane.add(btnOk, 0, 0);
			
			mTextName = new Label("...");
			mTextName.getStyleClass().add("nx-dialog-title");
			mTextName.setAlignment(Pos.CENTER);
			mTextName.setMinHeight(32);
			mTextName.setMaxWidth(260);
			GridPane.setHalignment(mTextName, HPos.CENTER);
			mGridPane.add(mTextName, 1, 0);
			
			SimpleButton btnExit = new SimpleButton();
			btnExit.setMinSize(56, 32);
			btnExit.setGraphic( new ImageView(new Image(getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-exit.png"))));
			
			// Closes without calling the listener, so cancelling reports nothing.
			btnExit.setOnMouseClicked(new EventHandler<Event>() {
				@Override
				public void handle(Event arg0) {
					hide();
				}
			});
			mGridPane.add(btnExit, 2, 0);

			mTextValue = new TextField("...");
			mTextValue.setAlignment(Pos.CENTER);
			mTextValue.setMinHeight(32);
			mTextValue.setStyle("-fx-border-color: white;");
			GridPane.setHalignment(mTextValue, HPos.CENTER);
			// The text field spans all three columns of the second row, under the button and title
			// row.
			mGridPane.add(mTextValue, 0, 1,3,1);
	
			getChildren().add(mGridPane);
		}

		/**
		 * Scene and listener are stored at once, while the scene-graph changes run later on the
		 * JavaFX thread.
		 */
		public void show(final Scene scene,final String name,final String initialValue, final Listener listener) {

			mScene = scene; 
			mListener = listener;
			
			Platform.runLater(new Runnable() {@Override public void run() {

				// The old root's effect is saved so hide can put it back after the background
				// effect.
				mPreviousParent = mScene.getRoot();
				mPreviousEffect = mPreviousParent.getEffect();
				mPreviousParent.setEffect(Effects.BACKGROUND);

				mStackPane = new StackPane();		
				mStackPane.getChildren().add(mPreviousParent);
				mStackPane.getChildren().add(Dlg.this);

				mScene.setRoot(mStackPane);

				mTextName.setText("   " + name + "   ");
				mTextValue.setText(initialValue);
			}});
		}

		public void hide() { 
			Platform.runLater(new Runnable() {@Override public void run() {

				mPreviousParent.setEffect(mPreviousEffect);

				// remove modal pane
				mStackPane.getChildren().remove(mPreviousParent);

				// re-enable parent scene
				mScene.setRoot(mPreviousParent);
			}});
		}
	}
}
