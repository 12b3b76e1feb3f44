/*
 * Swing window that builds a Wake-on-LAN magic packet from a colon-separated MAC address and
 * broadcasts it as UDP to port 9. The constructor lays out the form and restores the last MAC, the
 * checkbox state and the chosen interface name from a per-user Preferences node, and the listeners
 * write each of them back as they change. On Send, the packet goes out from every IPv4 address,
 * either on all interfaces that pass a filter or only on the interface picked in the combo box.
 * For each address it opens a fresh socket bound to that address and sends toward the address's
 * broadcast, or toward the limited broadcast when it has none.
 */
package com.pelderen.lib.tools;

import com.ixnorel.lib.common.IxnorelLookAndFeel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class WakeOnLAn extends JFrame {

	private static final long serialVersionUID = -7318528037370411778L;

	private JTextField mTxtRemoteMac;
	private JComboBox mComboInterfaces;
	/**
	 * Node path is the lower-cased class name; the code reads and writes the keys MAC_ADDR,
	 * SEND_FROM_ALL_INTERFACES and IFACE in it.
	 */
	private final Preferences mPrefs;
	private JCheckBox mCheckBoxSendFromAllInterfaces;
	private JLabel mLblInterface;

	/**
	 * Combo-box item pairing a network interface with one of its IPv4 addresses, so the list can
	 * show both.
	 */
	class Interface {
		NetworkInterface mIface;
		InterfaceAddress mAddr;

		public Interface(NetworkInterface iface) {
			mIface = iface;

			// Only 4-byte (IPv4) addresses are kept, and a later one overwrites an earlier one, so
			// the last one listed wins; with none, mAddr stays null and toString shows only the
			// display name.
			for (InterfaceAddress addr : mIface.getInterfaceAddresses()) {
				if (addr.getAddress().getAddress().length == 4) {
					mAddr = addr;
				}
			}
		}

		@Override
		public String toString() {
			// substring(1) drops the first character, which is the '/' that InetAddress.toString()
			// puts before the literal address when no host name is held.
			return (mAddr != null ? "[" + mAddr.getAddress().toString().substring(1) + "]: " : "")
					+ mIface.getDisplayName();
		}
	}

	public WakeOnLAn() {
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		mPrefs = Preferences.userRoot().node(this.getClass().getName().toLowerCase());
		initComponents();
		// The item listener fires only on later changes, so this call sets the initial enabled
		// state of the combo and its label to match the restored checkbox.
		onSendFromAllInterfaceChanged();
		setVisible(true);
		pack();
	}

	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Columns 0, 2 and 5 are 4-pixel gutters and row 0 is a 4-pixel top margin; column 4 holds
		// the checkbox and shares spare width with column 6.
		gridBagLayout.columnWidths = new int[] { 4, 0, 4, 0, 200, 4, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 4, 0, 0, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		JLabel lblRemoteMac = new JLabel("Remote MAC:");
		GridBagConstraints gbc_lblRemoteMac = new GridBagConstraints();
		gbc_lblRemoteMac.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblRemoteMac.insets = new Insets(0, 0, 5, 5);
		gbc_lblRemoteMac.gridx = 1;
		gbc_lblRemoteMac.gridy = 1;
		getContentPane().add(lblRemoteMac, gbc_lblRemoteMac);

		mTxtRemoteMac = new JTextField(mPrefs.get("MAC_ADDR", "00:00:00:00:00:00"));
		GridBagConstraints gbc_mTxtRemoteMac = new GridBagConstraints();
		gbc_mTxtRemoteMac.insets = new Insets(0, 0, 5, 5);
		gbc_mTxtRemoteMac.fill = GridBagConstraints.HORIZONTAL;
		gbc_mTxtRemoteMac.gridx = 3;
		gbc_mTxtRemoteMac.gridy = 1;
		getContentPane().add(mTxtRemoteMac, gbc_mTxtRemoteMac);
		mTxtRemoteMac.setColumns(10);

		final JButton btnSend = new JButton("Send");
		btnSend.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				onBtnSendClick();
			}
		});

		mCheckBoxSendFromAllInterfaces = new JCheckBox("Send from all interfaces");
		// With no stored value the checkbox starts ticked, so sending from all interfaces is the
		// default.
		mCheckBoxSendFromAllInterfaces.setSelected(mPrefs.getBoolean("SEND_FROM_ALL_INTERFACES", true));
		mCheckBoxSendFromAllInterfaces.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				onSendFromAllInterfaceChanged();
			}
		});
		GridBagConstraints gbc_mCheckBoxSendFromAllInterfaces = new GridBagConstraints();
		gbc_mCheckBoxSendFromAllInterfaces.fill = GridBagConstraints.HORIZONTAL;
		gbc_mCheckBoxSendFromAllInterfaces.insets = new Insets(0, 0, 5, 5);
		gbc_mCheckBoxSendFromAllInterfaces.gridx = 4;
		gbc_mCheckBoxSendFromAllInterfaces.gridy = 1;
		getContentPane().add(mCheckBoxSendFromAllInterfaces, gbc_mCheckBoxSendFromAllInterfaces);

		mLblInterface = new JLabel("Interface:");
		GridBagConstraints gbc_mLblInterface = new GridBagConstraints();
		gbc_mLblInterface.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblInterface.insets = new Insets(0, 0, 5, 5);
		gbc_mLblInterface.gridx = 1;
		gbc_mLblInterface.gridy = 2;
		getContentPane().add(mLblInterface, gbc_mLblInterface);

		mComboInterfaces = new JComboBox();
		mComboInterfaces.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The interface is remembered by display name only, and the constructor matches on
				// that same name.
				mPrefs.put("IFACE", ((Interface) mComboInterfaces.getSelectedItem()).mIface.getDisplayName());
			}
		});
		try {
			String ifaceSelectedName = mPrefs.get("IFACE", "");
			Interface ifaceSelected = null;
			List<Interface> interfaces = new ArrayList<Interface>();
			for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// The list offers only interfaces that are up and neither virtual nor loopback.
				if (iface.isUp() == false || iface.isVirtual() || iface.isLoopback())
					continue;
				Interface tmp = new Interface(iface);
				interfaces.add(tmp);
				// Exact name match; if two interfaces share a display name, the later one is
				// selected.
				if (tmp.mIface.getDisplayName().compareTo(ifaceSelectedName) == 0) {
					ifaceSelected = tmp;
				}
			}
			// If no stored name matched, the model's default selection stays in place; an empty
			// list leaves nothing selected.
			mComboInterfaces.setModel(new DefaultComboBoxModel(interfaces.toArray()));
			if (ifaceSelected != null) {
				mComboInterfaces.setSelectedItem(ifaceSelected);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		GridBagConstraints gbc_mComboInterfaces = new GridBagConstraints();
		gbc_mComboInterfaces.gridwidth = 2;
		gbc_mComboInterfaces.insets = new Insets(0, 0, 5, 5);
		gbc_mComboInterfaces.fill = GridBagConstraints.HORIZONTAL;
		gbc_mComboInterfaces.gridx = 3;
		gbc_mComboInterfaces.gridy = 2;
		getContentPane().add(mComboInterfaces, gbc_mComboInterfaces);

		GridBagConstraints gbc_btnSend = new GridBagConstraints();
		gbc_btnSend.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnSend.gridwidth = 4;
		gbc_btnSend.insets = new Insets(0, 0, 5, 5);
		gbc_btnSend.gridx = 1;
		gbc_btnSend.gridy = 3;
		getContentPane().add(btnSend, gbc_btnSend);
	}

	private void onBtnSendClick() {
		try {

			final InetAddress broadcastAddress = InetAddress.getByName("255.255.255.255");

			// build the magic packet
			byte[] txBuff = new byte[102];
			int i = 0;
			// Add 6 bytes of 0xFF
			while (i < 6) {
				txBuff[i++] = (byte) 0xFF;
			}
			// Add 16 times the remote MAC
			String mac = mTxtRemoteMac.getText();
			/* Fill array with the MAC */
			try {
				// The text is stored before parsing, so even malformed input is saved. Parsing
				// needs at least six hex fields; extra fields are ignored, and a value above ff
				// keeps only its low 8 bits. For example, "ff" parses to 255 and casts to the byte
				// 0xFF. Fewer fields or non-hex text throws, and the method returns without
				// sending or logging anything.
				String[] macFields = mac.split(":");
				mPrefs.put("MAC_ADDR", mac);
				for (int k = 0; k < 16; k++) {
					for (int j = 0; j < 6; j++) {
						txBuff[i++] = (byte) Integer.parseInt(macFields[j], 16);
					}
				}
			} catch (Exception e) {
				return;
			}

			// A single packet object is reused, and its destination is reset before each send.
			final DatagramPacket txPacket = new DatagramPacket(txBuff, txBuff.length);
			txPacket.setPort(9);

			if (mCheckBoxSendFromAllInterfaces.isSelected()) {
				Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
				for (NetworkInterface iface : Collections.list(ifaces)) {

					// This filter differs from the combo's: it does not check isUp, and it also
					// skips point-to-point links.
					if (iface.isLoopback() || iface.isVirtual() || iface.isPointToPoint())
						continue;

					List<InterfaceAddress> ifAddress = iface.getInterfaceAddresses();

					if (ifAddress == null) {
						continue;
					}

					for (InterfaceAddress ifAddr : ifAddress) {

						if (ifAddr == null || ifAddr.getAddress().getAddress().length != 4) // IPv4 only: no broadcast on IPv6
							continue;

						InetAddress interfaceAddr = ifAddr.getAddress();

						InetAddress remoteAddr = ifAddr.getBroadcast();

						// An address with no broadcast of its own falls back to the limited
						// broadcast 255.255.255.255.
						if (remoteAddr == null) {
							remoteAddr = broadcastAddress;
						}

						System.out.println("Send boradcast to " + mac + " from interface" + interfaceAddr
								+ " with broadcast " + remoteAddr);

						// Port 0 takes an ephemeral port, and binding to the interface address
						// fixes the datagram's source address. The socket is closed in the finally
						// block even when send throws.
						final DatagramSocket socket = new DatagramSocket(0, interfaceAddr);

						txPacket.setAddress(remoteAddr);

						try {
							socket.send(txPacket);
						} finally {
							socket.close();
						}
					}
				}
			} else {

				// The interface picked in the combo box is used even though the combo itself only
				// lists interfaces that are up.
				for (InterfaceAddress ifAddr : ((Interface) mComboInterfaces.getSelectedItem()).mIface
						.getInterfaceAddresses()) {

					if (ifAddr == null || ifAddr.getAddress().getAddress().length != 4) // IPv4 only: no broadcast on IPv6
						continue;

					InetAddress interfaceAddr = ifAddr.getAddress();

					InetAddress remoteAddr = ifAddr.getBroadcast();

					if (remoteAddr == null) {
						remoteAddr = broadcastAddress;
					}

					System.out.println("Send boradcast to " + mac + " from interface" + interfaceAddr
							+ " with broadcast " + remoteAddr);

					final DatagramSocket socket = new DatagramSocket(0, interfaceAddr);

					txPacket.setAddress(remoteAddr);

					try {
						socket.send(txPacket);
					} finally {
						socket.close();
					}
				}
			}

		} catch (Exception e) {
			// Any failure here, such as a bind or send error, ends the whole loop, so the
			// remaining addresses are not tried.
			e.printStackTrace();
		}
	}

	private void onSendFromAllInterfaceChanged() {
		// The preference is written on every toggle and also during the constructor's initial
		// call.
		mPrefs.putBoolean("SEND_FROM_ALL_INTERFACES", mCheckBoxSendFromAllInterfaces.isSelected());
		if (mCheckBoxSendFromAllInterfaces.isSelected()) {
			mComboInterfaces.setEnabled(false);
			mLblInterface.setEnabled(false);
		} else {
			mComboInterfaces.setEnabled(true);
			mLblInterface.setEnabled(true);
		}
	}

	public static void main(String[] args) {
		// Runs before the frame is built, so any look and feel it installs applies to the
		// components as they are created.
		IxnorelLookAndFeel.setAsCurrent();
		new WakeOnLAn();
	}
}
