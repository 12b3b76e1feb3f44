package com.pelderen.lib.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.junit.jupiter.api.Test;

class JTableWithComponentCellsTest {

	@Test
	void aClickOnAButtonCellReachesThatButtonAlsoWithTheRowsSorted() throws Exception {
		List<String> clicks = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			JTableWithComponentCells table = new JTableWithComponentCells();
			DefaultTableModel model = new DefaultTableModel(new Object[][] {}, new String[] { "Name", "Edit" });
			table.setModel(model);
			for (String name : new String[] { "a", "b" }) {
				JButton button = new JButton("Edit");
				// as ViewNetConfig's Edit button: the handler ends the edit
				button.addActionListener(e -> {
					clicks.add(name + (table.isEditing() ? " editing" : ""));
					if (table.isEditing())
						table.getCellEditor().stopCellEditing();
				});
				model.addRow(new Object[] { new JLabel(name), button });
			}
			TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
			sorter.setComparator(0, (x, y) -> ((JLabel) y).getText().compareTo(((JLabel) x).getText()));
			table.setRowSorter(sorter);
			sorter.toggleSortOrder(0);
			table.setSize(200, 2 * table.getRowHeight());
			table.doLayout();

			// row 0 on screen is "b"; its label is drawn as itself
			assertSame(model.getValueAt(1, 0), table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0));
			Rectangle cell = table.getCellRect(0, 1, false);
			int x = cell.x + cell.width / 2, y = cell.y + cell.height / 2;
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1,
						false, MouseEvent.BUTTON1));
			assertFalse(table.isEditing());
		});
		assertEquals(List.of("b editing"), clicks);
	}
}
