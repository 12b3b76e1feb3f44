package com.pelderen.lib.components;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * JTable whose cells may hold Swing components (JLabel, JProgressBar, JButton...).
 * A component value is drawn as the component itself, and a JButton cell can be clicked.
 */
public class JTableWithComponentCells extends JTable {
	private static final long serialVersionUID = 1L;

	private final ButtonEditor mButtonEditor = new ButtonEditor();

	/**
	 * Draws a component value as itself, any other value as a plain JTable does.
	 */
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		final TableCellRenderer renderer = super.getCellRenderer(row, column);
		return new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				if (value instanceof Component)
					return (Component) value;
				return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		};
	}

	/**
	 * Only a button cell among the component cells is editable (clickable).
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		Object value = getValueAt(row, column);
		if (value instanceof Component)
			return value instanceof JButton && super.isCellEditable(row, column);
		return super.isCellEditable(row, column);
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		if (getValueAt(row, column) instanceof JButton)
			return mButtonEditor;
		return super.getCellEditor(row, column);
	}

	/**
	 * The button is its own editor: the table hands it the click, then the edit ends.
	 */
	private class ButtonEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = 1L;

		private JButton mButton;

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			mButton = (JButton) value;
			if (mButton.getClientProperty(ButtonEditor.class) == null) {
				mButton.putClientProperty(ButtonEditor.class, Boolean.TRUE);
				// first added, last called: after the button's own handlers
				mButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								if (getCellEditor() == ButtonEditor.this)
									cancelCellEditing();
							}
						});
					}
				});
			}
			return mButton;
		}

		@Override
		public Object getCellEditorValue() {
			return mButton;
		}
	}
}
