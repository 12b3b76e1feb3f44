package com.ixnorel.fx.lib.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * This class is a simple BorderPane that represents menu identified as MenuItem objects. It can be used for example to implement a FaceBook-like menu.
 * <ul>
 * <li>To be integrated in JavaFX App, addListener() method to add IMenuPane listener</li>
 * <li>When creating, specify the initial root menu item (which can have children)</li>
 * </ul>
 */
public class MenuPane extends BorderPane {

	private final static Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
	private MenuItem mRoot;
	private MenuItem mActualRoot;
	private VBox mMenuItemPane;

	/**
	 * Listener interface for the MenuPane
	 */
	public interface IMenuPane {
		
		/**
		 * When the use clicks on one of the menu item
		 * 
		 * @param item The selected item
		 */
		public void onMenuItemSelected(MenuItem item);
	}
	
	/**
	 * An item in the pane. You can create it an add as root to that MenuPane. You can affect it children and they will be displayed in the menu.
	 */
	public static class MenuItem {

		GridPane mPane;
		Label mLabelLeft;
		Label mLabelCenter;
		Label mLabelRight;
		boolean mHasSubmenu = false;
		boolean mCheckState = false;
		MenuItem mParentItem;
		List<MenuItem> mChildrens = new ArrayList<MenuItem>();
		private List<IMenuItem> mListeners = new CopyOnWriteArrayList<IMenuItem>();

		public interface IMenuItem {

			/**
			 * When menu item is clicked
			 * 
			 * @param item
			 *          The item
			 */
			public void onMouseClicked(MenuItem item);
		}

		/**
		 * Add an item listener
		 * 
		 * @param listener
		 *          THe listener to /add
		 */
		public void addListener(IMenuItem listener) {
			// Duplicates are ignored. The copy-on-write list lets a listener remove itself while
			// clicks are being dispatched.
			if (!mListeners.contains(listener))
				mListeners.add(listener);
		}

		/**
		 * Remove an item listener
		 * 
		 * @param listener
		 *          The listener to remove
		 */
		public void removeListener(IMenuItem listener) {
			mListeners.remove(listener);
		}

		/**
		 * Empty constructor
		 */
		public MenuItem() {
			init("");
		}

		public MenuItem(String name) {
			init(name);
		}

		/**
		 * Initialize the menu item
		 * 
		 * @param name
		 *          Name of the item
		 */
		private void init(String name) {
			mPane = new GridPane();
			
			// add font awesome icon on left
			mLabelLeft = new Label();
			mLabelLeft.setFont(FontAwesome.FONT_16);
			mLabelLeft.setMaxHeight(Double.MAX_VALUE);
			mLabelLeft.setAlignment(Pos.CENTER_LEFT);
			mLabelLeft.setContentDisplay(ContentDisplay.LEFT);			
			mPane.add(mLabelLeft, 0, 0);
			
			// add text name
			mLabelCenter = new Label(name);
			mLabelCenter.setMaxHeight(Double.MAX_VALUE);
			mLabelCenter.setMaxWidth(Double.MAX_VALUE);
			mLabelCenter.setAlignment(Pos.CENTER_LEFT);
			mPane.add(mLabelCenter, 1, 0);

			// add font awesome icon on right
			mLabelRight = new Label();
			mLabelRight.setFont(FontAwesome.FONT_16);
			mLabelRight.setMaxHeight(Double.MAX_VALUE);
			mLabelRight.setAlignment(Pos.CENTER_RIGHT);
			mLabelRight.setContentDisplay(ContentDisplay.RIGHT);
			mPane.add(mLabelRight, 2, 0);
			
			mPane.visibleProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					// Hidden items also stop being managed, so the VBox leaves no empty gap where
					// they were.
					mPane.setManaged(newValue);
				}
			});

			Effects.addClickAnimation(mPane);
		}

		protected List<MenuItem> getChildrends() {
			return mChildrens;
		}

		protected MenuItem getParentItem() {
			return mParentItem;
		}

		/**
		 * Add an sub item (an item that when user clicks, will display childs) 
		 * @param item
		 *          Item to add
		 */
		public void addChildren(MenuItem item) {
			// This back-reference is what fillPane uses to build the back row when this item's
			// children are shown.
			item.mParentItem = this;
			mChildrens.add(item);
			updateGraphic();
		}

		/**
		 * Remove a sub item
		 * 
		 * @param item
		 *          Item to remove
		 */
		public void removeChildren(MenuItem item) {
			item.mParentItem = null;
			mChildrens.remove(item);
			updateGraphic();
		}

		/**
		 * Clear all children
		 */
		public void clearChildrens() {
			// Parent links are cleared before the list is emptied so the removed items no longer
			// lead back here.
			for (MenuItem item : mChildrens) {
				item.mParentItem = null;
			}
			mChildrens.clear();			
			updateGraphic();
		}
		
		/**
		 * Update the displayed graphic
		 */
		public void updateGraphic() {
			// Children take precedence over the check state, so an item with sub items never shows
			// its check glyph.
			if (mChildrens.size() > 0) {
				mLabelLeft.setText("");
				mLabelRight.setText(" \uf061");				
			} else if (mCheckState){
				mLabelLeft.setText("");
				mLabelRight.setText(" \uf00c");
			} else {
				mLabelLeft.setText("");
				mLabelRight.setText("");
			}
		}
		
		/**
		 * Sets items visibility 
		 * @param value True = visible, False=invisible
		 */
		public void setVisible(boolean value) {
			mPane.setVisible(value);			
		}

		/**
		 * Update internal state. If set to true, will display a checkmark on right
		 * 
		 * @param state
		 *          Check state (false = no check, true = check)
		 */
		public void setCheckState(boolean state) {
			mCheckState = state;
			updateGraphic();
		}
		
		/**
		 * Get check state
		 * @return Check state
		 */
		public boolean getCheckState() {
			return mCheckState;
		}

		/**
		 * True turns this item into the back row of its own submenu. False restores the glyphs
		 * from updateGraphic.
		 */
		public void setParentGraphic(boolean value) {
			if (value) {				
				mLabelLeft.setText("\uf060 ");				
				mLabelRight.setText("");
			} else {				
				updateGraphic();
			}
		}
		
		@Override
		public String toString() {
			// This is the name given at construction, taken from the center label.
			return mLabelCenter.getText();
		}
	}

	/** Listeners of that menu pane */
	private List<IMenuPane> mListeners = new CopyOnWriteArrayList<IMenuPane>();

	/**
	 * Add an item listener
	 * 
	 * @param listener
	 *          THe listener to /add
	 */
	public void addListener(IMenuPane listener) {
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	/**
	 * Remove an item listener
	 * 
	 * @param listener
	 *          The listener to remove
	 */
	public void removeListener(IMenuPane listener) {
		mListeners.remove(listener);
	}

	/**
	 * Create the menu pane with a base menu root
	 * 
	 * @param root
	 *          The base menu root
	 */
	public MenuPane(MenuItem root) {

		mRoot = root;

		// Rows are 2 px apart, with 10 px padding on the right and 4 px on the left.
		mMenuItemPane = new VBox(2.0);
		mMenuItemPane.setFillWidth(true);
		mMenuItemPane.setPadding(new Insets(0, 10, 0, 4));
		
		fillPane(root);

	}

	/**
	 * Display the root menu. This will refresh the pane and come back to the beginning of the menu
	 */
	public void showRoot() {
		fillPane(mRoot);
	}

	/**
	 * Refresh the actual menu
	 */
	public void refresh() {
		// This redraws the level being shown, for example after children were added or removed.
		fillPane(mActualRoot);
	}

	/**
	 * Fill the pane with the children of the MenuItem
	 * 
	 * @param root
	 *          The item to refresh
	 */
	private void fillPane(MenuItem root) {
		mActualRoot = root;
		// Item panes are re-added on every fill, so old rows must be removed first.
		mMenuItemPane.getChildren().clear();

		// The top level never gets a back row. Any other level gets one only if its item still has
		// a parent.
		if (root != mRoot && root.getParentItem() != null) {
			// add parent row icon
			final MenuItem parentItem = root.getParentItem();
			root.setParentGraphic(true);
			// The same pane can be a normal row in one fill and the back row in another, so its
			// click handler is replaced on each fill.
			root.mPane.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					fillPane(parentItem);
				}
			});
			mMenuItemPane.getChildren().add(root.mPane);
		}

		for (final MenuItem item : root.getChildrends()) {
			
			// This resets a pane that may last have been drawn as a back row.
			item.setParentGraphic(false);
      item.mPane.setMinHeight(32);
			mMenuItemPane.getChildren().add(item.mPane);
			
			// when the user clicks on the pane
			item.mPane.setOnMouseClicked(new EventHandler<MouseEvent>() {

				@Override
				public void handle(MouseEvent mouseEvent) {
					// Clicks that end a drag, such as a scroll gesture, are ignored.
					if (!mouseEvent.isStillSincePress()) {
						return;
					}
					// Leaf items notify the item listeners and then the pane listeners. Items with
					// children open their submenu instead.
					if (item.getChildrends().size() <= 0) {
						for (MenuItem.IMenuItem listener : item.mListeners) {
							LOGGER.info("Menu item clicked: " + item.mLabelCenter.getText());
							listener.onMouseClicked(item);
						}

						for (IMenuPane listener : mListeners) {
							listener.onMenuItemSelected(item);
						}
					} else {
						fillPane(item);
					}
				}
			});
		}

		setCenter(mMenuItemPane);
	}
}
