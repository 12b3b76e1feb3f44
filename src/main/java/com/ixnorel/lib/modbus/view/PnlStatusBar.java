/*
 * Status strip for a Modbus controller. It registers itself with the controller, shows the port as
 * Connected on a green swatch or Disconnected on a red one, and counts received and sent packets.
 * An optional listener backs a checkbox for updates at startup. A port close or a failed open
 * zeroes both counters, but the RX and TX labels keep their old text until the next packet
 * arrives.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Updated depending on port settings and communication status.
 */
public class PnlStatusBar extends JPanel implements ModbusCtrl.IModbusCtrl {
	private static final long serialVersionUID = 4261788050585509663L;
	private JLabel mLblPortStatus;
	private JLabel mLblTxActivity;
	private final ModbusCtrl mCtrl;
	private JLabel mLblRxActivity;
	/**
	 * These are counts since the last disconnect; setPortConnectionState(false) zeroes them.
	 */
	private long mRxCount = 0;
	private long mTxCount = 0;
	private JLabel mLblColor;
	public interface Listener{
		public abstract boolean isAutomaticUpdate();
		public abstract void setAutomaticUpdate(boolean b);
	}
	private Listener mListener;
	/**
	 * The ctrl argument is used at once and must not be null. The listener may be null.
	 */
	public PnlStatusBar(ModbusCtrl ctrl, Listener listener) {
		mCtrl = ctrl;
		mCtrl.addListener(this);
		mListener = listener;
		initComponents();
	}

	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// The columns hold, in order: the checkbox, a spacer with weight 1.0 that pushes the rest
		// to the right, RX, TX, the port status and the colour swatch. The last column is
		// GridBag's MIN_VALUE filler.
		gridBagLayout.columnWidths = new int[] { 0, 16, 80, 80, 80, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 16, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);
		
		final JCheckBox checkBoxAutomaticUpdate = new JCheckBox("Check for updates at startup");
		// Without a listener nothing can read or store the setting, so the box is still added but
		// hidden.
		if(mListener == null){
			checkBoxAutomaticUpdate.setVisible(false);
		}else{
			// The box is selected before the ItemListener is attached, so this initial state is
			// not sent back through setAutomaticUpdate.
			checkBoxAutomaticUpdate.setSelected(mListener.isAutomaticUpdate());
			checkBoxAutomaticUpdate.addItemListener(new ItemListener(){
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					mListener.setAutomaticUpdate(checkBoxAutomaticUpdate.isSelected());
				}
			});
		}
		
		GridBagConstraints gbc_checkBoxAutomaticUpdate = new GridBagConstraints();
		gbc_checkBoxAutomaticUpdate.insets = new Insets(0, 0, 0, 5);
		gbc_checkBoxAutomaticUpdate.gridx = 0;
		gbc_checkBoxAutomaticUpdate.gridy = 0;
		add(checkBoxAutomaticUpdate, gbc_checkBoxAutomaticUpdate);
		
		
		mLblRxActivity = new JLabel("");
		mLblRxActivity.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gbc_LblRxActivity = new GridBagConstraints();
		gbc_LblRxActivity.insets = new Insets(0, 0, 0, 8);
		gbc_LblRxActivity.fill = GridBagConstraints.BOTH;
		gbc_LblRxActivity.gridx = 2;
		gbc_LblRxActivity.gridy = 0;
		add(mLblRxActivity, gbc_LblRxActivity);

		mLblTxActivity = new JLabel("");		
		mLblTxActivity.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gbc_LblTxActivity = new GridBagConstraints();
		gbc_LblTxActivity.insets = new Insets(0, 0, 0, 8);
		gbc_LblTxActivity.fill = GridBagConstraints.BOTH;
		gbc_LblTxActivity.gridx = 3;
		gbc_LblTxActivity.gridy = 0;
		add(mLblTxActivity, gbc_LblTxActivity);

		mLblPortStatus = new JLabel("Disconnected");
		GridBagConstraints gbc_LblPortStatus = new GridBagConstraints();
		gbc_LblPortStatus.anchor = GridBagConstraints.EAST;
		gbc_LblPortStatus.fill = GridBagConstraints.VERTICAL;
		gbc_LblPortStatus.insets = new Insets(0, 0, 0, 5);
		gbc_LblPortStatus.gridx = 4;
		gbc_LblPortStatus.gridy = 0;
		add(mLblPortStatus, gbc_LblPortStatus);

		// The four spaces give the opaque label a width, so its background shows as a colour
		// swatch. It is red until a port opens.
		mLblColor = new JLabel("    ");
		
		mLblColor.setOpaque(true);
		mLblColor.setBackground(Color.RED);
		GridBagConstraints gbc_LblColor = new GridBagConstraints();
		gbc_LblColor.gridx = 5;
		gbc_LblColor.gridy = 0;
		add(mLblColor, gbc_LblColor);
	}
	
	/**
	 * A failed open (onPortOpen(false)) takes the same path as a close.
	 */
	private void setPortConnectionState(boolean state) {
		if (state) {
			mLblColor.setBackground(Color.GREEN);
			mLblPortStatus.setText("Connected");
		} else {
			mRxCount = 0;
			mTxCount = 0;
			mLblColor.setBackground(Color.RED);
			mLblPortStatus.setText("Disconnected");
		}
	}

	@Override
	public void onPortOpen(boolean result) {
		setPortConnectionState(result);
	}

	@Override
	public void onPortClose() {
		setPortConnectionState(false);
	}

	@Override
	public synchronized void onRxPkt() {
		mRxCount++;
		mLblTxActivity.setText("TX:"+mTxCount);
		mLblRxActivity.setText("RX:"+mRxCount);
	}
	@Override
	public synchronized void onTxPkt() {
		mTxCount++;
		mLblTxActivity.setText("TX:"+mTxCount);
		mLblRxActivity.setText("RX:"+mRxCount);
	}
}
