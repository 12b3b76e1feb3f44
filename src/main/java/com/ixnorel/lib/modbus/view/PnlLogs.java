/*
 * Shows a device's log records in a sortable, read-only six-column table and keeps that table
 * filled from a ModbusCtrl. Records arrive through the onNewLogsFound callback, are turned into
 * rows by the ILogFormatter and added on the Swing event thread. Reads start either from a full
 * sync (clear the table, reset the controller's log state, then refresh) or from a one-second
 * timer, which reads only while connected with automatic sync ticked. The volatile flags
 * mIsConnected and mIsThreadRunning are shared between the port callbacks, the timer and the
 * background read threads. The panel also exports the table to CSV and can write two erase
 * registers.
 */
package com.ixnorel.lib.modbus.view;

import com.pelderen.lib.DlgFileChooser;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.ctrl.ModbusLogs;
import com.ixnorel.lib.modbus.model.ILogFormatter;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusLogRecord;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * A common panel displaying the logs of a device. It uses a {@link ILogFormatter} object
 * as interpreter of the logs data according to the device type. Supports automatic sync with
 * the device using the current Modbus connections.
 */
public class PnlLogs extends JPanel
		implements ModbusCtrl.IModbusCtrl, ModbusLogs.IModbusLogs, IPanelSelection, ActionListener {
	private static final Logger LOGGER = Logger.getLogger("global");
	private static final long serialVersionUID = 1622403300812123085L;
	/**
	 * Model column indexes, matching the header order given to the DefaultTableModel and the six
	 * values built per row in onNewLogsFound.
	 */
	private static final int TABLE_IDX_NUMBER = 0;
	private static final int TABLE_IDX_TIME_AND_DATE = 1;
	private static final int TABLE_IDX_ID = 2;
	private static final int TABLE_IDX_NAME = 3;
	private static final int TABLE_IDX_VALUE1 = 4;
	private static final int TABLE_IDX_VALUE2 = 5;
	private static String SEPARATOR = ",";
	private final ModbusCtrl mCtrl;
	/**
	 * Set from the port callbacks and read by the timer and its worker thread, hence volatile.
	 */
	private volatile boolean mIsConnected = false;
	private JCheckBox mCheckAutomaticSync;
	private DefaultTableModel mTableLogsModel;
	private JTable mTableLogs;
	/**
	 * Guards the timer so at most one automatic read thread is started per tick while a previous
	 * one is still running.
	 */
	private volatile boolean mIsThreadRunning = false;
	private final Preferences mPrefs;
	private String mPrefPrefix;
	private ILogFormatter mLogFormatter;
	private boolean mIsShowEraseAll;
	private ModbusField mEraseLogsField;
	private ModbusField mEraseCountersField;
	private JButton mBtnSyncWithDevice;
	
	public PnlLogs(ModbusCtrl ctrl, ILogFormatter logFormatter, boolean showEraseAll, Preferences pref) {
		mPrefs = pref;
		// getClass() gives the runtime class, so a subclass gets its own preference key prefix,
		// e.g. "class com.ixnorel.lib.modbus.view.pnllogs." for this class.
		mPrefPrefix = (getClass().toString().toLowerCase())+".";
		mCtrl = ctrl;
		mIsShowEraseAll = showEraseAll;
		mLogFormatter = logFormatter;
		mCtrl.addListener(this);
		mCtrl.addLogsListener(this);
		// Both erase commands are single U16 holding-register writes, at registers 48 and 51, with
		// a 0 to 65535 range.
		mEraseLogsField = new ModbusField(ModbusField.FIELD_TYPE.FIELD, "Erase all logs", 48, ModbusField.MODBUS_TYPE.HOLD_REG, ModbusField.USER_TYPE.U16, null, 0.0d, 65535.0d, 1.0d, "", null);
		mEraseCountersField = new ModbusField(ModbusField.FIELD_TYPE.FIELD, "Erase all counters", 51, ModbusField.MODBUS_TYPE.HOLD_REG, ModbusField.USER_TYPE.U16, null, 0.0d, 65535.0d, 1.0d, "", null);
		initComponents();
	}


	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		
		JPanel pnlButtons = new JPanel();
		FlowLayout flowLayout = (FlowLayout) pnlButtons.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_pnlButtons = new GridBagConstraints();
		gbc_pnlButtons.gridwidth = 2;
		gbc_pnlButtons.insets = new Insets(0, 0, 5, 0);
		gbc_pnlButtons.fill = GridBagConstraints.BOTH;
		gbc_pnlButtons.gridx = 0;
		gbc_pnlButtons.gridy = 0;
		add(pnlButtons, gbc_pnlButtons);
		
		mCheckAutomaticSync = new JCheckBox("Automatic sync");
		pnlButtons.add(mCheckAutomaticSync);
		mCheckAutomaticSync.setSelected(true);
		
		
		mBtnSyncWithDevice = new JButton("Sync with device");
		pnlButtons.add(mBtnSyncWithDevice);
		// Disabled until onPortOpen reports a successful open through setPortConnectionState.
		mBtnSyncWithDevice.setEnabled(false);
		mBtnSyncWithDevice.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSyncWithDevice();
			}
		});
		
		JButton btnExportToFile = new JButton("Export to file");
		pnlButtons.add(btnExportToFile);
		btnExportToFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				File file = DlgFileChooser.saveFile(PnlLogs.this, mPrefs, mPrefPrefix + "file_path", "Comma Separated Values", "csv");
				if (file == null) {
					return;
				}

				FileWriter writer = null;
				try {
					// Overwrites any existing file rather than appending.
					writer = new FileWriter(file, false);
					writer.write("#" + SEPARATOR + "Time and Date" + SEPARATOR + "ID" + SEPARATOR + "Name" + SEPARATOR + "Value1" + SEPARATOR + "Value2\r\n");
					@SuppressWarnings("rawtypes")
					Vector<Vector> vectors = mTableLogsModel.getDataVector();
					for (Vector<?> row : vectors) {
						writer.write(row.get(0) + SEPARATOR + row.get(1) + SEPARATOR + row.get(2) + SEPARATOR + row.get(3) + SEPARATOR + row.get(4) + SEPARATOR + row.get(5) + "\r\n");
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		});
		
		JButton btnClearTable = new JButton("Clear table");
		pnlButtons.add(btnClearTable);
		btnClearTable.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clears the backing vector directly, so a change event must be fired by hand for
				// the table to drop the rows.
				mTableLogsModel.getDataVector().clear();
				mTableLogsModel.fireTableStructureChanged();
			}
		});
		JButton bntErase = new JButton("Erase logs");
		pnlButtons.add(bntErase);
		bntErase.setVisible(mIsShowEraseAll);
		bntErase.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onEraseLogs();
			}
		});
		
		JButton bntEraseCounter = new JButton("Erase counters");
		pnlButtons.add(bntEraseCounter);
		bntEraseCounter.setVisible(mIsShowEraseAll);
		bntEraseCounter.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onEraseCounters();
			}
		});
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		GridBagConstraints gbc_pnlEventsHolder = new GridBagConstraints();
		gbc_pnlEventsHolder.gridwidth = 2;
		gbc_pnlEventsHolder.gridheight = 6;
		gbc_pnlEventsHolder.fill = GridBagConstraints.BOTH;
		gbc_pnlEventsHolder.gridx = 0;
		gbc_pnlEventsHolder.gridy = 1;
		add(scrollPane, gbc_pnlEventsHolder);
		
		mTableLogs = new JTable();
		mTableLogs.setShowGrid(true);
		mTableLogs.setRowHeight(24);
		// This auto-created sorter is replaced by the explicit TableRowSorter set after the model.
		mTableLogs.setAutoCreateRowSorter(true);
		mTableLogsModel = new DefaultTableModel(new Object[][] {}, new String[] { "#", "Time and date", "Address", "Name", "Value1", "Value2" }) {
			private static final long serialVersionUID = -8758596760953369380L;
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				// Declaring Integer for the index column lets the row sorter compare it
				// numerically instead of as text.
				if (columnIndex == TABLE_IDX_NUMBER) {
					return Integer.class;
				}
				return Object.class;
			}
		};
		
		mTableLogs.setModel(mTableLogsModel);
		mTableLogs.setRowSorter(new TableRowSorter<DefaultTableModel>(mTableLogsModel));
		setTableColumnWidth();
		scrollPane.setViewportView(mTableLogs);

		// Fires actionPerformed on the event thread every 1000 ms for the panel's lifetime.
		new Timer(1000, this).start();
	}

	private void onReadLogs() {
		try {
			// Any failure from the refresh is printed, not rethrown, so callers on both the timer
			// and sync paths continue normally.
			mCtrl.refreshLogs();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	private void onSyncWithDevice() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A structure change rebuilds the table columns, which is why the thread below
				// applies the column widths again.
				mTableLogsModel.getDataVector().clear();
				mTableLogsModel.fireTableStructureChanged();
				// The reset and read run off the event thread so the device I/O does not block the
				// UI.
				new Thread(new Runnable() {
					@Override
					public void run() {
						setTableColumnWidth();
						mCtrl.resetLogs();
						onReadLogs();
					}
				}, "Read logs").start();
			}
		});
	}
	
	private void onEraseLogs() {
		try{
			mCtrl.writeField(mEraseLogsField, 17340.0d);
		}catch (IOException | SerialPortException e) {
			e.printStackTrace();
		}
		onSyncWithDevice();
	}

	private void onEraseCounters() {
		try{
			mCtrl.writeField(mEraseCountersField, 0xD19C);
		}catch (IOException | SerialPortException e) {
			e.printStackTrace();
		}
		onSyncWithDevice();
	}
	
	private void setTableColumnWidth() {
		mTableLogs.getColumnModel().getColumn(TABLE_IDX_NUMBER).setMinWidth(50);
		mTableLogs.getColumnModel().getColumn(TABLE_IDX_NUMBER).setMaxWidth(50);
		mTableLogs.getColumnModel().getColumn(TABLE_IDX_TIME_AND_DATE).setMinWidth(200);
		mTableLogs.getColumnModel().getColumn(TABLE_IDX_TIME_AND_DATE).setMaxWidth(200);
		mTableLogs.getColumnModel().getColumn(TABLE_IDX_ID).setMinWidth(70);
		mTableLogs.getColumnModel().getColumn(TABLE_IDX_ID).setMaxWidth(70);
		mTableLogs.getColumnModel().getColumn(TABLE_IDX_NAME).setPreferredWidth(512);
		mTableLogs.getColumnModel().getColumn(TABLE_IDX_VALUE1).setMinWidth(80);
		mTableLogs.getColumnModel().getColumn(TABLE_IDX_VALUE1).setMaxWidth(120);
		mTableLogs.getColumnModel().getColumn(TABLE_IDX_VALUE1).setPreferredWidth(120);
		mTableLogs.getColumnModel().getColumn(TABLE_IDX_VALUE2).setMinWidth(80);
		mTableLogs.getColumnModel().getColumn(TABLE_IDX_VALUE2).setMaxWidth(120);
		mTableLogs.getColumnModel().getColumn(TABLE_IDX_VALUE2).setPreferredWidth(120);
	}
	
	
	/**
	 * The button follows the port state: enabled only while the port is open.
	 */
	private void setPortConnectionState(boolean state /* True=Port opened */) {
		mBtnSyncWithDevice.setEnabled((state));
	}
	@Override
	public void onPortOpen(boolean result) {
		// A failed open (result false) also clears the connected flag and disables the sync
		// button.
		mIsConnected = result;
		setPortConnectionState(result);
		if (result) {
			// Each successful open starts a full sync, so the table never mixes records from an
			// earlier connection.
			onSyncWithDevice();
		}
	}

	@Override
	public void onPortClose() {
		mIsConnected = false;
		setPortConnectionState(false);
	}
	
	/**
	 * Packet traffic events are not used by this panel.
	 */
	@Override
	public void onRxPkt() {}

	@Override
	public void onTxPkt() {}

	@Override
	public void onLogsLost(int lostCount) {
		//Nothing to do
	}

	@Override
	public void onNewLogsFound(final List<ModbusLogRecord> logs) {
		// The callback may come from a non-UI thread, so model changes are posted to the event
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Iterating backwards and always inserting at row 0 keeps the batch in list order
				// at the top: for [A, B, C], C is inserted first, then B above it, then A, giving
				// A, B, C above the older rows.
				for (int i = logs.size() - 1; i >= 0; i--) {
					ModbusLogRecord log = logs.get(i);
					mTableLogsModel.insertRow(0, new Object[] {
							log.getIdx(),
							log.getDateAndTime(),
							String.format("0x%04X", log.getIdentifier()),
							mLogFormatter.getName(log),
							mLogFormatter.getFormattedValue1(log),
							mLogFormatter.getFormattedValue2(log),
					});
				}
				LOGGER.info("Found "+logs.size()+" logs, total:"+mTableLogsModel.getRowCount());
			}
		});
	}

	
	@Override
	public void onSelectionStateChanged(boolean state) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Reads only when connected, automatic sync is ticked and no earlier timer read is still
		// running; the flag is set here on the event thread before the thread starts.
		if (mIsConnected && mCheckAutomaticSync.isSelected() && mIsThreadRunning == false){
			mIsThreadRunning = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Checked again because the port may close between the timer tick and the
					// thread starting.
					if (mIsConnected) {
						onReadLogs();
					}
					// Cleared after the read finishes, even if it printed an error, so the next
					// tick can start another read.
					mIsThreadRunning = false;
				}
			}).start();
		}
	}
}
