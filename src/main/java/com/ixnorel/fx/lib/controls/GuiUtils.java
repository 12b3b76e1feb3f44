package com.ixnorel.fx.lib.controls;

import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.Control;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.text.Text;

/**
 * Utility class that provide functions to handle JavaFX UI components.
 */
public class GuiUtils {

	private final static Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

	private static Text sTextFontMeteringTableHeader = new Text();
	private static Text sTextFontMeteringTableCell;

	static {
		// by default use column header style
		sTextFontMeteringTableHeader.setVisible(false);
		sTextFontMeteringTableHeader.getStyleClass().add("column-header");
		sTextFontMeteringTableHeader.applyCss();
		// by default use cell entry style
		sTextFontMeteringTableCell = new Text();
		sTextFontMeteringTableCell.setVisible(false);
		sTextFontMeteringTableCell.getStyleClass().add("table-row-cell");
		sTextFontMeteringTableCell.applyCss();
	}	

	/**
	 * Automatically fit columns to table view size.
	 * 
	 * @param view
	 *            Table to adjust.
	 */
	@SuppressWarnings("rawtypes")
	public static void autoFitTable(final TableView view) {

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				double[] tableSizes = new double[view.getColumns().size()];
				boolean[] isFixedSize = new boolean[view.getColumns().size()];

				double totalResizableColumnSize = 0;
				double totalFixedColumnSize = 0;
				for (int i = 0; i < view.getColumns().size(); i++) {
					TableColumn column = (TableColumn) view.getColumns().get(i);

					isFixedSize[i] = column instanceof FixedSizeTableColumn;
					sTextFontMeteringTableHeader.setText(column.getText());
					double maxWidth = sTextFontMeteringTableHeader.getLayoutBounds().getWidth() + 10;

					// Column width to adjust to content.
					if (!isFixedSize[i]) {
						for (int j = 0; j < view.getItems().size(); j++) {
							Object cellData = column.getCellData(j);
							double width = 0;
							if (cellData != null) {
								if (Control.class.isInstance(cellData)) {
									Control control = (Control) cellData;
									width = control.getMinWidth();
									if (width < 100) {
										width = 100; // minimal size to get nice widths
									}
								} else {
									sTextFontMeteringTableCell.setText(cellData.toString());
									width = sTextFontMeteringTableCell.getLayoutBounds().getWidth() + 10;
								}

								if (maxWidth < width) {
									maxWidth = width;
								}
							}
						}
					}
					// column width to keep as defined is set into pref width field.
					else {
						maxWidth = column.getPrefWidth();
					}
					
					if (!column.isVisible()) {
						maxWidth = 0;
					}
					
					if (isFixedSize[i]) {
						totalFixedColumnSize += maxWidth;
					} else {
						totalResizableColumnSize += maxWidth;
					}
					tableSizes[i] = maxWidth;
				}

				double gap = 20;

				double tableWidth = view.getWidth();

				double ratio = (tableWidth - gap - totalFixedColumnSize) / totalResizableColumnSize;
				if (ratio < 1) {
					ratio = 1;
				}

				for (int i = 0; i < view.getColumns().size(); i++) {
					TableColumn column = (TableColumn) view.getColumns().get(i);

					final double width = tableSizes[i] * ratio;

					// only update resizable columns
					if (!isFixedSize[i]) {
						column.setPrefWidth(width);
						column.setMinWidth(width);
						column.setMaxWidth(width);
					}
				}
			}
		});
	}

	/**
	 * <p>
	 * Expand nodes of a tree view recursively, so child are visible upto leaf.
	 * </p>
	 * 
	 * @param item
	 *            Node collection starting point.
	 */
	public static void expandTreeView(final TreeItem<?> item) {
		if (item == null || item.isLeaf()) {
			return;
		}
		item.setExpanded(true);
		for (TreeItem<?> child : item.getChildren()) {
			expandTreeView(child);
		}
	}

	/**
	 * <p>
	 * Run a Runnable in the JavaFX thread in any case.
	 * </p>
	 * <p>
	 * "Platform.runLater" can raise java.lang.IllegalStateException when JavaFX is not initialized.
	 * </p>
	 * <p>
	 * Here, we embed runLater with a catch and when an IllegalStateException is caught, run it now.
	 * </p>
	 * 
	 * @param runnable
	 *            the {@link Runnable} to run.
	 */
	public static void runOnGuiThread(final Runnable runnable) {

		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			try {
				Platform.runLater(runnable);
			} catch (IllegalStateException e) {
				runnable.run();
			}
		}
	}
}
