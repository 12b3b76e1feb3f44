package com.ixnorel.fx.lib.controls;

import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A class that can be used to select an item amongst a list of choice.
 *
 * @param <T> The type of object of selection.
 */
public class MultipleChoice<T> extends BorderPane{

	protected Label 	mLabel = new Label();

	protected String mName;
	protected List<T> mChoices;
	protected T mSelectedItem;

	/**
	 * Initialize this component with the name of the component and an array of object to select
	 *
	 * @param name The name of the selection
	 * @param choices The objects to populate the selection
	 */
	public MultipleChoice(String name,T[] choices) {
		mName = name;
		// This is a fixed-size view backed by the array, not a copy.
		mChoices = Arrays.asList(choices);
		init();
	}

	/**
	 * Initialize this component with the name of the component and a list of object to select
	 *
	 * @param name The name of the selection
	 * @param choices The objects to populate the selection
	 */
	public MultipleChoice(String name,List<T> choices) {
		mName = name;
		// The list is kept by reference, so later changes to it show up in the dialog.
		mChoices = choices;
		init();
	}

	/**
	 * Sets the list of choices for this object.
	 *
	 * @param choices The new list of choices
	 */
	public void setChoices(List<T> choices) {
		// The list is stored even when it is null, so getSelectedIndex then returns -1 and clicks
		// do nothing.
		mChoices = choices;
		if (choices == null) {
			mSelectedItem = null;
			mLabel.setText("");
			return;
		}
		if (choices.size() <= 0) {
			mSelectedItem = null;
			mLabel.setText("");
			return;
		}

		// The current selection is kept if the new list still contains it (by equals). Otherwise
		// the first choice is selected.
		if (choices.contains(mSelectedItem)) {
			mLabel.setText(getChoiceString(mSelectedItem));
		} else {
			// getChoiceString can throw, for example on a null element. In that case the label is
			// cleared, but the first element is still selected.
			try {
				mSelectedItem = choices.get(0);
				mLabel.setText(getChoiceString(mSelectedItem));
			} catch (Exception e) {
				mLabel.setText("");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set the current selected object
	 *
	 * @param choice The selected object.
	 */
	public void setValue(T choice) {
		// A choice that is not in the list, or any choice while the list is null, is silently
		// ignored.
		if (mChoices != null && mChoices.contains(choice)) {
			mSelectedItem = choice;
			mLabel.setText(getChoiceString(choice));
		}
	}

	/**
	 * Set the selected index from the list.
	 *
	 * @param index The index to select.
	 */
	public void setSelected(int index) {
		// The index must be within the list. A null element leaves the previous selection
		// unchanged.
		T choice = mChoices.get(index);
		if (choice != null) {
			mSelectedItem = choice;
			mLabel.setText(getChoiceString(choice));
		}
	}

	/**
	 * Get the selected index from the list.
	 *
	 * @return the selected item index
	 */
	public int getSelectedIndex() {
		// This returns -1 when there is no list or the selection is not in it.
		return mChoices == null ? -1 : mChoices.indexOf(mSelectedItem);
	}

	/**
	 * The current selected object.
	 *
	 * @return The current selected object from the list.
	 */
	public T getValue() {
		return mSelectedItem;
	}

	/**
	 * Initialize all variable for the object. Automatically call by constructors.
	 */
	private void init() {
		try {
			// An empty list leaves nothing selected. A null list throws here; the exception is
			// printed and the pane is still built.
			if (mChoices.size() > 0) {
				mSelectedItem = mChoices.get(0);
				mLabel.setText(getChoiceString(mSelectedItem));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		initPane();
	}

	/**
	 * Initialize this node.
	 */
	private void initPane() {
		// This class is added before the listener is registered, so it is not copied to the label.
		getStyleClass().add("nx-solid-border");
		setCenter(mLabel);
		// Style classes later added to or removed from this pane are mirrored onto the label, so
		// CSS aimed at the control also styles its text.
		getStyleClass().addListener(new ListChangeListener<String>() {
			@Override
			public void onChanged(Change<? extends String> c) {
				while (c.next()) {
					for (String str : c.getAddedSubList()) {
						mLabel.getStyleClass().add(str);
					}
					for (String str : c.getRemoved()) {
						mLabel.getStyleClass().remove(str);
					}
				}
			}
		});
		mLabel.setMaxWidth(Double.MAX_VALUE);
		mLabel.setAlignment(Pos.CENTER);
		mLabel.setPadding(new Insets(4, 4, 4, 4));

		// when the user clicks on the pane
		mLabel.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (!event.isStillSincePress()) {
					return;
				}
				if (mChoices == null)
					return;
				if (mChoices.size() <= 0)
					return;
				// A new dialog is built on each click, so it always reflects the current choices.
				new DlgMultipleChoice(getScene()).show();
			}
		});

		Effects.addClickAnimation(this);
	}

	/**
	 * Get the object string for a given object. Can be override to create a custom string representation of the object if needed.
	 *
	 * @param choice The choice to convert to string.
	 * @return A string representing the choice for the button
	 */
	protected String getChoiceString(T choice) {
		// A null choice throws here. Subclasses can override this for custom text.
		return choice.toString();
	}

	/**
	 * A Dialog to to select the element of the choice list.
	 */
	public class DlgMultipleChoice extends FlowPane {

		Scene mScene;
		ImageView mIcon;
		ImageView mImageExit;
		Parent mPreviousParent;
		Effect mPreviousEffect;
		StackPane mStackPane;
		Label mTextName;

		/**
		 * Initialize the dialog with a scene
		 * @param scene The scene where the selection is located.
		 */
		public DlgMultipleChoice(Scene scene) {

			mScene = scene;

			setOrientation(Orientation.VERTICAL);
			setColumnHalignment(HPos.CENTER);
			setRowValignment(VPos.CENTER);
			setAlignment(Pos.CENTER);

			GridPane gridPane = new GridPane();
			gridPane.setHgap(2);
			gridPane.setVgap(2);
			gridPane.setMaxWidth(Double.MAX_VALUE);
			gridPane.setMaxHeight(Double.MAX_VALUE);
			gridPane.getStyleClass().add("nx-pane-drop-shadow");

			// add exit button
			mImageExit = new ImageView(new Image(getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-exit.png")));
			SimpleButton btnExit = new SimpleButton();
			GridPane.setHalignment(btnExit, HPos.RIGHT);
			GridPane.setFillWidth(btnExit, false);
			btnExit.setMinSize(56, 32);
			btnExit.setGraphic(mImageExit);
			btnExit.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					if (!event.isStillSincePress()) {
						return;
					}
					hide();
				}
			});
			gridPane.add(btnExit, 0, 0);

			// add title
			mTextName = new Label("...");
			mTextName.getStyleClass().add("nx-dialog-title");
			mTextName.setAlignment(Pos.CENTER);
			mTextName.setMinSize(128, 32);
			GridPane.setHalignment(mTextName, HPos.CENTER);
			gridPane.add(mTextName, 0, 1);

			// add choices
			VBox paneButtons = new VBox();
			paneButtons.setBackground(Background.EMPTY);
			paneButtons.setStyle("-fx-background-color: rgba(0, 0, 0, 255);");
			paneButtons.setSpacing(2);

			for (final T choice : mChoices) {
				SimpleButton btn = new SimpleButton(getChoiceString(choice));
				btn.setMinSize(128, 32);
				btn.setMaxWidth(Double.MAX_VALUE);
				btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						if (!event.isStillSincePress()) {
							return;
						}
						// The selection is set directly, so it need not pass the contains check in
						// setValue.
						mSelectedItem = choice;
						mLabel.setText(getChoiceString(choice));
						hide();
					}
				});
				paneButtons.getChildren().add(btn);
			}

			ScrollPaneResizeOnBar scroolButtons = new ScrollPaneResizeOnBar(paneButtons);
			scroolButtons.setFitToWidth(true);
			scroolButtons.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
			GridPane.setHgrow(scroolButtons, Priority.ALWAYS);
			gridPane.add(scroolButtons, 0, 2);

			// The height is taken from the scene at construction and is not updated on resize. For
			// example, a scene 800 high gives (800 - 64) * 0.96 = 706.56.
			gridPane.setMaxHeight((mScene.getHeight() - 64) * 0.96);
			getChildren().add(gridPane);
		}

		/**
		 * Displays the dialog.
		 */
		public void show() {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// The current root is wrapped in a StackPane with the dialog on top. Its
					// effect is saved so hide can restore it.
					mPreviousParent = mScene.getRoot();
					mPreviousEffect = mPreviousParent.getEffect();
					mPreviousParent.setEffect(Effects.BACKGROUND);

					mStackPane = new StackPane();

					mStackPane.getChildren().add(mPreviousParent);
					mStackPane.getChildren().add(DlgMultipleChoice.this);
					mScene.setRoot(mStackPane);
					mTextName.setText(mName);
				}
			});
		}

		/**
		 * Hides the dialog.
		 */
		public void hide() {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					mPreviousParent.setEffect(mPreviousEffect);
					// The old root must leave the stack pane before it can become the scene root
					// again.
					mStackPane.getChildren().remove(mPreviousParent);
					mScene.setRoot(mPreviousParent);
				}
			});
		}
	}

	/** The name of the multiple choice
	 * @return The name of the multiple choice
	 */
	public String getName() {
		return mName;
	}
}
