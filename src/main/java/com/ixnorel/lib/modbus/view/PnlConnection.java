/*
 * A Swing panel where the user picks a serial or TCP-bridged port, line settings and a Modbus
 * slave id, and opens or closes that port through a shared ModbusCtrl. The panel registers itself
 * as a controller listener, so the button caption follows the open and close callbacks. Settings
 * persist in a Preferences node under prefixed keys, and loadPreferences must run after
 * initComponents because it writes into the widgets. One second after construction a one-shot
 * timer pushes the loaded settings to the controller and only then attaches the Automatic checkbox
 * listener. Closing the enclosing window shuts the controller down.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp;
import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.StopBits;
import com.ixnorel.lib.common.view.BoundsPopupMenuListener;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PnlConnection extends JPanel implements ModbusCtrl.IModbusCtrl, IPanelSelection {
	private static final long serialVersionUID = 8955158890102901279L;
	
	private final ModbusCtrl mCtrl;
	private final IxnorelTypes.Device mDevice;
	private JComboBox<String> mComboCommPort;
	private JButton mBtnOpen;
	private JComboBox<Baudrate> mComboBaud;
	private JComboBox<StopBits> mComboStopBits;
	private JComboBox<Parity> mComboParity;
	private JSpinner mSpinnerSlaveId;
	/**
	 * Port name loaded from preferences or reported by the controller after a successful open;
	 * refreshComboPort reselects it, and setConfiguration sends it instead of the combo selection.
	 */
	private String mPortName;
	/**
	 * These three are filled from the combos on Connect or in setConfiguration, and
	 * storePreferences reads them, so they must be set before it runs.
	 */
	private Baudrate mBaudrate;
	private StopBits mStopBits;
	private Parity mParity;
	private Preferences mPref;
	private String mPrefPrefix;
	private JCheckBox mCheckBoxAutomatic;

	/**
	 * Create the panel.
	 */
	public PnlConnection(ModbusCtrl ctrl, IxnorelTypes.Device device, Preferences pref) {
		mPref = pref;
		mCtrl = ctrl;
		mDevice = device;
		mCtrl.addListener(this);
		
		// Class.toString() includes the word "class", so the prefix becomes "class
		// com.ixnorel.lib.modbus.view.pnlconnection." and a subclass gets its own key space.
		mPrefPrefix =  getClass().toString().toLowerCase() + ".";
		
		initComponents();
		loadPreferences();
		
		// A Swing Timer fires on the event thread; setRepeats(false) makes this a single delayed
		// run.
		Timer timer = new Timer(1000, new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				setConfiguration();
				// The checkbox is already set by loadPreferences, but it only starts driving the
				// controller from here on: a toggle sets automatic reconnect, disables Connect
				// while automatic is on, and stores the flag.
				mCheckBoxAutomatic.addItemListener(new ItemListener(){

					@Override
					public void itemStateChanged(ItemEvent e) {
						mCtrl.setAutomaticReconnect(mCheckBoxAutomatic.isSelected());
						mBtnOpen.setEnabled(!mCheckBoxAutomatic.isSelected());
						mPref.putBoolean(mPrefPrefix + "automatic", mCheckBoxAutomatic.isSelected());	
					}
					
				});
				
			}
		});
		timer.setRepeats(false);
		timer.start();
		
		// listen to the frame to detect its termination
		this.addAncestorListener(new AncestorListener() {
				public void ancestorRemoved(AncestorEvent event) {}
				public void ancestorMoved(AncestorEvent event) {}
				// Runs when the panel gains an ancestor; if there is no window yet, the resulting
				// exception is printed. The listener then removes itself, so only one window
				// listener is added.
				public void ancestorAdded(AncestorEvent event) {	
					try {
						// close the connection when the window is closing
						SwingUtilities.getWindowAncestor(PnlConnection.this).addWindowListener(new WindowListener() {
							
							@Override public void windowOpened(WindowEvent e) {}
							@Override public void windowIconified(WindowEvent e) {}
							@Override public void windowDeiconified(WindowEvent e) {}
							@Override public void windowDeactivated(WindowEvent e) {}
							@Override
							public void windowClosing(WindowEvent e) {
								// Port checking and automatic reconnect are turned off before
								// close is called.
								mCtrl.setCheckPort(false);
								mCtrl.setAutomaticReconnect(false);
								mCtrl.close();
							}
							@Override public void windowClosed(WindowEvent e) {}
							@Override public void windowActivated(WindowEvent e) {}
						});
						PnlConnection.this.removeAncestorListener(this);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		);
	}
	
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Four columns and seven rows: only column 1 (the input fields) takes extra width, and the
		// last, empty row takes extra height, which keeps the controls at the top.
		gridBagLayout.columnWidths = new int[]{0, 128, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
		this.setLayout(gridBagLayout);
		
		JLabel lblCommPort = new JLabel("Comm port:");
		GridBagConstraints gbc_lblCommPort = new GridBagConstraints();
		gbc_lblCommPort.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblCommPort.insets = new Insets(0, 0, 5, 5);
		gbc_lblCommPort.gridx = 0;
		gbc_lblCommPort.gridy = 0;
		this.add(lblCommPort, gbc_lblCommPort);
		
		mComboCommPort = new JComboBox<String>();
		mComboCommPort.setMinimumSize(new Dimension(128, 0));
		// An explicit preferred width of 128 keeps the current height and stops long port names
		// from widening the layout column.
		mComboCommPort.setPreferredSize(new Dimension(128, (int) mComboCommPort.getPreferredSize().getHeight()));
		BoundsPopupMenuListener listener = new BoundsPopupMenuListener(true, false);
		mComboCommPort.addPopupMenuListener(listener);
		mComboCommPort.setPrototypeDisplayValue("12345678901234567890123456789012");
		// mPortName is still null here; loadPreferences selects the stored port right afterwards.
		refreshComboPort();
		
		GridBagConstraints gbc_ComboCommPort = new GridBagConstraints();
		gbc_ComboCommPort.insets = new Insets(0, 0, 5, 5);
		gbc_ComboCommPort.fill = GridBagConstraints.HORIZONTAL;
		gbc_ComboCommPort.gridx = 1;
		gbc_ComboCommPort.gridy = 0;
		this.add(mComboCommPort, gbc_ComboCommPort);
		
		JButton btnRefresh = new JButton("Refresh");
		btnRefresh.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshComboPort();
			}
		});
		GridBagConstraints gbc_btnRefresh = new GridBagConstraints();
		gbc_btnRefresh.insets = new Insets(0, 0, 5, 5);
		gbc_btnRefresh.gridx = 2;
		gbc_btnRefresh.gridy = 0;
		this.add(btnRefresh, gbc_btnRefresh);
		
		JLabel lblBaudrate = new JLabel("Baudrate:");
		GridBagConstraints gbc_lblBaudrate = new GridBagConstraints();
		gbc_lblBaudrate.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblBaudrate.insets = new Insets(0, 0, 5, 5);
		gbc_lblBaudrate.gridx = 0;
		gbc_lblBaudrate.gridy = 1;
		this.add(lblBaudrate, gbc_lblBaudrate);
		
		mComboBaud = new JComboBox<Baudrate>();
		mComboBaud.setModel(new DefaultComboBoxModel<Baudrate>(new Baudrate[] {
			Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_19200,
			Baudrate.BAUDRATE_38400, Baudrate.BAUDRATE_57600, Baudrate.BAUDRATE_115200
		}));
		GridBagConstraints gbc_ComboBaud = new GridBagConstraints();
		gbc_ComboBaud.insets = new Insets(0, 0, 5, 5);
		gbc_ComboBaud.fill = GridBagConstraints.HORIZONTAL;
		gbc_ComboBaud.gridx = 1;
		gbc_ComboBaud.gridy = 1;
		this.add(mComboBaud, gbc_ComboBaud);
		
		JLabel lblStopBits = new JLabel("Stop bits:");
		GridBagConstraints gbc_lblStopBits = new GridBagConstraints();
		gbc_lblStopBits.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblStopBits.insets = new Insets(0, 0, 5, 5);
		gbc_lblStopBits.gridx = 0;
		gbc_lblStopBits.gridy = 2;
		this.add(lblStopBits, gbc_lblStopBits);
		
		mComboStopBits = new JComboBox<StopBits>();
		mComboStopBits.setModel(new DefaultComboBoxModel<StopBits>(StopBits.values()));
		GridBagConstraints gbc_mComboStopBits = new GridBagConstraints();
		gbc_mComboStopBits.insets = new Insets(0, 0, 5, 5);
		gbc_mComboStopBits.fill = GridBagConstraints.HORIZONTAL;
		gbc_mComboStopBits.gridx = 1;
		gbc_mComboStopBits.gridy = 2;
		this.add(mComboStopBits, gbc_mComboStopBits);
		
		JLabel lblParity = new JLabel("Parity:");
		GridBagConstraints gbc_lblParity = new GridBagConstraints();
		gbc_lblParity.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblParity.insets = new Insets(0, 0, 5, 5);
		gbc_lblParity.gridx = 0;
		gbc_lblParity.gridy = 3;
		this.add(lblParity, gbc_lblParity);
		
		mComboParity = new JComboBox<Parity>();
		mComboParity.setModel(new DefaultComboBoxModel<Parity>(Parity.values()));
		GridBagConstraints gbc_mComboParity = new GridBagConstraints();
		gbc_mComboParity.insets = new Insets(0, 0, 5, 5);
		gbc_mComboParity.fill = GridBagConstraints.HORIZONTAL;
		gbc_mComboParity.gridx = 1;
		gbc_mComboParity.gridy = 3;
		this.add(mComboParity, gbc_mComboParity);
		
		mBtnOpen = new JButton("Connect");
		mBtnOpen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Acts as a toggle. If the port is open it is closed; otherwise, with a port
				// selected, it applies the slave id, opens the port with the chosen settings and 8
				// data bits, and stores the preferences right after the open call without waiting
				// for onPortOpen. With no port selected it does nothing.
				if(mCtrl.isPortOpen()) {
					mCtrl.close();
				} else if (mComboCommPort.getSelectedItem() != null) {
					mCtrl.setSlaveId(((Number) mSpinnerSlaveId.getValue()).intValue());
					mBaudrate = (Baudrate) mComboBaud.getSelectedItem();
					mStopBits = (StopBits) mComboStopBits.getSelectedItem();
					mParity = (Parity) mComboParity.getSelectedItem();
					mCtrl.open((String) mComboCommPort.getSelectedItem(), mBaudrate, DataBits.DATABITS_8, mStopBits, mParity, mDevice);
					storePreferences();
				}
			}
		});
		
		JLabel lblSlaveId = new JLabel("Slave ID:");
		GridBagConstraints gbc_lblSlaveId = new GridBagConstraints();
		gbc_lblSlaveId.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSlaveId.insets = new Insets(0, 0, 5, 5);
		gbc_lblSlaveId.gridx = 0;
		gbc_lblSlaveId.gridy = 4;
		this.add(lblSlaveId, gbc_lblSlaveId);
		
		mSpinnerSlaveId = new JSpinner();
		// This listener is already attached when loadPreferences sets the stored value, so a
		// stored id of 5 is sent to the controller and written back at load. A stored 1 equals the
		// model default and fires no event.
		mSpinnerSlaveId.addChangeListener(new ChangeListener(){

			@Override
			public void stateChanged(ChangeEvent e) {
				int slaveId = ((Number) mSpinnerSlaveId.getValue()).intValue();
				mCtrl.setSlaveId(slaveId);
				mPref.putInt(mPrefPrefix + "slaveid", slaveId);
			}
			
		});
		// Initial value 1, allowed range 0 to 248, step 1.
		mSpinnerSlaveId.setModel(new SpinnerNumberModel(1, 0, 248, 1));
		GridBagConstraints gbc_mSpinnerSlaveId = new GridBagConstraints();
		gbc_mSpinnerSlaveId.fill = GridBagConstraints.HORIZONTAL;
		gbc_mSpinnerSlaveId.insets = new Insets(0, 0, 5, 5);
		gbc_mSpinnerSlaveId.gridx = 1;
		gbc_mSpinnerSlaveId.gridy = 4;
		this.add(mSpinnerSlaveId, gbc_mSpinnerSlaveId);
		
		GridBagConstraints gbc_btnConnect = new GridBagConstraints();
		gbc_btnConnect.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnConnect.insets = new Insets(0, 0, 5, 5);
		gbc_btnConnect.gridx = 1;
		gbc_btnConnect.gridy = 5;
		this.add(mBtnOpen, gbc_btnConnect);
		
		mCheckBoxAutomatic = new JCheckBox("Automatic");
		mCheckBoxAutomatic.setToolTipText("Automatically connect if checked");
		GridBagConstraints gbc_CheckBoxAutomatic = new GridBagConstraints();
		gbc_CheckBoxAutomatic.insets = new Insets(0, 0, 5, 5);
		gbc_CheckBoxAutomatic.gridx = 2;
		gbc_CheckBoxAutomatic.gridy = 5;
		this.add(mCheckBoxAutomatic, gbc_CheckBoxAutomatic);
	}

	@SuppressWarnings("unchecked")
	private void refreshComboPort() {
		// Serial ports from the controller come first, then the TCP connection strings. For
		// example, 2 serial ports and 1 TCP entry give a 3-element list with the TCP entry at
		// index 2.
		final Object[] serialPorts = mCtrl.discover().toArray();
		final Object[] tcpPorts = SerialPortOverTcp.listConectionsStrings().toArray();
		final Object[] ports = new Object[serialPorts.length + tcpPorts.length];
		System.arraycopy(serialPorts, 0, ports, 0, serialPorts.length);
		System.arraycopy(tcpPorts, 0, ports, serialPorts.length, tcpPorts.length);
		mComboCommPort.setModel(new DefaultComboBoxModel(ports));
		// On a non-editable combo, a name missing from the list leaves the new model's initial
		// selection, its first entry, in place.
		mComboCommPort.setSelectedItem(mPortName);
	}
	
	private void loadPreferences() {
		// Defaults when nothing is stored: COM1, 38400 baud, one stop bit, even parity, slave 1,
		// automatic off. A stored enum name that matches no constant makes valueOf throw an
		// IllegalArgumentException.
		mPortName = mPref.get(this.mPrefPrefix + "commport", "COM1");
		mComboCommPort.setSelectedItem(mPortName);
		mComboBaud.setSelectedItem(Baudrate.valueOf(mPref.get(mPrefPrefix + "baudrate", Baudrate.BAUDRATE_38400.name())));
		mComboStopBits.setSelectedItem(StopBits.valueOf(mPref.get(mPrefPrefix + "stopbits", StopBits.STOPBITS_1.name())));
		mComboParity.setSelectedItem(Parity.valueOf(mPref.get(mPrefPrefix + "parity", Parity.PARITY_EVEN.name())));
		mSpinnerSlaveId.setValue(mPref.getInt(mPrefPrefix + "slaveid", 1));
		mCheckBoxAutomatic.setSelected(mPref.getBoolean(mPrefPrefix + "automatic", false));
		// Manual Connect is disabled while automatic connection is selected.
		mBtnOpen.setEnabled(!mCheckBoxAutomatic.isSelected());
	}
	
	private void storePreferences() {
		// The port is taken from the combo at store time, while the line settings come from the
		// fields captured on Connect.
		mPref.put(mPrefPrefix + "commport", (String) mComboCommPort.getSelectedItem());
		mPref.put(mPrefPrefix + "baudrate", mBaudrate.name());
		mPref.put(mPrefPrefix + "stopbits", mStopBits.name());
		mPref.put(mPrefPrefix + "parity", mParity.name());
		mPref.putInt(mPrefPrefix + "slaveid", ((Number) mSpinnerSlaveId.getValue()).intValue());
		mPref.putBoolean(mPrefPrefix + "automatic", mCheckBoxAutomatic.isSelected());
	}
	
	private void setConfiguration() {
		int slaveId = ((Number) mSpinnerSlaveId.getValue()).intValue();
		mBaudrate = (Baudrate) mComboBaud.getSelectedItem();
		mStopBits = (StopBits) mComboStopBits.getSelectedItem();
		mParity = (Parity) mComboParity.getSelectedItem();
		// The automatic flag is sent along with the slave id and line settings, and data bits are
		// fixed at 8 as in the Connect path.
		mCtrl.setConfiguration(slaveId, mPortName, mBaudrate, DataBits.DATABITS_8, mStopBits, mParity, mCheckBoxAutomatic.isSelected());
	}
	
	/**** Controller Listener ****/
	
	@Override
	public void onPortOpen(boolean result) {
		// On success the caption switches to Disconnect and the port name is taken from the
		// controller. The list is then refreshed so the open port appears and is selected. On
		// failure the caption stays Connect.
		if(result) {
			mBtnOpen.setText("Disconnect");
			mPortName = mCtrl.getPortName();
			refreshComboPort();
			mComboCommPort.setSelectedItem(mPortName);
		} else {
			mBtnOpen.setText("Connect");
		}
	}

	@Override
	public void onPortClose() {
		// Only the caption is reset; the stored port name and the combo selection are kept.
		mBtnOpen.setText("Connect");
	}
	
	@Override
	public void onRxPkt() {
		// There are no changes visible on the view
	}

	@Override
	public void onTxPkt() {
		// There are no changes visible on the view
	}

	/**** Panel selection listener ****/
	
	@Override
	public void onSelectionStateChanged(boolean state) {
		// The list is refreshed on every selection change, whether state is true or false.
		refreshComboPort();
	}
}
