/*
 * Shows a connected Modbus device's identification fields and, when enabled, its real-time clock,
 * and lets the user edit the serial number and update the firmware. The constructor registers the
 * panel with the controller, so onPortOpen, onPortClose and onSelectionStateChanged drive it by
 * setting the connected and visible flags that every device read checks first. Reads run on new
 * threads and write the results straight into the value labels. A firmware update first checks
 * compatibility and asks for confirmation. It then runs a fixed bootloader sequence on a worker
 * thread while a modal progress dialog blocks the calling thread until the worker hides it.
 */
package com.ixnorel.lib.modbus.view;

import com.pelderen.lib.Converter;
import com.pelderen.lib.DlgFileChooser;
import com.ixnorel.lib.common.DlgProgress;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.model.Brand;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.devcon.Devcon;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.Firmware;
import com.ixnorel.lib.modbus.model.ModbusBootloaderInfo;
import com.ixnorel.lib.modbus.model.ModbusDateAndTime;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusIdentification;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Implements the controller's listener interface for port and packet events and the selection
 * interface for when the panel is shown or hidden.
 */
public class PnlInfo extends JPanel implements ModbusCtrl.IModbusCtrl, IPanelSelection {
	
	private static final long serialVersionUID = 1622403300812123085L;
	/**
	 * Shared by every read, write and bootloader call in this panel; the constructor adds the
	 * panel to its listeners.
	 */
	private final ModbusCtrl mCtrl;
	private JLabel mLblVendorName;
	private JLabel mLblProductCode;
	private JLabel mLblFirmwareRevision;
	private JLabel mLblVendorUrl;
	private JLabel mLblProductName;
	private JLabel mLblModelName;
	private JLabel mLblUserApplicationName;
	private JLabel mLblFirmwareSubrevisionNumber;
	private JLabel mLblSerialNumber;
	private JLabel mLblBuildDate;
	private JLabel mLblBuildTime;
	/**
	 * Set by onPortOpen and cleared by onPortClose; reads, the timer and button enabling all check
	 * it.
	 */
	private boolean mIsConnected;
	/**
	 * Set only by onSelectionStateChanged; together with mIsConnected it decides whether the
	 * once-a-second clock read goes to the device.
	 */
	private boolean mIsVisible;
	/**
	 * Holds the eleven value labels, in display order, after initComponents fills it.
	 */
	List<JLabel> mLabels = new ArrayList<JLabel>();
	private JButton mBtnUpdate;
	private JButton mBtnEditSerialNumber;
	private JLabel lblRtc;
	private JLabel mLblRtc;
	private JButton mBtnRtcSync;
	
	/**
	 * Descriptor for the clock register; both the Sync button and internalReadRtc use this one
	 * instance, and readField leaves its decoded value in it.
	 */
	private ModbusField mMbFieldRtc;
	
	/**
	 * Firmware to offer for update; when null the Update button is hidden and the automatic check
	 * is skipped. In choose-file mode it still supplies the start address, info offset and maximum
	 * length used to parse the chosen file.
	 */
	private final Firmware mFirmware;
	
	private boolean mHasRtc;
	
	/**
	 * When true, Update asks for a hex file instead of using mFirmware directly, and the confirm
	 * text includes the build time.
	 */
	private boolean mIsChooseFirmware;
	
	private boolean mIsEditSerial;
	
	/**
	 * When non-null, onUpdate refuses firmware whose product name matches none of this device's
	 * names; when null the check is skipped.
	 */
	private final IxnorelTypes.Device mDevice;
	
	/**
	 * Armed by each successful onPortOpen and cleared after the first identification read that
	 * tests it, so the newer-firmware prompt appears at most once per connection.
	 */
	private boolean mIsCheckForUpdate = false;
	
	private JCheckBox mCheckBoxAutomatic;
	private Preferences mPref;
	/**
	 * Class.toString() prefixes the name with "class ", so the key prefix is that text lowercased
	 * plus a dot; changing it orphans the stored preferences.
	 */
	private String mPrefPrefix;
	
	/**
	 * Create the panel.
	 */
	public PnlInfo(ModbusCtrl ctrl, Firmware firmware, boolean hasRtc, boolean isChooseFirmware, boolean isEditSerial, IxnorelTypes.Device device, Preferences pref) {
		mCtrl = ctrl;
		mFirmware = firmware;
		// The panel listens from construction onward, so port events can arrive before the panel
		// is shown.
		mCtrl.addListener(this);
		mHasRtc = hasRtc;
		mIsChooseFirmware = isChooseFirmware;
		mIsEditSerial = isEditSerial;
		mDevice = device;
		
		mPref = pref;
		// Must be set before initComponents, which reads the checkbox preference and builds keys
		// with this prefix.
		mPrefPrefix = getClass().toString().toLowerCase() + ".";
		
		initComponents();
	}

	/**
	 * Builds the grid as rows of an italic caption in column 0 and a bold value label in column 1,
	 * with buttons in column 2. Row 11 is added only with a clock, and the method ends by setting
	 * button states for the current connection.
	 */
	private void initComponents(){
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Only column 4 has weight, so it absorbs spare width and keeps columns 0 to 3 at their
		// preferred sizes.
		gridBagLayout.columnWidths = new int[]{128, 64, 0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[14];
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		// The weight on row 12, below the last used row 11, takes the spare height and pushes all
		// rows to the top.
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel lblVendorName = new JLabel("Vendor name:");
		// Vendor name, vendor URL and product name rows are shown only when getBrand() returns the
		// brand tested here; hidden labels still get text from identification reads.
		lblVendorName.setVisible(IxnorelTypes.getBrand() == Brand.IXNOREL);
		lblVendorName.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblVendorName = new GridBagConstraints();
		gbc_lblVendorName.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblVendorName.insets = new Insets(0, 0, 5, 5);
		gbc_lblVendorName.gridx = 0;
		gbc_lblVendorName.gridy = 0;
		add(lblVendorName, gbc_lblVendorName);
		
		mLblVendorName = new JLabel("...");
		mLblVendorName.setVisible(IxnorelTypes.getBrand() == Brand.IXNOREL);
		mLblVendorName.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblVendorName = new GridBagConstraints();
		gbc_mLblVendorName.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblVendorName.insets = new Insets(0, 0, 5, 5);
		gbc_mLblVendorName.gridx = 1;
		gbc_mLblVendorName.gridy = 0;
		add(mLblVendorName, gbc_mLblVendorName);
		
		JLabel lblProductCode = new JLabel("Product code:");
		lblProductCode.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblProductCode = new GridBagConstraints();
		gbc_lblProductCode.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblProductCode.insets = new Insets(0, 0, 5, 5);
		gbc_lblProductCode.gridx = 0;
		gbc_lblProductCode.gridy = 1;
		add(lblProductCode, gbc_lblProductCode);
		
		mLblProductCode = new JLabel("...");
		mLblProductCode.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblProductCode = new GridBagConstraints();
		gbc_mLblProductCode.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblProductCode.insets = new Insets(0, 0, 5, 5);
		gbc_mLblProductCode.gridx = 1;
		gbc_mLblProductCode.gridy = 1;
		add(mLblProductCode, gbc_mLblProductCode);
		
		JLabel lblFirmwareRevision = new JLabel("Firmware revision:");
		lblFirmwareRevision.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblFirmwareRevision = new GridBagConstraints();
		gbc_lblFirmwareRevision.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblFirmwareRevision.insets = new Insets(0, 0, 5, 5);
		gbc_lblFirmwareRevision.gridx = 0;
		gbc_lblFirmwareRevision.gridy = 2;
		add(lblFirmwareRevision, gbc_lblFirmwareRevision);
		
		mLblFirmwareRevision = new JLabel("...");
		mLblFirmwareRevision.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblFirmwareRevision = new GridBagConstraints();
		gbc_mLblFirmwareRevision.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblFirmwareRevision.insets = new Insets(0, 0, 5, 5);
		gbc_mLblFirmwareRevision.gridx = 1;
		gbc_mLblFirmwareRevision.gridy = 2;
		add(mLblFirmwareRevision, gbc_mLblFirmwareRevision);
		
		mBtnUpdate = new JButton("Update");
		// Without bundled firmware there is nothing to update with, so the button is not shown at
		// all, even in choose-file mode.
		mBtnUpdate.setVisible(mFirmware != null);
		mBtnUpdate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnUpdateClick();
			}
		});
		GridBagConstraints gbc_BtnUpdate = new GridBagConstraints();
		gbc_BtnUpdate.fill = GridBagConstraints.HORIZONTAL;
		gbc_BtnUpdate.insets = new Insets(0, 0, 5, 5);
		gbc_BtnUpdate.gridx = 2;
		gbc_BtnUpdate.gridy = 2;
		add(mBtnUpdate, gbc_BtnUpdate);
		
		mCheckBoxAutomatic = new JCheckBox("Check");
		mCheckBoxAutomatic.setToolTipText("Automatically check for firmware updates on connection if checked");
		// The checkbox defaults to checked when no preference is stored, and each toggle is
		// written back at once.
		mCheckBoxAutomatic.setSelected(mPref.getBoolean(mPrefPrefix + "automatic", true));
		mCheckBoxAutomatic.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				mPref.putBoolean(mPrefPrefix + "automatic", mCheckBoxAutomatic.isSelected());
			}
		});
		GridBagConstraints gbc_CheckAuto = new GridBagConstraints();
		gbc_CheckAuto.insets = new Insets(0, 0, 5, 5);
		gbc_CheckAuto.gridx = 3;
		gbc_CheckAuto.gridy = 2;
		add(mCheckBoxAutomatic, gbc_CheckAuto);
		
		JLabel lblVendorUrl = new JLabel("Vendor URL:");
		lblVendorUrl.setVisible(IxnorelTypes.getBrand() == Brand.IXNOREL);
		lblVendorUrl.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblVendorUrl = new GridBagConstraints();
		gbc_lblVendorUrl.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblVendorUrl.insets = new Insets(0, 0, 5, 5);
		gbc_lblVendorUrl.gridx = 0;
		gbc_lblVendorUrl.gridy = 3;
		add(lblVendorUrl, gbc_lblVendorUrl);
		
		mLblVendorUrl = new JLabel("...");
		mLblVendorUrl.setVisible(IxnorelTypes.getBrand() == Brand.IXNOREL);
		mLblVendorUrl.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblVendorUrl = new GridBagConstraints();
		gbc_mLblVendorUrl.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblVendorUrl.insets = new Insets(0, 0, 5, 5);
		gbc_mLblVendorUrl.gridx = 1;
		gbc_mLblVendorUrl.gridy = 3;
		add(mLblVendorUrl, gbc_mLblVendorUrl);
		
		JLabel lblProductName = new JLabel("Product name:");
		lblProductName.setVisible(IxnorelTypes.getBrand() == Brand.IXNOREL);
		lblProductName.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblProductName = new GridBagConstraints();
		gbc_lblProductName.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblProductName.insets = new Insets(0, 0, 5, 5);
		gbc_lblProductName.gridx = 0;
		gbc_lblProductName.gridy = 4;
		add(lblProductName, gbc_lblProductName);
		
		mLblProductName = new JLabel("...");
		mLblProductName.setVisible(IxnorelTypes.getBrand() == Brand.IXNOREL);
		mLblProductName.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblProductName = new GridBagConstraints();
		gbc_mLblProductName.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblProductName.insets = new Insets(0, 0, 5, 5);
		gbc_mLblProductName.gridx = 1;
		gbc_mLblProductName.gridy = 4;
		add(mLblProductName, gbc_mLblProductName);
		
		JLabel lblModelName = new JLabel("Model name:");
		lblModelName.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblModelName = new GridBagConstraints();
		gbc_lblModelName.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblModelName.insets = new Insets(0, 0, 5, 5);
		gbc_lblModelName.gridx = 0;
		gbc_lblModelName.gridy = 5;
		add(lblModelName, gbc_lblModelName);
		
		mLblModelName = new JLabel("...");
		mLblModelName.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblModelName = new GridBagConstraints();
		gbc_mLblModelName.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblModelName.insets = new Insets(0, 0, 5, 5);
		gbc_mLblModelName.gridx = 1;
		gbc_mLblModelName.gridy = 5;
		add(mLblModelName, gbc_mLblModelName);
		
		JLabel lblUserApplicationName = new JLabel("User application name:");
		lblUserApplicationName.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblUserApplicationName = new GridBagConstraints();
		gbc_lblUserApplicationName.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblUserApplicationName.insets = new Insets(0, 0, 5, 5);
		gbc_lblUserApplicationName.gridx = 0;
		gbc_lblUserApplicationName.gridy = 6;
		add(lblUserApplicationName, gbc_lblUserApplicationName);
		
		mLblUserApplicationName = new JLabel("...");
		mLblUserApplicationName.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblUserApplicationName = new GridBagConstraints();
		gbc_mLblUserApplicationName.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblUserApplicationName.insets = new Insets(0, 0, 5, 5);
		gbc_mLblUserApplicationName.gridx = 1;
		gbc_mLblUserApplicationName.gridy = 6;
		add(mLblUserApplicationName, gbc_mLblUserApplicationName);
		
		JLabel lblFirmwareSubrevisionNumber = new JLabel("Firmware subrevision number:");
		lblFirmwareSubrevisionNumber.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblFirmwareSubrevisionNumber = new GridBagConstraints();
		gbc_lblFirmwareSubrevisionNumber.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblFirmwareSubrevisionNumber.insets = new Insets(0, 0, 5, 5);
		gbc_lblFirmwareSubrevisionNumber.gridx = 0;
		gbc_lblFirmwareSubrevisionNumber.gridy = 7;
		add(lblFirmwareSubrevisionNumber, gbc_lblFirmwareSubrevisionNumber);
		
		mLblFirmwareSubrevisionNumber = new JLabel("...");
		mLblFirmwareSubrevisionNumber.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblFirmwareSubrevisionNumber = new GridBagConstraints();
		gbc_mLblFirmwareSubrevisionNumber.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblFirmwareSubrevisionNumber.insets = new Insets(0, 0, 5, 5);
		gbc_mLblFirmwareSubrevisionNumber.gridx = 1;
		gbc_mLblFirmwareSubrevisionNumber.gridy = 7;
		add(mLblFirmwareSubrevisionNumber, gbc_mLblFirmwareSubrevisionNumber);
		
		JLabel lblSerialNumber = new JLabel("Serial number:");
		lblSerialNumber.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblSerialNumber = new GridBagConstraints();
		gbc_lblSerialNumber.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSerialNumber.insets = new Insets(0, 0, 5, 5);
		gbc_lblSerialNumber.gridx = 0;
		gbc_lblSerialNumber.gridy = 8;
		add(lblSerialNumber, gbc_lblSerialNumber);
		
		mLblSerialNumber = new JLabel("...");
		mLblSerialNumber.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblSerialNumber = new GridBagConstraints();
		gbc_mLblSerialNumber.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblSerialNumber.insets = new Insets(0, 0, 5, 5);
		gbc_mLblSerialNumber.gridx = 1;
		gbc_mLblSerialNumber.gridy = 8;
		add(mLblSerialNumber, gbc_mLblSerialNumber);
		
		mBtnEditSerialNumber = new JButton("Edit");
		mBtnEditSerialNumber.setVisible(mIsEditSerial);
		mBtnEditSerialNumber.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// Sixteen 16-bit registers hold up to 32 characters; registers past the text stay
				// zero.
				int values[] = new int[16];
				// The current label text is the default; Cancel returns null and nothing is
				// written.
				String serial = JOptionPane.showInputDialog(PnlInfo.this, "Enter serial number:", mLblSerialNumber.getText());
				if(serial == null){
					return;
				}
				// Pack two characters per 16-bit register, low byte first
				int value;
				// Only the low 8 bits of each character are kept. For example "AB" gives 'A' =
				// 0x41 at even index 0 and 'B' = 0x42 at odd index 1, so values[0] = 0x41 + (0x42
				// << 8) = 0x4241.
				for(int i=0;i<serial.length();i++){
					value = serial.charAt(i);
					if(i % 2 == 0){
						values[i/2] += value &0xFF;
					}else{
						values[i/2] += (value &0xFF) << 8;
					}
				}
				
				try {
					// The serial write to registers 32 to 47 is bracketed by writing the fixed
					// constant to register 50 and then zero. Any failure is only printed, so later
					// writes in the block are skipped.
					mCtrl.writeHoldingRegisters(50, 1, new int[]{0x5BE1});
					mCtrl.writeHoldingRegisters(32, 16, values);
					mCtrl.writeHoldingRegisters(50, 1, new int[]{0});
				} catch (Exception ex) {
					ex.printStackTrace();
				} 
				// Re-reads the identification whether or not the writes succeeded, so the label
				// shows what the device now reports.
				onReadIdentification();
			}
		});
		GridBagConstraints gbc_BtnEditSerialNumber = new GridBagConstraints();
		gbc_BtnEditSerialNumber.fill = GridBagConstraints.HORIZONTAL;
		gbc_BtnEditSerialNumber.insets = new Insets(0, 0, 5, 5);
		gbc_BtnEditSerialNumber.gridx = 2;
		gbc_BtnEditSerialNumber.gridy = 8;
		add(mBtnEditSerialNumber, gbc_BtnEditSerialNumber);

		JLabel lblBuildDate = new JLabel("Build date:");
		lblBuildDate.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblBuildDate = new GridBagConstraints();
		gbc_lblBuildDate.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblBuildDate.insets = new Insets(0, 0, 5, 5);
		gbc_lblBuildDate.gridx = 0;
		gbc_lblBuildDate.gridy = 9;
		add(lblBuildDate, gbc_lblBuildDate);
		
		mLblBuildDate = new JLabel("...");
		mLblBuildDate.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblBuildDate = new GridBagConstraints();
		gbc_mLblBuildDate.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblBuildDate.insets = new Insets(0, 0, 5, 5);
		gbc_mLblBuildDate.gridx = 1;
		gbc_mLblBuildDate.gridy = 9;
		add(mLblBuildDate, gbc_mLblBuildDate);
		
		JLabel lblBuildTime = new JLabel("Build time:");
		lblBuildTime.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblBuildTime = new GridBagConstraints();
		gbc_lblBuildTime.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblBuildTime.insets = new Insets(0, 0, 5, 5);
		gbc_lblBuildTime.gridx = 0;
		gbc_lblBuildTime.gridy = 10;
		add(lblBuildTime, gbc_lblBuildTime);
		
		mLblBuildTime = new JLabel("...");
		mLblBuildTime.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblBuildTime = new GridBagConstraints();
		gbc_mLblBuildTime.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblBuildTime.insets = new Insets(0, 0, 5, 5);
		gbc_mLblBuildTime.gridx = 1;
		gbc_mLblBuildTime.gridy = 10;
		add(mLblBuildTime, gbc_mLblBuildTime);
		
		// Order matches the rows from top to bottom.
		mLabels.add(mLblVendorName);
		mLabels.add(mLblProductCode);
		mLabels.add(mLblFirmwareRevision);
		mLabels.add(mLblVendorUrl);
		mLabels.add(mLblProductName);
		mLabels.add(mLblModelName);
		mLabels.add(mLblUserApplicationName);
		mLabels.add(mLblFirmwareSubrevisionNumber);
		mLabels.add(mLblSerialNumber);
		mLabels.add(mLblBuildDate);
		mLabels.add(mLblBuildTime);
		
		// Describes holding register 0x10 read as an IEC time value; it is built even without a
		// clock, although only the clock code uses it.
		mMbFieldRtc = new ModbusField(ModbusField.FIELD_TYPE.FIELD, "RTC", 0x10, ModbusField.MODBUS_TYPE.HOLD_REG, ModbusField.USER_TYPE.IEC_TIME, null, 0, 0, 1, "", null);
		
		// Without a clock, mLblRtc and mBtnRtcSync stay null and no timer is started; the null
		// checks elsewhere depend on this.
		if(mHasRtc){
			lblRtc = new JLabel("Clock:");
			lblRtc.setFont(new Font("SansSerif", Font.ITALIC, 12));
			GridBagConstraints gbc_lblRtc = new GridBagConstraints();
			gbc_lblRtc.fill = GridBagConstraints.BOTH;
			gbc_lblRtc.insets = new Insets(0, 0, 5, 5);
			gbc_lblRtc.gridx = 0;
			gbc_lblRtc.gridy = 11;
			add(lblRtc, gbc_lblRtc);
			
			mLblRtc = new JLabel("...");
			mLblRtc.setFont(new Font("SansSerif", Font.BOLD, 12));
			GridBagConstraints gbc_LblRtc = new GridBagConstraints();
			gbc_LblRtc.fill = GridBagConstraints.HORIZONTAL;
			gbc_LblRtc.insets = new Insets(0, 0, 5, 5);
			gbc_LblRtc.gridx = 1;
			gbc_LblRtc.gridy = 11;
			add(mLblRtc, gbc_LblRtc);
			
			mBtnRtcSync = new JButton("Sync");
			GridBagConstraints gbc_BtnRtcSync = new GridBagConstraints();
			gbc_BtnRtcSync.fill = GridBagConstraints.HORIZONTAL;
			gbc_BtnRtcSync.insets = new Insets(0, 0, 5, 5);
			gbc_BtnRtcSync.gridx = 2;
			gbc_BtnRtcSync.gridy = 11;
			add(mBtnRtcSync, gbc_BtnRtcSync);
			mBtnRtcSync.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent event) {
					try {
						// Writes the PC's current date and time into the device clock register;
						// errors are only printed.
						mCtrl.writeField(mMbFieldRtc, new ModbusDateAndTime(new Date()));
					} catch (IOException | SerialPortException e) {
						e.printStackTrace();
					}
				}
			});
			
			// Runs first after one second and then every second for the panel's lifetime, but only
			// reads while the panel is both visible and connected.
			new Timer("RTC update").schedule(new TimerTask() {
				
				@Override
				public void run() {
					if(mIsVisible && mIsConnected){
						internalReadRtc();
					}
				}
			}, 1000, 1000);
		}
		
		// At this point mIsConnected is still false, so all three buttons start disabled.
		updateComponentState();
	}
	
	/**
	 * Picks the firmware (a parsed file or the bundled mFirmware) and hands it to onUpdate. The
	 * button is disabled only while onUpdate runs, which includes the blocking modal progress
	 * dialog.
	 */
	private void onBtnUpdateClick(){
		Firmware fw;
		if(mIsChooseFirmware){
			
			File file = DlgFileChooser.openFile(this, mPref, mPrefPrefix + "file_path", "Firmware [*.hex]", "hex");
			
			if(file == null){
				return;
			}
			try{
				// Parsing starts at the bundled firmware's start address; -1 is passed through
				// unchanged as the last argument.
				byte fwArray[] = Converter.intelHexToByteArray(new FileInputStream(file), mFirmware.getFwStartAddress(), -1L);
				
				fw = new Firmware(fwArray, mFirmware.getFwStartAddress(), mFirmware.getFwInfoOffset(), mFirmware.getFwLenMax());
				
				// A file that parses but fails the firmware's own validity check is reported with
				// the same message as a parse error.
				if(fw.isValid() == false){
					throw new Exception("Invalid firmware");
				}
			}catch(Exception e){
				JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlInfo.this), "Invalid firmware","", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
				return;
			}
			
			
		}else{
			fw = mFirmware;
		}
		mBtnUpdate.setEnabled(false);
		onUpdate(fw);
		mBtnUpdate.setEnabled(true);
	}
	
	/**
	 * Checks product compatibility and asks for confirmation, then runs the update on a thread
	 * named "Update". The modal dialog shown at the end blocks the caller until that thread hides
	 * it.
	 */
	private void onUpdate(final Firmware fw){
		if(mDevice != null){
			boolean isCompatible = false;
			// Match is case-insensitive and exact: for a device with names "X1" and "X2", firmware
			// named "x2" passes and "X3" is rejected before any confirm dialog.
			String fwProductName = fw.getFwIdentification().getProductName();
			for(String name : mDevice.getNames()){
				if(name.compareToIgnoreCase(fwProductName) == 0){
					isCompatible = true;
					break;
				}
			}
			if(isCompatible == false){
				JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlInfo.this), "Firmware is for "+fwProductName+" which incompatible with the device","", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		String strVersion = fw.getFwIdentification().getVersionString();
		// The bundled-firmware prompt shows only the version, while a chosen file also shows its
		// build time to tell apart builds with equal versions.
		if(mIsChooseFirmware){
			strVersion = fw.getFwIdentification().getVersionAndBuildTimeString();
		}
		int result = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(PnlInfo.this), "Updating with version "+strVersion+".\r\nContinue?", "",JOptionPane.YES_NO_OPTION);
		if(result != JOptionPane.YES_OPTION){
			return;
		}
		
		// Created before the thread starts so the worker can update its text and progress bar
		// while setVisible(true) below blocks.
		final DlgProgress dlgProgress = new DlgProgress(SwingUtilities.getWindowAncestor(PnlInfo.this), "Updating, please wait...");
		dlgProgress.setLocationRelativeTo(SwingUtilities.getWindowAncestor(PnlInfo.this));
		dlgProgress.setModal(true);
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				long startMs = System.currentTimeMillis();
				// The controller's port check is switched off for the whole update, and the
				// previous setting is restored on every exit path.
				boolean isCheckPort = mCtrl.isCheckPort();
				mCtrl.setCheckPort(false);
				QuietWrapper.sleep(500);
				try{
					// The normal connection is closed before the bootloader connection opens on
					// the same port.
					mCtrl.close();
					QuietWrapper.sleep(1000);
					dlgProgress.setText("Reset device...");
					mCtrl.bootloaderOpen();
					try{
						// Reset errors are swallowed, so a device that drops the link while
						// resetting does not end the update.
						mCtrl.bootloaderReset();
					}catch(Exception e){
						// Reset errors are ignored
					}
					mCtrl.close();
					// After the reset the port is closed and, after four seconds, restarted
					// through Devcon; the bootloader is then reopened on the same port name.
					QuietWrapper.sleep(4000);
					Devcon.restartPort(mCtrl.getPortName());
					QuietWrapper.sleep(1000);
					
					mCtrl.bootloaderOpen();
					QuietWrapper.sleep(1000);
					dlgProgress.setText("Read bootloader info...");
					// The device type the bootloader reports must equal the firmware's. On
					// mismatch the check setting is restored and the dialog hidden before throwing
					// into the catch below.
					ModbusBootloaderInfo info = mCtrl.bootloaderReadInfo();
					if(info.getDevice() != fw.getFwIdentification().getDevice()){
						System.out.println("Found " + info.getDevice() + "while looking for " + fw.getFwIdentification().getDevice());
						mCtrl.setCheckPort(isCheckPort);
						dlgProgress.setVisible(false);
						throw new IOException("Wrong device type in bootloader");
					}
					
					dlgProgress.setText("Erase flash...");
					// Erase, write and validate must run in this order.
					mCtrl.bootloaderEraseFlash();
					dlgProgress.setText("Write flash...");
					// Writes the whole array from offset 0 at the firmware start address. The
					// callbacks set the bar maximum to total on start and its value to done on
					// each update, so it fills in the same units the bootloader reports.
					mCtrl.bootloaderWriteFlash(fw.getFwArray(), 0, fw.getFwArray().length, fw.getFwStartAddress(), new ModbusCtrl.IBootloader(){

						@Override
						public void onUpdate(int done, int total, int ms) {
							dlgProgress.getProgressBar().setValue(done);
						}

						@Override
						public void onStart(int total) {
							dlgProgress.getProgressBar().setMaximum(total);
						}

						@Override
						public void onFinished(boolean result, int ms) {
							if(result){
								System.out.println("Update completed in " + ms + "ms");
							}else{
								System.out.println("Update failed");
							}
						}
						
					});
					dlgProgress.setText("Validate...");
					// After validation with the firmware's key, the user code is started, then the
					// port is closed and restarted as after the reset.
					mCtrl.bootloaderValidate(fw.getFwValidationKey());
					dlgProgress.setText("Start user code...");
					mCtrl.bootloaderStartUserCode();
					QuietWrapper.sleep(1000);
					mCtrl.close();
					QuietWrapper.sleep(4000);
					Devcon.restartPort(mCtrl.getPortName());
					// Elapsed milliseconds are shown in seconds with one decimal, for example
					// 23456 ms becomes 23.5s. The normal connection is reopened only after the
					// user closes this message.
					JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlInfo.this), String.format("Update completed succesfully in %.1fs.", (System.currentTimeMillis()-startMs)/1000f),"", JOptionPane.INFORMATION_MESSAGE);
					mCtrl.open(null);
				}catch(Exception e){
					e.printStackTrace();
					mCtrl.close();
					QuietWrapper.sleep(2000);
					JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlInfo.this), "Update error, please reset the device (remove power and USB and try again).","", JOptionPane.ERROR_MESSAGE);
					mCtrl.open(null);
				}
				// Runs after both success and failure; hiding the dialog is what releases the
				// thread blocked in setVisible(true).
				mBtnUpdate.setEnabled(true);
				mCtrl.setCheckPort(isCheckPort);
				dlgProgress.setVisible(false);
			}
		}, "Update").start();
		
		// Blocks here until the worker hides the dialog, so callers run their next step only after
		// the update ends.
		dlgProgress.setVisible(true);
	}
	
	/**
	 * Reads the identification on a new thread only when connected and writes each value to its
	 * label. When an update check is armed it may prompt for and start an update from that same
	 * thread.
	 */
	private void onReadIdentification(){
		if(mIsConnected == false){
			return;
		}
		new Thread(new Runnable(){
			@Override
			public void run() {
				ModbusIdentification identification = new ModbusIdentification(mCtrl);
				mLblVendorName.setText(identification.getVendorName());
				mLblProductCode.setText(identification.getProductCode());
				mLblFirmwareRevision.setText(identification.getMajorMinorRevision());
				mLblVendorUrl.setText(identification.getVendorUrl());
				mLblProductName.setText(identification.getProductName());
				mLblModelName.setText(identification.getModelName());
				mLblUserApplicationName.setText(identification.getUserApplicationName());
				mLblFirmwareSubrevisionNumber.setText(identification.getFirmwareSubrevision());
				mLblSerialNumber.setText(identification.getSerialNumber());
				mLblBuildDate.setText(identification.getDate());
				mLblBuildTime.setText(identification.getTime());
				
				// The check needs an armed flag, bundled firmware and the checkbox ticked. The
				// flag is cleared before comparing, so a declined prompt is not shown again on
				// later reads.
				if(mIsCheckForUpdate && mFirmware != null && mCheckBoxAutomatic.isSelected()){
					mIsCheckForUpdate = false;
					// A negative result means the device reports an older version than the bundled
					// firmware; equal or newer versions produce no prompt.
					if(identification.compareVersionTo(mFirmware.getFwIdentification()) < 0){
						int result = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(PnlInfo.this), "A newer firmware is available. Update?", "",JOptionPane.YES_NO_OPTION);
						if(result == JOptionPane.YES_OPTION){
							onUpdate(mFirmware);
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * One-off clock read on a new thread, done only when connected and a clock exists, so that the
	 * label fills in without waiting for the next timer tick.
	 */
	private void onReadRtc(){
		if(mIsConnected == false || mHasRtc == false){
			return;
		}
		new Thread(new Runnable(){
			@Override
			public void run() {
				internalReadRtc();
			}
			
		}).start();
		
	}
	
	/**
	 * Synchronized because both the timer thread and onReadRtc threads call it, and both use the
	 * shared mMbFieldRtc. Each read and its label update finish before the next one starts.
	 */
	synchronized void internalReadRtc(){
		try {
			mCtrl.readField(mMbFieldRtc);
			
			
			// The field's user type is IEC time, so its value is read as ModbusDateAndTime and
			// shown without milliseconds.
			mLblRtc.setText(((ModbusDateAndTime) mMbFieldRtc.getUserValue()).toStringNoMs());
		} catch (IOException | SerialPortException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Every button follows the connection state; the Sync button exists only with a clock, so it
	 * is checked for null.
	 */
	private void updateComponentState(){
		mBtnUpdate.setEnabled(mIsConnected);
		mBtnEditSerialNumber.setEnabled(mIsConnected);
		if(mBtnRtcSync != null){
			mBtnRtcSync.setEnabled(mIsConnected);
		}
	}
	
	@Override
	public void onSelectionStateChanged(boolean state) {
		mIsVisible = state;
		if(state == true){
			onReadIdentification();
			onReadRtc();
		}
	}
	
	@Override
	public void onPortOpen(boolean result) {
		mIsConnected = result;
		if(result){
			mIsCheckForUpdate = true;
			onReadIdentification();
			onReadRtc();
		}
		updateComponentState();
	}
	@Override
	public void onRxPkt() {
		
	}
	@Override
	public void onTxPkt() {
		
	}

	@Override
	public void onPortClose() {
		mIsConnected = false;
		mBtnUpdate.setEnabled(false);
		updateComponentState();
	}
}
