/*
 * Swing panel that lets the user connect to the board and toggle its four LEDs through Ctrl. The
 * button's label decides what a click does: it either saves the typed address in Pref and passes
 * it to connect, or disconnects. The button stays disabled until a Ctrl callback re-enables it.
 * Any checkbox click sends all four states with setLeds, and Ctrl's callbacks flip the button
 * label, enable the checkboxes only while connected and copy received LED states into them.
 */
package com.pelderen.examples.stm32f4discovery.view;

import com.pelderen.examples.stm32f4discovery.ctrl.Ctrl;
import com.pelderen.tools.logger.model.Pref;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class View extends JPanel implements Ctrl.ICtrl {

	private static final long serialVersionUID = -8293768492659106963L;
	
	Ctrl mCtrl;
	private final String BTN_STRING_CONNECT = "Connect";
	private final String BTN_STRING_DISCONNECT = "Disconnect";
	private JTextField mTxtEthAddress;
	private JButton mBtnConnect;
	private JCheckBox mCheckBoxLed1;
	private JCheckBox mCheckBoxLed2;
	private JCheckBox mCheckBoxLed3;
	private JCheckBox mCheckBoxLed4;
	
	/**
	 * Create the panel.
	 */
	public View(Ctrl ctrl) {
		
		mCtrl = ctrl;
		// Registers this panel for connection, disconnection and LED-status events from Ctrl.
		mCtrl.addListener(this);
		
		initComponents();
		
		setPreferredSize(new Dimension(600, 400));
	}
	
	/**
	 * Initialize the contents of the panel.
	 */
	private void initComponents() {
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 1 is at least 128 pixels wide for the address, column 2 takes all spare width,
		// and row 1, holding the LED panel, takes all spare height.
		gridBagLayout.columnWidths = new int[]{0, 128, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		mBtnConnect = new JButton(BTN_STRING_CONNECT);
		mBtnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// Stays disabled until onConnection or onDisconection re-enables it, so a second
				// click cannot start another connect while the first is pending.
				mBtnConnect.setEnabled(false);
				
				// The label, set by the callbacks, is the only connection state the panel keeps.
				if(mBtnConnect.getText().compareTo(BTN_STRING_CONNECT) == 0) {
					
					Pref.setDeviceAddr(mTxtEthAddress.getText());
					mCtrl.connect(mTxtEthAddress.getText());
				}
				else if(mBtnConnect.getText().compareTo(BTN_STRING_DISCONNECT) == 0) {
					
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
		
		mTxtEthAddress = new JTextField(Pref.getDeviceAddr());
		mTxtEthAddress.setColumns(10);
		GridBagConstraints gbc_mTxtEthAddress = new GridBagConstraints();
		gbc_mTxtEthAddress.insets = new Insets(0, 0, 5, 5);
		gbc_mTxtEthAddress.fill = GridBagConstraints.HORIZONTAL;
		gbc_mTxtEthAddress.gridx = 1;
		gbc_mTxtEthAddress.gridy = 0;
		add(mTxtEthAddress, gbc_mTxtEthAddress);
		
		JPanel panel = new JPanel();
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		GridBagConstraints gbc_panel = new GridBagConstraints();
		// Spans all three columns and fills its cell, so it grows with the panel.
		gbc_panel.gridwidth = 3;
		gbc_panel.insets = new Insets(0, 0, 5, 0);
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 1;
		add(panel, gbc_panel);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[]{0, 0};
		gbl_panel.rowHeights = new int[]{0, 0, 0, 0, 0};
		gbl_panel.columnWeights = new double[]{0.0, Double.MIN_VALUE};
		gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		panel.setLayout(gbl_panel);
		
		mCheckBoxLed1 = new JCheckBox("LED1");
		GridBagConstraints gbc_Led1 = new GridBagConstraints();
		gbc_Led1.insets = new Insets(0, 0, 5, 0);
		gbc_Led1.gridx = 0;
		gbc_Led1.gridy = 0;
		panel.add(mCheckBoxLed1, gbc_Led1);
		
		mCheckBoxLed2 = new JCheckBox("LED2");
		GridBagConstraints gbc_Led2 = new GridBagConstraints();
		gbc_Led2.insets = new Insets(0, 0, 5, 0);
		gbc_Led2.gridx = 0;
		gbc_Led2.gridy = 1;
		panel.add(mCheckBoxLed2, gbc_Led2);
		
		mCheckBoxLed3 = new JCheckBox("LED3");
		GridBagConstraints gbc_Led3 = new GridBagConstraints();
		gbc_Led3.insets = new Insets(0, 0, 5, 0);
		gbc_Led3.gridx = 0;
		gbc_Led3.gridy = 2;
		panel.add(mCheckBoxLed3, gbc_Led3);
		
		mCheckBoxLed4 = new JCheckBox("LED4");
		GridBagConstraints gbc_Led4 = new GridBagConstraints();
		gbc_Led4.gridx = 0;
		gbc_Led4.gridy = 3;
		panel.add(mCheckBoxLed4, gbc_Led4);
		
		// LEDs start disabled and are enabled only after a successful connection.
		enableDisableComponents(false);
		
		// One listener serves all four boxes; ActionEvents come from user clicks, not from
		// setSelected, so updates made in onLedStatusReceived do not send SET_LEDS back.
		ActionListener ledStateChanged = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				onLedStateChanged();
			}
		};
		
		mCheckBoxLed1.addActionListener(ledStateChanged);
		mCheckBoxLed2.addActionListener(ledStateChanged);
		mCheckBoxLed3.addActionListener(ledStateChanged);
		mCheckBoxLed4.addActionListener(ledStateChanged);
	}
	
	private void onLedStateChanged() {
		
		// Sends the complete state of all four boxes, not just the one clicked, so the board gets
		// a full snapshot each time.
		boolean[] leds = new boolean[4];
		leds[0] = mCheckBoxLed1.isSelected();
		leds[1] = mCheckBoxLed2.isSelected();
		leds[2] = mCheckBoxLed3.isSelected();
		leds[3] = mCheckBoxLed4.isSelected();
		
		try {
			mCtrl.setLeds(leds);
			
		} catch (IOException e) {
			// A failed write is only printed, and the box keeps its new state.
			e.printStackTrace();
		}
	}
	
	private void enableDisableComponents(boolean state) {
		
		mCheckBoxLed1.setEnabled(state);
		mCheckBoxLed2.setEnabled(state);
		mCheckBoxLed3.setEnabled(state);
		mCheckBoxLed4.setEnabled(state);	
	}
	
	//ICtrl impl
	@Override
	public void onConnection(boolean result) {
		
		// Runs on Ctrl's Comm thread. The button is re-enabled after either outcome; success flips
		// it to Disconnect and unlocks the LEDs, while failure leaves it at Connect.
		mBtnConnect.setEnabled(true);
		
		if(result) {

			mBtnConnect.setText(BTN_STRING_DISCONNECT);
			enableDisableComponents(true);
		}
		else {
			
			mBtnConnect.setText(BTN_STRING_CONNECT);
			enableDisableComponents(false);
		}
	}

	/**
	 * Receives the four-element array Ctrl builds from a GET_LEDS reply, where index 0 is LED1.
	 */
	@Override
	public void onLedStatusReceived(boolean[] leds) {
		
		System.out.println("onLedStatusReceived, " + leds[0] + " " + leds[1] + " " + leds[2] + " " + leds[3]);
		mCheckBoxLed1.setSelected(leds[0]);
		mCheckBoxLed2.setSelected(leds[1]);
		mCheckBoxLed3.setSelected(leds[2]);
		mCheckBoxLed4.setSelected(leds[3]);
	}
	
	/**
	 * Called whenever Ctrl's read loop stops with an IOException, and resets the panel to its
	 * unconnected state.
	 */
	@Override
	public void onDisconection() {
		
		mBtnConnect.setEnabled(true);
		mBtnConnect.setText(BTN_STRING_CONNECT);
		enableDisableComponents(false);
	}
}
