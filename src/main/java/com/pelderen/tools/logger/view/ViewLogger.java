/*
 * Swing panel that connects the controller over Ethernet (TCP or WebSocket) or USB and shows
 * received log lines in a sortable table. It registers itself as the controller's listener in its
 * constructor. One button toggles: its text decides whether a click connects or disconnects, and
 * the controller's callbacks re-enable it and switch the text. The typed address is saved to
 * preferences on every connect attempt, and each row is timestamped when it arrives.
 */
package com.pelderen.tools.logger.view;

import com.pelderen.lib.usb.LibUsb;
import com.pelderen.tools.logger.ctrl.CtrlLogger;
import com.pelderen.tools.logger.model.Pref;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class ViewLogger extends JPanel implements CtrlLogger.ICtrlLogger{

	private static final long serialVersionUID = -5345147319465590758L;
	private CtrlLogger mCtrl;
	
	/**
	 * Which transports the panel offers, as an Ethernet flag and a USB flag; only USB_AND_ETHERNET
	 * shows the two radio buttons for choosing between them.
	 */
	public enum CONNECTIONS
	{
		ETH_ONLY(true, false),
		USB_ONLY(false, true),
		USB_AND_ETHERNET(true, true);
		
		private boolean mIsEth;
		public boolean isIsEth() {
			return mIsEth;
		}

		public boolean isIsUsb() {
			return mIsUsb;
		}

		private boolean mIsUsb;
		
		CONNECTIONS(boolean eth, boolean usb)
		{
			mIsEth = eth;
			mIsUsb = usb;
		}
	}
	
	/**
	 * The button text doubles as the connection state: the click handler compares against these
	 * two strings to pick connect or disconnect.
	 */
	private final String BTN_STRING_CONNECT = "Connect";

	private final String BTN_STRING_DISCONNECT = "Disconnect";
	
	private JTextField mTxtEthAddress;
	private JButton mBtnConnect;
	private JRadioButton mRadioEthernet;
	private JRadioButton mRadioUsb;
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JComboBox<LibUsb.DeviceInterface> mComboUsb;
	private JScrollPane scrollPane;
	private JTable mTableLog;
	
	private DefaultTableModel mTableLogModel;
	private JButton mBtnClear;
	private final CONNECTIONS mConnection;
	/**
	 * When true, the Ethernet choice connects by WebSocket instead of TCP; nothing in the panel
	 * changes it after construction.
	 */
	private boolean mIsWebSocket;
	
	public ViewLogger(CtrlLogger ctrl, CONNECTIONS connection) {
		this(ctrl, connection, false);
	}
	
	public ViewLogger(CtrlLogger ctrl, CONNECTIONS connection, boolean isWebSocket) {
		mCtrl = ctrl;
		mConnection = connection;
		mIsWebSocket = isWebSocket;
		
		mCtrl.addListener(this);
		
		initComponents();
		
		setPreferredSize(new Dimension(600, 400));
	}
	
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 5 takes all extra width (weight 1.0), and row 1, the log table, takes all extra
		// height.
		gridBagLayout.columnWidths = new int[]{0, 128, 0, 128, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		this.mBtnConnect = new JButton(BTN_STRING_CONNECT);
		mBtnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button stays disabled until onConnection or onDisconection re-enables it, so
				// repeated clicks cannot start a second connect thread; with USB and no device
				// selected it is re-enabled at once.
				mBtnConnect.setEnabled(false);
				if (mBtnConnect.getText().compareTo(BTN_STRING_CONNECT) == 0) {
					// The address is saved even when USB is chosen.
					Pref.setDeviceAddr(mTxtEthAddress.getText());

					// With ETH_ONLY the radios are never added, but Ethernet is still selected
					// below, so this branch is taken.
					if (mRadioEthernet.isSelected()) {
						if(mIsWebSocket) {
							mCtrl.connect(CtrlLogger.COM_TYPE.COM_WEBSOCKET, mTxtEthAddress.getText());
						}
						else {
							mCtrl.connect(CtrlLogger.COM_TYPE.COM_TCP, mTxtEthAddress.getText());
						}
					} else {
						LibUsb.DeviceInterface deviceInterface = (LibUsb.DeviceInterface) mComboUsb.getSelectedItem();
						if (deviceInterface == null) {
							mBtnConnect.setEnabled(true);
						} else {
							mCtrl.connect(CtrlLogger.COM_TYPE.COM_USB, deviceInterface);
						}
					}
				} else if (mBtnConnect.getText().compareTo(BTN_STRING_DISCONNECT) == 0) {
					mCtrl.disconnect();
				}
				
			}
		});
		GridBagConstraints gbc_BtnConnect = new GridBagConstraints();
		gbc_BtnConnect.fill = GridBagConstraints.HORIZONTAL;
		gbc_BtnConnect.insets = new Insets(0, 0, 5, 5);
		gbc_BtnConnect.gridx = 0;
		gbc_BtnConnect.gridy = 0;
		add(mBtnConnect, gbc_BtnConnect);
		

		// gridx tracks the next free column in row 0, so omitted controls leave no gap: USB_ONLY
		// puts the combo at column 1, while USB_AND_ETHERNET puts the field at 1, ETH at 2, the
		// combo at 3 and USB at 4.
		int gridx = 1;
		mTxtEthAddress = new JTextField(Pref.getDeviceAddr());
		mTxtEthAddress.setColumns(10);
		GridBagConstraints gbc_mTxtEthAddress = new GridBagConstraints();
		gbc_mTxtEthAddress.insets = new Insets(0, 0, 5, 5);
		gbc_mTxtEthAddress.fill = GridBagConstraints.HORIZONTAL;
		gbc_mTxtEthAddress.gridy = 0;
		if(mConnection.isIsEth())
		{
			gbc_mTxtEthAddress.gridx = gridx++;
			add(mTxtEthAddress, gbc_mTxtEthAddress);
		}
		
		mRadioEthernet = new JRadioButton("ETH");
		// Both radios are always created and grouped so isSelected works, even when they are not
		// added to the panel.
		buttonGroup.add(mRadioEthernet);
		GridBagConstraints gbc_mRadioEthernet = new GridBagConstraints();
		gbc_mRadioEthernet.insets = new Insets(0, 0, 5, 5);
		gbc_mRadioEthernet.gridy = 0;
		if(mConnection.isIsEth() && mConnection.isIsUsb())
		{
			gbc_mRadioEthernet.gridx = gridx++;
			add(mRadioEthernet, gbc_mRadioEthernet);
		}
		
		mComboUsb = new JComboBox<LibUsb.DeviceInterface>();
		mComboUsb.setVisible(mConnection.isIsUsb());
		GridBagConstraints gbc_mComboUsb = new GridBagConstraints();
		gbc_mComboUsb.insets = new Insets(0, 0, 5, 5);
		gbc_mComboUsb.fill = GridBagConstraints.HORIZONTAL;
		gbc_mComboUsb.gridy = 0;
		if(mConnection.isIsUsb())
		{
			gbc_mComboUsb.gridx = gridx++;
			add(mComboUsb, gbc_mComboUsb);
		}

		mRadioUsb = new JRadioButton("USB");
		buttonGroup.add(mRadioUsb);
		GridBagConstraints gbc_mRadioUsb = new GridBagConstraints();
		gbc_mRadioUsb.insets = new Insets(0, 0, 5, 5);
		gbc_mRadioUsb.gridy = 0;
		if(mConnection.isIsEth() && mConnection.isIsUsb())
		{
			gbc_mRadioUsb.gridx = gridx++;
			add(mRadioUsb, gbc_mRadioUsb);
		}
		
		// Default choice is Ethernet when offered, otherwise USB; onRefreshUsbList may then switch
		// to USB.
		if(mConnection.isIsEth())
		{
			mRadioEthernet.setSelected(true);
		}
		else
		{
			mRadioUsb.setSelected(true);
		}
		this.scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
		// The table spans the six columns of row 1.
		gbc_scrollPane.gridwidth = 6;
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;

		add(scrollPane, gbc_scrollPane);

		mTableLog = new JTable();
		mTableLog.setShowGrid(true);
		
		mTableLogModel = new DefaultTableModel(
			new Object[][] {
			},
			new String[] {
				"Time", "Function", "Line", "Message"
			}
		);
		
		mTableLog.setModel(mTableLogModel);

		// The sorter lets the user sort by clicking a column header.
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(mTableLogModel);
		mTableLog.setRowSorter(sorter);
		mTableLog.getColumnModel().getColumn(0).setWidth(200);
		mTableLog.getColumnModel().getColumn(1).setWidth(64);
		mTableLog.getColumnModel().getColumn(2).setWidth(64);
		mTableLog.setRowHeight(24);

		scrollPane.setViewportView(mTableLog);

		mBtnClear = new JButton("Clear");
		mBtnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Removes the rows from the model's data directly, then fires a structure change
				// so the table redraws.
				mTableLogModel.getDataVector().clear();
				mTableLogModel.fireTableStructureChanged();
			}
		});
		GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
		gbc_btnNewButton.anchor = GridBagConstraints.WEST;
		gbc_btnNewButton.insets = new Insets(0, 0, 0, 5);
		gbc_btnNewButton.gridx = 0;
		gbc_btnNewButton.gridy = 2;
		add(mBtnClear, gbc_btnNewButton);
		
		if(mConnection.isIsUsb())
		{
			onRefreshUsbList();
		}
	}
	
	/**
	 * Fills the combo with the USB interfaces found for the vendor-specific class and the log
	 * subclass; if at least one is found, USB is selected, overriding the Ethernet default when
	 * both are offered.
	 */
	private void onRefreshUsbList() {
		
		// Vendor-specific interface class (0xFF), subclass 'e'
		List<LibUsb.DeviceInterface> discover = LibUsb.discoverByClass(LibUsb.CLASS_VEND_SPECIFIC, LibUsb.SUB_CLASS_LOG_OUT);
		
		mComboUsb.removeAllItems();
		
		for(LibUsb.DeviceInterface device:discover)
		{
			mComboUsb.addItem(device);
		}
		if(discover.size()>0)
			this.mRadioUsb.setSelected(true);
	}
	
	@Override
	public void onConnection(boolean result) {
		// Always re-enables the button; on success its text becomes Disconnect, so the next click
		// disconnects.
		mBtnConnect.setEnabled(true);
		
		if(result)
		{
			mBtnConnect.setText(BTN_STRING_DISCONNECT);
		}
		else {
			mBtnConnect.setText(BTN_STRING_CONNECT);
		}
	}

	@Override
	public void onDisconection() {
		// After the link drops, the text returns to Connect so the next click reconnects.
		mBtnConnect.setEnabled(true);
		mBtnConnect.setText(BTN_STRING_CONNECT);
	}

	@Override
	public void onLogReceived(final String function, final String line, final String message) {
		// Log lines arrive on the reader thread, so each row is added on the Swing event thread;
		// inserting at model row 0 puts the newest first in model order, stamped with the arrival
		// time here.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mTableLogModel.insertRow(0, new Object[] { new Date(), function, line, message });
			}
		});
	}
	
}
