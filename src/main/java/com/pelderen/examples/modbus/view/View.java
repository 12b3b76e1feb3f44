package com.pelderen.examples.modbus.view;

import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.ctrl.ModbusEvents;
import com.ixnorel.lib.modbus.model.ModbusEventRow;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;
import com.ixnorel.lib.modbus.view.PnlMbLed;
import com.pelderen.examples.modbus.ctrl.Ctrl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * LEDs bound to fields of the table, the device clock, the event table and a file read through function 125.
 * While connected, the LED fields, the events and the clock are read every second.
 */
public class View extends JPanel implements ModbusCtrl.IModbusCtrl, ModbusEvents.IModbusEvents {

	private static final long serialVersionUID = -8293768492659106964L;
	
	private final Ctrl mCtrl;
	private final ModbusTableLoader mTable;
	private final List<ModbusField> mLedFields = new ArrayList<ModbusField>();
	private JLabel mLblClock;
	private JTextArea mTxtEvents;
	private JTextField mTxtFileName;
	private JTextArea mTxtFile;
	private volatile boolean mIsConnected = false;
	
	public View(Ctrl ctrl, ModbusTableLoader table) {
		
		mCtrl = ctrl;
		mTable = table;
		mCtrl.addListener(this);
		mCtrl.addEventListener(this);
		
		initComponents();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					if (mIsConnected) {
						refresh();
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "Refresh example").start();
	}
	
	private void initComponents() {
		
		setLayout(new GridBagLayout());
		
		JPanel pnlLeds = new JPanel(new GridLayout(1, 4));
		pnlLeds.setBorder(new TitledBorder("LEDs"));
		pnlLeds.setPreferredSize(new Dimension(400, 110));
		String[][] leds = { { "CH A on", "Activated CH A" }, { "CH B on", "Activated CH B" }, { "CH A trip", "Fuse CH A trip" }, { "CH B trip", "Fuse CH B trip" } };
		for (String[] led : leds) {
			ModbusField field = mTable.getFieldFromName(led[1]);
			mLedFields.add(field);
			pnlLeds.add(new PnlMbLed(led[0], led[0].endsWith("trip") ? Color.RED : Color.GREEN, field));
		}
		add(pnlLeds, gbc(0, 0, 2, 0));
		
		JPanel pnlClock = new JPanel();
		pnlClock.setBorder(new TitledBorder("Device clock (get time / set time)"));
		mLblClock = new JLabel("...");
		pnlClock.add(mLblClock);
		JButton btnSetTime = new JButton("Set to this computer's time");
		btnSetTime.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							mCtrl.setTime();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}).start();
			}
		});
		pnlClock.add(btnSetTime);
		add(pnlClock, gbc(0, 1, 2, 0));
		
		mTxtEvents = new JTextArea(12, 40);
		mTxtEvents.setEditable(false);
		JScrollPane scrollEvents = new JScrollPane(mTxtEvents);
		scrollEvents.setBorder(new TitledBorder("Events"));
		add(scrollEvents, gbc(0, 2, 1, 1));
		
		JPanel pnlFile = new JPanel(new GridBagLayout());
		pnlFile.setBorder(new TitledBorder("File (function 125)"));
		mTxtFileName = new JTextField("readme.txt", 16);
		pnlFile.add(mTxtFileName, gbc(0, 0, 1, 0));
		JButton btnRead = new JButton("Read");
		btnRead.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onReadFile();
			}
		});
		pnlFile.add(btnRead, gbc(1, 0, 1, 0));
		mTxtFile = new JTextArea(12, 40);
		mTxtFile.setEditable(false);
		mTxtFile.setLineWrap(true);
		pnlFile.add(new JScrollPane(mTxtFile), gbc(0, 1, 2, 1));
		add(pnlFile, gbc(1, 2, 1, 1));
	}
	
	private static GridBagConstraints gbc(int x, int y, int width, double weighty) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.weightx = 1.0;
		gbc.weighty = weighty;
		return gbc;
	}
	
	private void refresh() {
		try {
			mCtrl.readFields(mLedFields);
			mCtrl.refreshEvents();
			final String time = mCtrl.getTime().toStringNoMs();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					mLblClock.setText(time);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void onReadFile() {
		final String name = mTxtFileName.getText().trim();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String text;
				try {
					text = mCtrl.readFile(name);
				} catch (Exception e) {
					text = "Error: " + e.getMessage();
				}
				final String result = text;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						mTxtFile.setText(result);
					}
				});
			}
		}, "Read file").start();
	}
	
	@Override
	public void onNewEventsFound(List<ModbusEventRow> events) {
		final StringBuilder sb = new StringBuilder();
		for (ModbusEventRow event : events) {
			ModbusField field = mTable.getFieldFromAddress(event.getIdentifier());
			sb.append(String.format("#%d  %s  %s  %s = %s%n", event.getEntryNumber(), event.getDateAndTime().toStringNoMs(),
					event.getDataType(), field != null ? field.getName() : String.format("0x%04X", event.getIdentifier()), event.getValue()));
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mTxtEvents.append(sb.toString());
			}
		});
	}
	
	@Override
	public void onEventLost(final int nbLostEvents) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mTxtEvents.append(nbLostEvents + " events lost\n");
			}
		});
	}
	
	@Override
	public void onPortOpen(boolean isOpen) {
		if (isOpen) {
			mCtrl.resetEvents();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					mTxtEvents.setText("");
				}
			});
		}
		mIsConnected = isOpen;
	}
	
	@Override
	public void onPortClose() {
		mIsConnected = false;
	}
	
	@Override
	public void onRxPkt() {
	}
	
	@Override
	public void onTxPkt() {
	}
}
