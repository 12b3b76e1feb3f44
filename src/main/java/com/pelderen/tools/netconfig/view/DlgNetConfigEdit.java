/*
 * Shows one device's network settings in an editable Swing dialog and passes the edited values to
 * the controller. The constructor keeps the device and controller, builds the widgets, copies the
 * device's current config into them, then sizes and positions the window. Edits stay in the
 * widgets until "Write to device" is clicked. That click builds a fresh NetConfig from the widgets
 * and sends it to the controller together with the device's interface address and MAC. The DHCP
 * checkbox switches the four address fields between enabled and disabled.
 */
package com.pelderen.tools.netconfig.view;

import com.pelderen.lib.components.IpTextField;
import com.pelderen.tools.netconfig.ctrl.CtrlNetConfig;
import com.pelderen.tools.netconfig.model.Device;
import com.pelderen.tools.netconfig.model.NetConfig;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class DlgNetConfigEdit extends JDialog {

	
	private static final long serialVersionUID = -3165974534645413866L;
	
	/**
	 * Input widgets, one per NetConfig property; fillFieldsFromConfig and getConfigFromFields map
	 * them one to one in the same order.
	 */
	private JTextField mTextName;
	private IpTextField mIpAddr;
	private IpTextField mMask;
	private IpTextField mGateway;
	private IpTextField mDnsServer;
	private JCheckBox mCheckBoxDhcpEnable;
	/**
	 * Receives the edited config when the write button is clicked; the dialog calls nothing else
	 * on it.
	 */
	private CtrlNetConfig mCtrl;
	/**
	 * Device being edited; it supplies the initial values and the interface address and MAC used
	 * to address the write.
	 */
	private Device mDevice;

	/**
	 * Create the dialog.
	 */
	public DlgNetConfigEdit(Component parent, Device device, CtrlNetConfig ctrl) {
		mDevice = device;
		mCtrl = ctrl;
		// Widgets must exist before fillFieldsFromConfig runs. The DHCP listener is registered
		// inside initComponents, so loading a selected DHCP flag fires it and disables the address
		// fields right away.
		initComponents();
		fillFieldsFromConfig();
		// Height 0 leaves the height to pack. pack enlarges the window to this minimum, so the
		// dialog is at least 400 pixels wide whatever the widgets prefer.
		setMinimumSize(new Dimension(400,0));
		pack();
		// With a null parent, Swing centres the dialog on the screen instead.
		setLocationRelativeTo(parent);
	}

	private void initComponents()
	{
		GridBagLayout gridBagLayout = new GridBagLayout();
		// The last entry in each array is an extra cell given a tiny weight. Columns 0 and 1 carry
		// weight 1.0, but the TCP/IP panel spans columns 0–3 and fills them, so it stretches with
		// the dialog.
		gridBagLayout.columnWidths = new int[]{0, 0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		getContentPane().setLayout(gridBagLayout);
		{
			JPanel panelTcpIp = new JPanel();
			panelTcpIp.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "TCP/IP configuration", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			GridBagConstraints gbc_panelTcpIp = new GridBagConstraints();
			gbc_panelTcpIp.gridwidth = 4;
			gbc_panelTcpIp.fill = GridBagConstraints.BOTH;
			gbc_panelTcpIp.gridx = 0;
			gbc_panelTcpIp.gridy = 0;
			getContentPane().add(panelTcpIp, gbc_panelTcpIp);
			{
				
				GridBagLayout gbl_panelTcpIp = new GridBagLayout();
				// Column 0 holds the labels at 64 pixels. Column 2 has the only column weight, so
				// extra width goes to the fields. Row 4 (DNS server) has the only row weight, so
				// extra height opens up above the DHCP row and the button.
				gbl_panelTcpIp.columnWidths = new int[]{64, 0, 0, 0, 0, 0};
				gbl_panelTcpIp.rowHeights = new int[]{0, 22, 0, 0, 0, 0, 0, 0, 0};
				gbl_panelTcpIp.columnWeights = new double[]{0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
				gbl_panelTcpIp.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
				panelTcpIp.setLayout(gbl_panelTcpIp);
				{
					JLabel lblName = new JLabel("Name:");
					lblName.setFont(new Font("SansSerif", Font.ITALIC, 12));
					GridBagConstraints gbc_lblName = new GridBagConstraints();
					gbc_lblName.fill = GridBagConstraints.VERTICAL;
					gbc_lblName.anchor = GridBagConstraints.WEST;
					gbc_lblName.insets = new Insets(0, 0, 5, 5);
					gbc_lblName.gridx = 0;
					gbc_lblName.gridy = 0;
					panelTcpIp.add(lblName, gbc_lblName);
				}
				{
					mTextName = new JTextField();
					GridBagConstraints gbc_TextName = new GridBagConstraints();
					gbc_TextName.fill = GridBagConstraints.BOTH;
					// The name field spans columns 1–5 with no right inset, so it reaches the
					// panel edge. The address fields span columns 1–4 and keep a 5-pixel right
					// gap.
					gbc_TextName.gridwidth = 5;
					gbc_TextName.insets = new Insets(0, 0, 5, 0);
					gbc_TextName.gridx = 1;
					gbc_TextName.gridy = 0;
					panelTcpIp.add(mTextName, gbc_TextName);
					mTextName.setColumns(10);
				}
				{
					JLabel lblDefaultIpAddr = new JLabel("Address:");
					lblDefaultIpAddr.setFont(new Font("SansSerif", Font.ITALIC, 12));
					GridBagConstraints gbc_lblDefaultIpAddr = new GridBagConstraints();
					gbc_lblDefaultIpAddr.fill = GridBagConstraints.VERTICAL;
					gbc_lblDefaultIpAddr.anchor = GridBagConstraints.WEST;
					gbc_lblDefaultIpAddr.insets = new Insets(0, 0, 5, 5);
					gbc_lblDefaultIpAddr.gridx = 0;
					gbc_lblDefaultIpAddr.gridy = 1;
					panelTcpIp.add(lblDefaultIpAddr, gbc_lblDefaultIpAddr);
				}
				{
					mIpAddr = new IpTextField();
					GridBagConstraints gbc_IpAddr = new GridBagConstraints();
					gbc_IpAddr.insets = new Insets(0, 0, 5, 5);
					gbc_IpAddr.fill = GridBagConstraints.BOTH;
					gbc_IpAddr.gridwidth = 4;
					gbc_IpAddr.gridx = 1;
					gbc_IpAddr.gridy = 1;
					panelTcpIp.add(mIpAddr, gbc_IpAddr);
				}
				{
					JLabel lblDefaultMask = new JLabel("Mask:");
					lblDefaultMask.setFont(new Font("SansSerif", Font.ITALIC, 12));
					GridBagConstraints gbc_lblDefaultMask = new GridBagConstraints();
					gbc_lblDefaultMask.fill = GridBagConstraints.VERTICAL;
					gbc_lblDefaultMask.anchor = GridBagConstraints.WEST;
					gbc_lblDefaultMask.insets = new Insets(0, 0, 5, 5);
					gbc_lblDefaultMask.gridx = 0;
					gbc_lblDefaultMask.gridy = 2;
					panelTcpIp.add(lblDefaultMask, gbc_lblDefaultMask);
				}
				{
					mMask = new IpTextField();
					GridBagConstraints gbc_Mask = new GridBagConstraints();
					gbc_Mask.fill = GridBagConstraints.BOTH;
					gbc_Mask.insets = new Insets(0, 0, 5, 5);
					gbc_Mask.gridwidth = 4;
					gbc_Mask.gridx = 1;
					gbc_Mask.gridy = 2;
					panelTcpIp.add(mMask, gbc_Mask);
				}
				{
					JLabel lblGateway = new JLabel("Gateway:");
					lblGateway.setFont(new Font("SansSerif", Font.ITALIC, 12));
					GridBagConstraints gbc_lblGateway = new GridBagConstraints();
					gbc_lblGateway.fill = GridBagConstraints.VERTICAL;
					gbc_lblGateway.anchor = GridBagConstraints.WEST;
					gbc_lblGateway.insets = new Insets(0, 0, 5, 5);
					gbc_lblGateway.gridx = 0;
					gbc_lblGateway.gridy = 3;
					panelTcpIp.add(lblGateway, gbc_lblGateway);
				}
				{
					mGateway = new IpTextField();
					GridBagConstraints gbc_Gateway = new GridBagConstraints();
					gbc_Gateway.insets = new Insets(0, 0, 5, 5);
					gbc_Gateway.fill = GridBagConstraints.BOTH;
					gbc_Gateway.gridwidth = 4;
					gbc_Gateway.gridx = 1;
					gbc_Gateway.gridy = 3;
					panelTcpIp.add(mGateway, gbc_Gateway);
				}
				{
					JLabel lblDnsServer = new JLabel("DNS server:");
					lblDnsServer.setFont(new Font("SansSerif", Font.ITALIC, 12));
					GridBagConstraints gbc_lblDnsServer = new GridBagConstraints();
					gbc_lblDnsServer.anchor = GridBagConstraints.WEST;
					gbc_lblDnsServer.fill = GridBagConstraints.VERTICAL;
					gbc_lblDnsServer.insets = new Insets(0, 0, 5, 5);
					gbc_lblDnsServer.gridx = 0;
					gbc_lblDnsServer.gridy = 4;
					panelTcpIp.add(lblDnsServer, gbc_lblDnsServer);
				}
				{
					mDnsServer = new IpTextField();
					GridBagConstraints gbc_DnsServer = new GridBagConstraints();
					gbc_DnsServer.gridwidth = 4;
					gbc_DnsServer.insets = new Insets(0, 0, 5, 5);
					gbc_DnsServer.fill = GridBagConstraints.BOTH;
					gbc_DnsServer.gridx = 1;
					gbc_DnsServer.gridy = 4;
					panelTcpIp.add(mDnsServer, gbc_DnsServer);
				}
				{
					JLabel lblDhcp = new JLabel("DHCP:");
					lblDhcp.setFont(new Font("SansSerif", Font.ITALIC, 12));
					GridBagConstraints gbc_lblDhcp = new GridBagConstraints();
					gbc_lblDhcp.fill = GridBagConstraints.VERTICAL;
					gbc_lblDhcp.anchor = GridBagConstraints.WEST;
					gbc_lblDhcp.insets = new Insets(0, 0, 5, 5);
					gbc_lblDhcp.gridx = 0;
					gbc_lblDhcp.gridy = 5;
					panelTcpIp.add(lblDhcp, gbc_lblDhcp);
				}
				{
					// The empty text leaves the "DHCP:" label in column 0 as the checkbox's only
					// caption.
					mCheckBoxDhcpEnable = new JCheckBox("");
					GridBagConstraints gbc_CheckBoxDhcpEnable = new GridBagConstraints();
					gbc_CheckBoxDhcpEnable.fill = GridBagConstraints.BOTH;
					gbc_CheckBoxDhcpEnable.insets = new Insets(0, 0, 5, 5);
					gbc_CheckBoxDhcpEnable.gridx = 1;
					gbc_CheckBoxDhcpEnable.gridy = 5;
					panelTcpIp.add(mCheckBoxDhcpEnable, gbc_CheckBoxDhcpEnable);
				}
				{
					JButton btnWriteToDevice = new JButton("Write to device");
					GridBagConstraints gbc_btnWriteToDevice = new GridBagConstraints();
					// The button sits in column 4 and covers rows 6 and 7 below the DHCP row. It
					// is the only control that sends anything to the controller.
					gbc_btnWriteToDevice.gridheight = 2;
					gbc_btnWriteToDevice.insets = new Insets(0, 0, 0, 5);
					gbc_btnWriteToDevice.fill = GridBagConstraints.HORIZONTAL;
					gbc_btnWriteToDevice.gridx = 4;
					gbc_btnWriteToDevice.gridy = 6;
					panelTcpIp.add(btnWriteToDevice, gbc_btnWriteToDevice);
					
					btnWriteToDevice.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {
							onWriteToDeviceClick();
						}
					});
				}
			}
		}
		
		mCheckBoxDhcpEnable.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				onCheckBoxDhcpEnableStateChanged();
			}
		});
		
	}

	/**
	 * Reads mDevice.getConfig() again for each field, so the device and its config must be
	 * non-null when the dialog is built.
	 */
	private void fillFieldsFromConfig() {
		
		mTextName.setText(mDevice.getConfig().getDeviceName());
		mIpAddr.setIpAddress(mDevice.getConfig().getIpAddr());
		mMask.setIpAddress(mDevice.getConfig().getMask());
		mGateway.setIpAddress(mDevice.getConfig().getGatewayIpAddr());
		mDnsServer.setIpAddress(mDevice.getConfig().getDnsIpAddr());
		// setSelected fires the item listener only when the state actually changes. A loaded true
		// disables the address fields, and a loaded false leaves them enabled as created.
		mCheckBoxDhcpEnable.setSelected(mDevice.getConfig().isDhcpEnabled());
		
	}
	
	/**
	 * Builds a new NetConfig on each call instead of writing into the device's own config object,
	 * so this dialog leaves the device's stored config unchanged. Disabled address fields are
	 * still read, so their values go out even when DHCP is selected.
	 */
	private NetConfig getConfigFromFields()
	{
		NetConfig config = new NetConfig();
		config.setDeviceName(mTextName.getText());
		config.setIpAddr(mIpAddr.getIpAddress());
		config.setMask(mMask.getIpAddress());
		config.setGatewayIpAddr(mGateway.getIpAddress());
		config.setDnsIpAddr(mDnsServer.getIpAddress());
		config.setDhcpEnabled(mCheckBoxDhcpEnable.isSelected());
		return config;
	}
	
	private void onWriteToDeviceClick() {
		
		// Each click sends a new snapshot of the current field contents. Clicking twice sends the
		// config twice, and the dialog stays open afterwards.
		mCtrl.setNetConfig(mDevice.getIfaceAddress(), mDevice.getMacAddr(), getConfigFromFields());
	}
	
	private void onCheckBoxDhcpEnableStateChanged()
	{
		// Runs on every item event, whether the user clicked or setSelected changed the state. It
		// always reads the current selection rather than the event, so enabled states cannot drift
		// from the checkbox.
		boolean isDhcp = mCheckBoxDhcpEnable.isSelected();
		mIpAddr.setEnabled(!isDhcp);
		mMask.setEnabled(!isDhcp);
		mGateway.setEnabled(!isDhcp);
		mDnsServer.setEnabled(!isDhcp);
	}

}
