package com.ixnorel.fx.lib.controls;

import javafx.scene.control.TableColumn;

/**
 * 
 * TableColumn that is not resized anymore when TableView is.
 *
 * @param <S>
 * @param <T>
 */
public class FixedSizeTableColumn<S, T> extends TableColumn<S, T> {
	
	/**
	 * Create table column with a fixed size.
	 * @param size Size to apply.
	 */
	public FixedSizeTableColumn(final double size) {
		super();
		setSize(size);
	}
	
	/**
	 * Create table column with text and a fixed size.
	 * @param text Text for displayed for column.
	 * @param size Size to apply.
	 */
	public FixedSizeTableColumn(final String text, final double size) {
		super(text);
		setSize(size);
	}
	
	private void setSize(final double size) {
		setMinWidth(size);		// we set all the size to ensure that the column width is not recalculated when the window is resized
		setMaxWidth(size);
		setPrefWidth(size);
	}
}
