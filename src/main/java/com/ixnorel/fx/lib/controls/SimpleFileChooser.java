/*
 * A file chooser that temporarily swaps itself in as the root of a given scene, lists the current
 * directory and returns a choice through a listener. showOpenDialog or showSaveDialog record the
 * scene, listener and mode, then showDialog refreshes the shared roots list, saves the scene's old
 * root and renders the listing. Navigation buttons change mCurrentFile and call showFilesInPane
 * again; choosing a file or exiting sets mSelectedFile and calls hide. hide restores the old root
 * and passes mSelectedFile, possibly null, to the listener. Save mode adds a file name field, a
 * new-folder button, default-extension handling and an overwrite confirmation.
 */
package com.ixnorel.fx.lib.controls;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * This class can be used to show a dialogbox to load a file and to show a
 * dialogbox to save a file.
 *  
 * To get notified about the selected file you have to implements the Listener interface.
 *
 */

public class SimpleFileChooser extends BorderPane {
	BorderPane mTopPane = new BorderPane();
	VBox mFilesPane = new VBox(2);
	SimpleButton mBtnSave = new SimpleButton();
	Label mLblPath = new Label();
	SimpleButton mBtnExit = new SimpleButton();
	Label mTextFileName = new Label();
	/**
	 * Picks the top-bar layout in showFilesInPane and the behaviour of the save button and file
	 * buttons.
	 */
	boolean mIsSaveDialog = false;
	/**
	 * Null means no filtering; otherwise entries are compared without the dot and ignoring case,
	 * and the first is appended to save names lacking a match.
	 */
	String mExts[];

	/**
	 * Starts at the working directory and is replaced on every navigation click.
	 */
	File mCurrentFile = new File(System.getProperty("user.dir"));
	/**
	 * Value handed to the listener by hide; null means no file was chosen.
	 */
	File mSelectedFile = null;
	Image mImageParent;
	Image mImageFolder;
	Image mImageFile;
	Scene mScene;
	/**
	 * Root the scene showed before this chooser took over, put back by hide.
	 */
	Parent mPreviousParent;
	Listener mListener;
	/**
	 * Static, so shared by every instance; refilled each time a dialog is shown.
	 */
	static List<File> mRoots = new ArrayList<File>();
	private SimpleButton mBtnNewFolder = new SimpleButton();

	public SimpleFileChooser() {
		mImageParent = new Image( getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-parent-folder.png"));
		mImageFolder = new Image( getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-folder.png"));
		mImageFile = new Image( getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-file.png"));
		initPane();
	}

	/**
	 * Show a dialogbox to load a file.
	 * @param scene The scene
	 * @param listener A listener to be notified about the selected file.
	 */
	public void showOpenDialog(Scene scene, Listener listener) {
		mScene = scene;
		mListener = listener;
		mIsSaveDialog = false;
		showDialog();
	}

	/**
	 * Show a dialogbox to save a file.
	 * @param scene The scene
	 * @param listener A listener to be notified about the selected file.
	 */
	public void showSaveDialog(Scene scene, Listener listener) {
		mScene = scene;
		mListener = listener;
		mIsSaveDialog = true;
		showDialog();
	}
	
	private void showDialog() {
		// The swap is deferred to the JavaFX thread, so scene, listener and mode must already be
		// set when the runnable runs.
		Platform.runLater( new Runnable() {
			@Override
			public void run() {
				// Get the roots dir.
				File roots[] = File.listRoots();
				mRoots.clear();
				if (roots != null) {
					for( File root : roots) {
						// Roots that do not exist or are not directories are left out of the roots
						// view.
						if (root.exists() && root.isDirectory() ) {
							mRoots.add(root);
						}
					}
				}
				// Must be captured before setRoot replaces it, or hide would have nothing to
				// restore.
				mPreviousParent = mScene.getRoot();
				// The listing is built before the chooser becomes visible, always starting in
				// directory view.
				showFilesInPane(false);
				mScene.setRoot(SimpleFileChooser.this);
			}
		});
		
	}
	/**
	 * Set the default directory for the file chooser.
	 * @param file
	 */
	public void setInitialDirectory( File file) {
		// A null argument keeps the current start directory.
		if (file== null) return;
		if (file.isDirectory() ) {
			mCurrentFile = new File(file.getAbsolutePath());
		} else {
			// A file path starts the chooser in its folder, e.g. /home/u/a.txt gives /home/u.
			mCurrentFile = new File(file.getAbsoluteFile().getParentFile().getAbsolutePath());
		}

	}
	/**
	 * Set the list of file extentions allowed in the dialogbox.
	 * Files without this extention will be hidden.
	 * @param exts The list of file extentions without the dot. The first 
	 * extention in the list is used as default.
	 */
	public void setExtentionFilters( String exts[]) {
		mExts = exts;
	}

	/**
	 * Define the listener interface to be notified when a file is selected from
	 * the dialogbox.
	 *
	 */
	public interface Listener {
		/**
		 * Called from hide after the previous root is back, with null when the user left without
		 * choosing.
		 */
		void onFileSelected( File selectedFile);
	}

	void initPane() {
		this.setTop(mTopPane);
		ScrollPaneResizeOnBar scrollPane = new ScrollPaneResizeOnBar(mFilesPane);
		scrollPane.setFitToHeight( true);
		scrollPane.setFitToWidth( true);
		this.setCenter(scrollPane);
		
		// Pannel for file name.
		mTextFileName.getStyleClass().add("nx-solid-border");
		mTextFileName.setStyle("-fx-border-color: rgb(0, 183, 235);");
		mTextFileName.setMinHeight(32);
		mTextFileName.setMaxWidth(Double.MAX_VALUE);
		BorderPane.setMargin(mTextFileName, new Insets(2,2,2,2));
		// The label is not editable itself; clicking it opens a text input dialog whose result
		// becomes the name.
		mTextFileName.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				DlgSimpleStringInput.show(getScene(), "File name", "",
						new DlgSimpleStringInput.Listener() {
					@Override
					public void onFinished(String value) {
						mTextFileName.setText(value);

					}
				});
			}
		});

		BorderPane.setMargin(mLblPath, new Insets(2,2,2,2));

		mFilesPane.getStyleClass().add("nx-solid-border");

		// Exit button
		mBtnExit.setGraphic(new ImageView(new Image( getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-exit.png"))));
		BorderPane.setMargin(mBtnExit, new Insets(2,2,2,2));
		mBtnExit.setMinWidth(48);
		mBtnExit.setMinHeight(32);
		mBtnExit.setPadding(new Insets(2,2,2,2));
		mBtnExit.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Only react to a real click, not to the end of a drag.
				if (! event.isStillSincePress() ) return;
				// Null tells the listener the dialog was left without a choice.
				mSelectedFile = null;
				hide();
			}
		});

		
		// Save button
		BorderPane.setMargin(mBtnSave, new Insets(2,2,2,2));
		mBtnSave.setMinWidth(48);
		mBtnSave.setMinHeight(32);
		mBtnSave.setPadding(new Insets(2,2,2,2));
		mBtnSave.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if( mIsSaveDialog ) {
					String name = mTextFileName.getText();
					boolean isFileNameValid = true;
					// A null or empty name shows a notice and keeps the dialog open.
					if( name == null) {
						isFileNameValid = false;
					} else {
						if ( name.length() <= 0 ) {
							isFileNameValid = false;
						} 
					}
					if(!isFileNameValid) {
						Notification.showNotification(getScene(), Notification.Type.INFO, "Save file", "Please enter the file name.", null);
						return;
					}
					// Check the extention.
					if ( mExts != null) {
						// Example with exts {"txt","csv"}: "report" becomes "report.txt", while
						// "data.CSV" is kept because the check ignores case.
						if( ! hasMatchingExtention(name)) {
							// Add first defined extention.
							name = name +"."+mExts[0];
						}
					}
					// The name is resolved against the directory currently shown.
					final File file = new File(mCurrentFile, name);
					if (file.exists()) {
						Notification.showNotification(getScene(), Notification.Type.CONFIRM, "Save file", "File already exist, continue?", new Notification.Listener() {
							@Override
							public void onClose(Notification.Action action) {
								// Any answer other than YES leaves the dialog open so another name
								// can be entered.
								if( action != Notification.Action.YES) return;
								mSelectedFile = file;
								hide();
							}
						});
					} else {
						mSelectedFile = file;
						hide();
					}
				} else {
					// Outside save mode this button ends the dialog with no file.
					mSelectedFile = null;
					hide();
				}

			}
		});
		
		// New Folder button.
		mBtnNewFolder.setGraphic(new ImageView(new Image( getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-add-folder.png"))));
		BorderPane.setMargin(mBtnNewFolder, new Insets(2,2,2,2));
		mBtnNewFolder.setMinWidth(48);
		mBtnNewFolder.setMinHeight(32);
		mBtnNewFolder.setMaxHeight(Double.MAX_VALUE);

		mBtnNewFolder.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				DlgSimpleStringInput.show(getScene(), "Folder name", "",
						new DlgSimpleStringInput.Listener() {
					@Override
					public void onFinished(String value) {
						// The folder is created in the shown directory and the listing is rebuilt
						// so it appears.
						new File(mCurrentFile, value).mkdir();
						showFilesInPane(false);

					}
				});
			}
		});
	}
	private void hide() {
		// Deferred so the root swap and the listener call happen after the current click handler
		// returns; the listener sees mSelectedFile as it is when the runnable runs.
		Platform.runLater( new Runnable() {
			@Override
			public void run() {
				mScene.setRoot(mPreviousParent);
				if( mListener != null) {
					mListener.onFileSelected(mSelectedFile);
				}
				
			}
		});
		
	}
	private boolean hasMatchingExtention(String name) {
		// A null name or no filter counts as a match, so nothing is hidden.
		if (name == null) return true;
		if ( mExts == null) return true;
		String nameLC = name.toLowerCase();
		for( String ext : mExts) {
			// The dot is part of the test, e.g. "photo.JPG" matches "jpg" but "myjpg" does not.
			if ( nameLC.endsWith("."+ext.toLowerCase())) return true;
		}
		return false;
	}
	/**
	 * With roots true only the filesystem roots are listed; otherwise the current directory is
	 * shown.
	 */
	private void showFilesInPane(boolean roots) {
		// Walk up until an existing directory is found.
		while (true) {
			// Walks up until an existing directory is found, e.g. /a/b/missing becomes /a/b; a
			// null parent falls back to "/".
			if (mCurrentFile == null)
				mCurrentFile = new File("/");
			if (!mCurrentFile.exists() || !mCurrentFile.isDirectory()) {
				mCurrentFile = mCurrentFile.getParentFile();
				continue;
			}
			break;
		}
		mLblPath.setText(mCurrentFile.getAbsolutePath());
		// The top bar is rebuilt on every call so it follows the current mode.
		mTopPane.getChildren().clear();
		if (mIsSaveDialog) {
			mBtnSave.setText("  Save  ");
			mTopPane.setLeft(mBtnSave);
			mTopPane.setCenter(mLblPath);
			mTopPane.setRight(mBtnExit);
			BorderPane paneBottom = new BorderPane();
			Label label = new Label("File name:");
			label.setMaxHeight(Double.MAX_VALUE);
			paneBottom.setLeft(label);
			paneBottom.setCenter(mTextFileName);
			paneBottom.setRight(mBtnNewFolder);
			mTopPane.setBottom(paneBottom);
		} else {
			mTopPane.setCenter(mLblPath);
			mTopPane.setRight(mBtnExit);
		}
		
		mFilesPane.getChildren().clear();
		// Each root button opens that root in directory view.
		if( roots) {
			for(final File root: mRoots) {
				SimpleButton btn = new SimpleButton();
				btn.setMnemonicParsing(false);
				btn.setAlignment(Pos.CENTER_LEFT);
				btn.setMaxWidth(Double.MAX_VALUE);
				btn.setGraphic(new ImageView(mImageFolder));
				btn.setText(" "+root.getAbsolutePath());
				mFilesPane.getChildren().add(btn);
				btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						if (! event.isStillSincePress() ) return;
						mCurrentFile = root;
						showFilesInPane(false);
					}
				});
			}
			return;
		}
		File files[] = mCurrentFile.listFiles();
		// An unreadable directory yields null and is shown as empty.
		if( files == null) {
			files = new File[0];
		}
		// Sorted by File's natural ordering, by path name, so folders and files each appear in
		// that order.
		Arrays.sort(files);
		final File parent = mCurrentFile.getParentFile(); 
		// The ".." entry goes to the parent directory when there is one.
		if( parent != null ) {
			SimpleButton btn = new SimpleButton();
			btn.setMnemonicParsing(false);
			btn.setAlignment(Pos.CENTER_LEFT);
			btn.setMaxWidth(Double.MAX_VALUE);
			btn.setGraphic(new ImageView(mImageParent));
			btn.setText(" ..");
			mFilesPane.getChildren().add(btn);
			btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					if (! event.isStillSincePress() ) return;
					mCurrentFile = parent;
					showFilesInPane(false);
				}
			});
		} else {
			// At a root the ".." entry opens the roots view; with no known roots the method
			// returns here and the pane stays empty.
			mCurrentFile = new File(mCurrentFile.getAbsolutePath());
			if ( mRoots.size() <= 0) return;
			SimpleButton btn = new SimpleButton();
			btn.setMnemonicParsing(false);
			btn.setAlignment(Pos.CENTER_LEFT);
			btn.setMaxWidth(Double.MAX_VALUE);
			btn.setGraphic(new ImageView(mImageParent));
			btn.setText(" ..");
			mFilesPane.getChildren().add(btn);
			btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					if (! event.isStillSincePress() ) return;
					showFilesInPane(true);
				}
			});
		}
		// Add folders.
		for(final File file: files) {
			if( ! file.isDirectory() ) continue;
			SimpleButton btn = new SimpleButton();
			btn.setMnemonicParsing(false);
			btn.setAlignment(Pos.CENTER_LEFT);
			btn.setMaxWidth(Double.MAX_VALUE);
			btn.setGraphic(new ImageView(mImageFolder));
			btn.setText(" "+file.getName());
			mFilesPane.getChildren().add(btn);
			btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					if (! event.isStillSincePress() ) return;
					mCurrentFile = file;
					showFilesInPane(false);
				}
			});
		}
		// Add files.
		for(final File file: files) {
			if (file.isDirectory() ) continue;
			// The extension filter hides only files; folders are always listed.
			if ( !hasMatchingExtention(file.getName())) continue;
			SimpleButton btn = new SimpleButton();
			btn.setMnemonicParsing(false);
			btn.setAlignment(Pos.CENTER_LEFT);
			btn.setMaxWidth(Double.MAX_VALUE);
			btn.setText(" " + file.getName());
			btn.setGraphic(new ImageView(mImageFile));
			mFilesPane.getChildren().add(btn);
			btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					if (! event.isStillSincePress() ) return;
					// In save mode clicking a file only copies its name into the name field; in
					// open mode it selects the file and closes.
					if( mIsSaveDialog ) {
						mTextFileName.setText(file.getName());
					} else {
						mSelectedFile = file;
						hide();
					}
				}
			});
		}

	}
	}
