package com.pelderen.tools.trace.view;

import com.pelderen.lib.usb.LibUsb;
import com.pelderen.tools.trace.ctrl.CtrlTrace;
import com.pelderen.tools.trace.model.HeapInfo;
import com.pelderen.tools.trace.model.Pref;
import com.pelderen.tools.trace.model.Tag;
import com.pelderen.tools.trace.model.Task;
import com.pelderen.tools.trace.model.TaskInfo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ViewTrace extends JPanel implements CtrlTrace.ICtrlTrace {

	private static final long serialVersionUID = -2650738325493016124L;
	private CtrlTrace mCtrl;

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

	private final String BTN_STRING_CONNECT = "Connect";

	private final String BTN_STRING_DISCONNECT = "Disconnect";

	private JTextField mTxtEthAddress;
	private JButton mBtnConnect;
	private JRadioButton mRadioEthernet;
	private JRadioButton mRadioUsb;
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JComboBox<LibUsb.DeviceInterface> mComboUsb;
	private JSplitPane mSplitPane;
	private PnlTaskList mPnlTaskList;
	private PnlTaskTrace mPnlTaskTrace;
	private JLabel mLblStatus;

	private final CONNECTIONS mConnection;
	private boolean mIsWebSocket;
	private long mClockFrequency;
	private int mBufferFullCount;

	public ViewTrace(CtrlTrace ctrl, CONNECTIONS connection) {
		this(ctrl, connection, false);
	}

	public ViewTrace(CtrlTrace ctrl, CONNECTIONS connection, boolean isWebSocket) {
		mCtrl = ctrl;
		mConnection = connection;
		mIsWebSocket = isWebSocket;

		mCtrl.addListener(this);

		initComponents();

		setPreferredSize(new Dimension(800, 600));
	}

	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 128, 0, 128, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);

		this.mBtnConnect = new JButton(BTN_STRING_CONNECT);
		mBtnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mBtnConnect.setEnabled(false);
				if (mBtnConnect.getText().compareTo(BTN_STRING_CONNECT) == 0) {
					Pref.setDeviceAddr(mTxtEthAddress.getText());

					if (mRadioEthernet.isSelected()) {
						if(mIsWebSocket) {
							mCtrl.connect(CtrlTrace.COM_TYPE.COM_WEBSOCKET, mTxtEthAddress.getText());
						}
						else {
							mCtrl.connect(CtrlTrace.COM_TYPE.COM_TCP, mTxtEthAddress.getText());
						}
					} else {
						LibUsb.DeviceInterface deviceInterface = (LibUsb.DeviceInterface) mComboUsb.getSelectedItem();
						if (deviceInterface == null) {
							mBtnConnect.setEnabled(true);
						} else {
							mCtrl.connect(CtrlTrace.COM_TYPE.COM_USB, deviceInterface);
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

		if(mConnection.isIsEth())
		{
			mRadioEthernet.setSelected(true);
		}
		else
		{
			mRadioUsb.setSelected(true);
		}

		// Task list (loads, stacks, heap) above, task timeline below
		mPnlTaskList = new PnlTaskList(mCtrl);
		mPnlTaskTrace = new PnlTaskTrace(mCtrl, 1000);
		mSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mPnlTaskList, mPnlTaskTrace);
		mSplitPane.setResizeWeight(0.4);
		mSplitPane.setDividerLocation(250);
		GridBagConstraints gbc_splitPane = new GridBagConstraints();
		gbc_splitPane.insets = new Insets(0, 0, 5, 0);
		gbc_splitPane.gridwidth = 6;
		gbc_splitPane.fill = GridBagConstraints.BOTH;
		gbc_splitPane.gridx = 0;
		gbc_splitPane.gridy = 1;
		add(mSplitPane, gbc_splitPane);

		mLblStatus = new JLabel(" ");
		GridBagConstraints gbc_mLblStatus = new GridBagConstraints();
		gbc_mLblStatus.anchor = GridBagConstraints.WEST;
		gbc_mLblStatus.gridwidth = 6;
		gbc_mLblStatus.gridx = 0;
		gbc_mLblStatus.gridy = 2;
		add(mLblStatus, gbc_mLblStatus);

		if(mConnection.isIsUsb())
		{
			onRefreshUsbList();
		}
	}

	private void onRefreshUsbList() {

		// Vendor-specific interface class (0xFF), subclass 'g'
		List<LibUsb.DeviceInterface> discover = LibUsb.discoverByClass(LibUsb.CLASS_VEND_SPECIFIC, LibUsb.SUB_CLASS_TRACE);

		mComboUsb.removeAllItems();

		for(LibUsb.DeviceInterface device:discover)
		{
			mComboUsb.addItem(device);
		}
		if(discover.size()>0)
			this.mRadioUsb.setSelected(true);
	}

	private void updateStatus() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mLblStatus.setText(String.format("Clock: %.1f MHz    Trace buffer full: %d", mClockFrequency / 1000000.0, mBufferFullCount));
			}
		});
	}

	@Override
	public void onConnection(boolean connected) {
		mBtnConnect.setEnabled(true);

		if(connected)
		{
			mBtnConnect.setText(BTN_STRING_DISCONNECT);
			mClockFrequency = 0;
			mBufferFullCount = 0;
			updateStatus();
		}
		else {
			mBtnConnect.setText(BTN_STRING_CONNECT);
		}
	}

	@Override
	public void onDisconection() {
		mBtnConnect.setEnabled(true);
		mBtnConnect.setText(BTN_STRING_CONNECT);
	}

	@Override
	public void onBufferFullError() {
		mBufferFullCount++;
		updateStatus();
	}

	@Override
	public void onClockFrequencyRecv(long freq) {
		mClockFrequency = freq;
		updateStatus();
	}

	@Override
	public void onTaskCyclesUpdated(Task task) {
	}

	@Override
	public void onTagReceived(Tag tag) {
	}

	@Override
	public void onNewTaskFound(Task task) {
	}

	@Override
	public void onTaskInfoReceived(TaskInfo taskInfo) {
	}

	@Override
	public void onHeapInfoReceived(HeapInfo heapInfo) {
	}

}
