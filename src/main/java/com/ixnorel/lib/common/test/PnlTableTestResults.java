/*
 * Lists finished tests in a scrolling table, one row per addRow call, with time, upper-cased name,
 * result, message and a one-line summary of the values. A sixth, zero-width column keeps the
 * test's value list so the value tooltip can rebuild a full HTML table from it. The renderer
 * colours the result column by outcome, and tooltips wrap long messages.
 */
package com.ixnorel.lib.common.test;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;

public class PnlTableTestResults extends JPanel {
	
	private static final long serialVersionUID = -4664089542591141098L;

	private static final int COL_IDX_RESULT = 2;

	JScrollPane mScrollTable;
	private DefaultTableModel mTableModel;
	
	/**
	 * Test report constructor.
	 */
	public PnlTableTestResults() {
		initComponents();
		// Tool tip delay
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
	}
	
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0 };
		gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);
		// Scroll bar
		mScrollTable = new JScrollPane();
		GridBagConstraints gbc_mScrollTable = new GridBagConstraints();
		gbc_mScrollTable.fill = GridBagConstraints.BOTH;
		gbc_mScrollTable.gridx = 0;
		gbc_mScrollTable.gridy = 0;
		add(mScrollTable, gbc_mScrollTable);
		// Test results report table
		final JTable tableResults = new JTable() {
			private static final long serialVersionUID = 372719086196758873L;
			
			public String getToolTipText(MouseEvent ev) {
				String tip = null;
				Point p = ev.getPoint();
				int rowIndex = rowAtPoint(p);
				// Converted to the model index so the checks below still match after columns are
				// dragged around.
				int colIndex = convertColumnIndexToModel(columnAtPoint(p));
				try {
					// A point below the last row gives row -1; the resulting exception is
					// swallowed and no tooltip is shown.
					tip = getModel().getValueAt(rowIndex, colIndex).toString();
					if(tip.length() <= 0) {
						tip = null;
					}else if(colIndex == 3) {
						tip = "<html>" + tip + "</html>";
						// The length includes the 13 characters of the html tags, so only messages
						// longer than 19 characters get their semicolons turned into line breaks.
						if(tip.length() > 32) {
							tip = tip.replace(";", "<br>");
						}
					}else if(colIndex == 4) {
						// Reads the hidden column 5, which holds the value list stored by addRow.
						tip = TestValue.formatValuesToHtmlTable(null, (List<TestValue>)getModel().getValueAt(rowIndex, 5));
					}
				}
				catch (Exception e) {}
				return tip;
			}
		};
		// Row height
		tableResults.setRowHeight(24);
		tableResults.setShowGrid(true);
		// Table model, the last (unnamed) column holds the raw values
		Object[][] rows = new Object[][] {};
		Object[] columnNames = new Object[] { "Time", "Test", "Result", "Message", "Value", null };
		mTableModel = new DefaultTableModel(rows, columnNames);
		tableResults.setModel(mTableModel);
		// Table's column specifications
		final DefaultTableColumnModel columnModel = (DefaultTableColumnModel) tableResults.getColumnModel();
		columnModel.getColumn(0).setMaxWidth(80);// Time
		columnModel.getColumn(0).setPreferredWidth(80);
		columnModel.getColumn(1).setMinWidth(180);// Test
		columnModel.getColumn(1).setPreferredWidth(180);
		columnModel.getColumn(COL_IDX_RESULT).setMaxWidth(50);// Result
		columnModel.getColumn(COL_IDX_RESULT).setPreferredWidth(50);
		// Zero width on all three bounds hides the column while its data stays in the model.
		columnModel.getColumn(5).setMinWidth(0);// Values
		columnModel.getColumn(5).setMaxWidth(0);
		columnModel.getColumn(5).setPreferredWidth(0);
		// Table's column renderers
		tableResults.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = -1629767763070044582L;
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				try{
					// The renderer component is reused for every cell, so plain black text is
					// restored before the result column changes it.
					comp.setFont(comp.getFont().deriveFont(Font.PLAIN));
					comp.setForeground(Color.BLACK);
					if(table.convertColumnIndexToModel(column) == COL_IDX_RESULT) {
						comp.setFont(comp.getFont().deriveFont(Font.BOLD));
						// A null or non-Result value makes the cast or switch throw; the catch
						// prints it and the cell keeps its plain look.
						Test.Result result = (Test.Result) mTableModel.getValueAt(row, COL_IDX_RESULT);
						switch(result) {
							case UNTESTED:
								comp.setForeground(Color.YELLOW);
								break;
							case PASS:
								comp.setForeground(Color.GREEN.darker());
								break;
							case FAIL:
								comp.setForeground(Color.RED);
								break;
						}
					}
				}catch(Exception e) {
					System.out.println(e.getMessage());
				}
				return comp;
			}
		});
		mScrollTable.setViewportView(tableResults);
	}

	public void addRow(Test test) {
		String valuesString = "";
		for(TestValue value : test.getValues()) {
			// Each value adds name, colon, value, unit and a separator, e.g. V 3.3 V and I 0.1 A
			// give "V:3.3V - I:0.1A - " before trimming.
			valuesString += value.getName() + ":" + value.getValueString() + value.getUnit() + " - ";
		}
		// Last characters trimming
		if(valuesString.endsWith(" - ")) {
			valuesString = valuesString.substring(0, valuesString.length() - 3); 
		}
		// Row generation
		mTableModel.addRow(new Object[] {
				test.getTestDateNoMsString(),
				test.getName().toUpperCase(),
				test.getResult(),
				test.getResultMessage(),
				valuesString,
				test.getValues()
		});
		// Refresh
		SwingUtilities.invokeLater(new Runnable() {
			// Deferred to the event dispatch thread so the scroll happens after the table has
			// grown by the new row.
			@Override
			public void run() {
				// Auto scroll
				mScrollTable.getVerticalScrollBar().setValue(mScrollTable.getVerticalScrollBar().getMaximum());
			}
		});
	}

	public void clearTable() {
		mTableModel.getDataVector().clear();
		// Clearing the data vector directly sends no event, so the change is announced here to
		// make the table repaint with no rows.
		mTableModel.fireTableDataChanged();
	}

}
