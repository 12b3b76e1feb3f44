/*
 * Swing panel that shows one channel's measurements and fault states from Modbus fields, and sends
 * two commands back through the controller. The constructor stores the controller and the rearm
 * and enable fields, then builds the whole grid once. The caller pushes fresh values through
 * refreshAllFields, which sets the labels, the LEDs and the on/off button's text and colour. Both
 * buttons start disabled and become usable only after setConnectionState(true). The on/off button
 * decides what to write from the text the last refresh gave it, so refreshes and clicks share that
 * text as state.
 */
package com.ixnorel.nef210.tool.view;

import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.view.PnlLed;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class PnlStatusChannel extends JPanel {

	private static final long serialVersionUID = 4312315355897419203L;
	/**
	 * Controller used only by the two button listeners to send writes; the panel never reads from
	 * it.
	 */
	private final ModbusCtrl mCtrl; 
	private JLabel mLblI;
	private JLabel mLblU;
	private JLabel mLblOutput;
	private PnlLed mPnlLedStateInhibit;
	private PnlLed mPnlLedStateTrip;
	private PnlLed mPnlLedStateFail;
	private PnlLed mPnlLedStateOverload;
	private PnlLed mPnlLedStateUvlo;
	private PnlLed mPnlLedStateOverT;
	private PnlLed mPnlLed2A;
	private PnlLed mPnlLed4A;
	private PnlLed mPnlLed6A;
	private PnlLed mPnlLed10A;

	ModbusField mMbFieldRearm;
	ModbusField mMbFieldEnable;

	private JButton mBtnRearm;
	private JToggleButton mToggleBtnOnOff;
	

	/**
	 * Create the panel.
	 */
	public PnlStatusChannel(ModbusCtrl ctrl, ModbusField fieldRearm, ModbusField fieldEnable) {
		mCtrl=ctrl;
		mMbFieldRearm=fieldRearm;
		mMbFieldEnable=fieldEnable;
		initComponents();
	}
	private void initComponents(){
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Fifteen columns, 0 to 14. Column 0 is a thin left margin, 1 to 4 hold the rating LEDs
		// and labels, 7 to 8 voltage and current, 11 to 12 output and rearm, and 14 the on/off
		// button.
		gridBagLayout.columnWidths = new int[]{4, 32, 32, 32, 32, 16, 0, 0, 64, 0, 0, 0, 32, 0, 64};
		gridBagLayout.rowHeights = new int[]{32, 32, 64, 0};
		// Only columns 6 and 10 have weight, so any extra width goes into these two empty gaps and
		// spreads the three groups apart while the groups keep their widths.
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0};
		// Row 3 is empty and takes all extra height, which keeps rows 0 to 2 packed at the top.
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0};
		setLayout(gridBagLayout);
		
		mPnlLed2A = new PnlLed(Color.GREEN);
		GridBagConstraints gbc_PnlLed2A = new GridBagConstraints();
		gbc_PnlLed2A.insets = new Insets(0, 0, 5, 5);
		gbc_PnlLed2A.fill = GridBagConstraints.VERTICAL;
		gbc_PnlLed2A.gridx = 1;
		gbc_PnlLed2A.gridy = 0;
		add(mPnlLed2A, gbc_PnlLed2A);
		
		mPnlLed4A = new PnlLed(Color.GREEN);
		GridBagConstraints gbc_PnlLed4A = new GridBagConstraints();
		gbc_PnlLed4A.insets = new Insets(0, 0, 5, 5);
		gbc_PnlLed4A.fill = GridBagConstraints.VERTICAL;
		gbc_PnlLed4A.gridx = 2;
		gbc_PnlLed4A.gridy = 0;
		add(mPnlLed4A, gbc_PnlLed4A);
		
		mPnlLed6A = new PnlLed(Color.GREEN);
		GridBagConstraints gbc_PnlLed6A = new GridBagConstraints();
		gbc_PnlLed6A.insets = new Insets(0, 0, 5, 5);
		gbc_PnlLed6A.fill = GridBagConstraints.VERTICAL;
		gbc_PnlLed6A.gridx = 3;
		gbc_PnlLed6A.gridy = 0;
		add(mPnlLed6A, gbc_PnlLed6A);
		
		mPnlLed10A = new PnlLed(Color.GREEN);
		GridBagConstraints gbc_PnlLed10A = new GridBagConstraints();
		gbc_PnlLed10A.insets = new Insets(0, 0, 5, 5);
		gbc_PnlLed10A.fill = GridBagConstraints.VERTICAL;
		gbc_PnlLed10A.gridx = 4;
		gbc_PnlLed10A.gridy = 0;
		add(mPnlLed10A, gbc_PnlLed10A);
		
		JLabel lblU = new JLabel("Voltage:");
		lblU.setFont(new Font("SansSerif", Font.ITALIC, 16));
		GridBagConstraints gbc_lblU = new GridBagConstraints();
		gbc_lblU.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblU.insets = new Insets(0, 0, 5, 5);
		gbc_lblU.gridx = 7;
		gbc_lblU.gridy = 0;
		add(lblU, gbc_lblU);
		
		mLblU = new JLabel("...");
		mLblU.setFont(new Font("SansSerif", Font.BOLD, 16));
		GridBagConstraints gbc_LblU = new GridBagConstraints();
		gbc_LblU.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblU.insets = new Insets(0, 0, 5, 5);
		gbc_LblU.gridx = 8;
		gbc_LblU.gridy = 0;
		add(mLblU, gbc_LblU);
		
		JLabel lblOutput = new JLabel("Output:");
		lblOutput.setFont(new Font("SansSerif", Font.ITALIC, 16));
		GridBagConstraints gbc_lblOutput = new GridBagConstraints();
		gbc_lblOutput.insets = new Insets(0, 0, 5, 5);
		gbc_lblOutput.gridx = 11;
		gbc_lblOutput.gridy = 0;
		add(lblOutput, gbc_lblOutput);
		
		mLblOutput = new JLabel("...");
		mLblOutput.setFont(new Font("SansSerif", Font.BOLD, 16));
		GridBagConstraints gbc_LblOutput = new GridBagConstraints();
		gbc_LblOutput.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblOutput.insets = new Insets(0, 0, 5, 5);
		gbc_LblOutput.gridx = 12;
		gbc_LblOutput.gridy = 0;
		add(mLblOutput, gbc_LblOutput);
		
		mBtnRearm = new JButton("Rearm");
		// Disabled until setConnectionState(true) is called, so no rearm write is sent before
		// that.
		mBtnRearm.setEnabled(false);
		mBtnRearm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Writes 1.0 to the rearm field on every click. Any exception is only printed
					// to the error stream; the panel shows nothing and keeps its state.
					mCtrl.writeField(mMbFieldRearm, 1.0);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		
		// Starts as "OFF" on red, matching what refreshAllFields shows for a state of 0, so the
		// first click before any refresh writes 1.
		mToggleBtnOnOff = new JToggleButton("OFF");
		mToggleBtnOnOff.setEnabled(false);
		mToggleBtnOnOff.setBackground(Color.RED);
		mToggleBtnOnOff.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					// The text is set only by refreshAllFields, and clicking flips the selection
					// but not the text. So the value written is chosen by the last refreshed
					// state: "OFF" writes 1, anything else writes 0, into the register at the
					// enable field's address. Example: state 0, text "OFF", click writes 1. Until
					// a refresh reports a nonzero state, a second click writes 1 again.
					if(mToggleBtnOnOff.getText().compareToIgnoreCase("OFF") == 0) mCtrl.writeHoldingRegisters(mMbFieldEnable.getAddress(),1,new int[]{1});
					else mCtrl.writeHoldingRegisters(mMbFieldEnable.getAddress(),1,new int[]{0});
				} catch (IOException | SerialPortException e1) { e1.printStackTrace(); } 
			}
		});
		GridBagConstraints gbc_ToggleBtnOnOff = new GridBagConstraints();
		gbc_ToggleBtnOnOff.fill = GridBagConstraints.BOTH;
		// Spans rows 0 and 1 so the button sits beside both measurement rows. Its right inset is 0
		// because it is in the last column.
		gbc_ToggleBtnOnOff.gridheight = 2;
		gbc_ToggleBtnOnOff.insets = new Insets(0, 0, 5, 0);
		gbc_ToggleBtnOnOff.gridx = 14;
		gbc_ToggleBtnOnOff.gridy = 0;
		add(mToggleBtnOnOff, gbc_ToggleBtnOnOff);
		
		GridBagConstraints gbc_BtnRearm = new GridBagConstraints();
		gbc_BtnRearm.fill = GridBagConstraints.BOTH;
		// Spans columns 11 and 12, under the Output label and its value.
		gbc_BtnRearm.gridwidth = 2;
		gbc_BtnRearm.insets = new Insets(0, 0, 5, 5);
		gbc_BtnRearm.gridx = 11;
		gbc_BtnRearm.gridy = 1;
		add(mBtnRearm, gbc_BtnRearm);
		
		JLabel lbl2A = new JLabel("2A");
		lbl2A.setFont(new Font("SansSerif", Font.ITALIC, 16));
		GridBagConstraints gbc_lbl2A = new GridBagConstraints();
		gbc_lbl2A.fill = GridBagConstraints.VERTICAL;
		gbc_lbl2A.insets = new Insets(0, 0, 5, 5);
		gbc_lbl2A.gridx = 1;
		gbc_lbl2A.gridy = 1;
		add(lbl2A, gbc_lbl2A);
		
		JLabel lbl4A = new JLabel("4A");
		lbl4A.setFont(new Font("SansSerif", Font.ITALIC, 16));
		GridBagConstraints gbc_lbl4A = new GridBagConstraints();
		gbc_lbl4A.fill = GridBagConstraints.VERTICAL;
		gbc_lbl4A.insets = new Insets(0, 0, 5, 5);
		gbc_lbl4A.gridx = 2;
		gbc_lbl4A.gridy = 1;
		add(lbl4A, gbc_lbl4A);
		
		JLabel lbl6A = new JLabel("6A");
		lbl6A.setFont(new Font("SansSerif", Font.ITALIC, 16));
		GridBagConstraints gbc_lbl6A = new GridBagConstraints();
		gbc_lbl6A.fill = GridBagConstraints.VERTICAL;
		gbc_lbl6A.insets = new Insets(0, 0, 5, 5);
		gbc_lbl6A.gridx = 3;
		gbc_lbl6A.gridy = 1;
		add(lbl6A, gbc_lbl6A);
		
		JLabel lbl10A = new JLabel("10A");
		lbl10A.setFont(new Font("SansSerif", Font.ITALIC, 16));
		GridBagConstraints gbc_lbl10A = new GridBagConstraints();
		gbc_lbl10A.fill = GridBagConstraints.VERTICAL;
		gbc_lbl10A.insets = new Insets(0, 0, 5, 5);
		gbc_lbl10A.gridx = 4;
		gbc_lbl10A.gridy = 1;
		add(lbl10A, gbc_lbl10A);
		
		JLabel lblI = new JLabel("Current:");
		lblI.setFont(new Font("SansSerif", Font.ITALIC, 16));
		GridBagConstraints gbc_lblI = new GridBagConstraints();
		gbc_lblI.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblI.insets = new Insets(0, 0, 5, 5);
		gbc_lblI.gridx = 7;
		gbc_lblI.gridy = 1;
		add(lblI, gbc_lblI);
		
		mLblI = new JLabel("...");
		mLblI.setFont(new Font("SansSerif", Font.BOLD, 16));
		GridBagConstraints gbc_mLblI = new GridBagConstraints();
		gbc_mLblI.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblI.insets = new Insets(0, 0, 5, 5);
		gbc_mLblI.gridx = 8;
		gbc_mLblI.gridy = 1;
		add(mLblI, gbc_mLblI);
		
		JPanel pnlState = new JPanel();
		pnlState.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "State", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlState = new GridBagConstraints();
		// Spans all fifteen columns so the state box takes the full width of row 2.
		gbc_pnlState.gridwidth = 15;
		gbc_pnlState.insets = new Insets(0, 0, 5, 0);
		gbc_pnlState.fill = GridBagConstraints.BOTH;
		gbc_pnlState.gridx = 0;
		gbc_pnlState.gridy = 2;
		add(pnlState, gbc_pnlState);
		// Zero rows and three columns, so rows are added as needed and components fill left to
		// right. The add order below, three LEDs then their three labels, twice, puts each label
		// directly under its LED. Reordering the adds would mismatch them.
		pnlState.setLayout(new GridLayout(0, 3, 0, 0));
		
		mPnlLedStateInhibit = new PnlLed(Color.ORANGE);
		pnlState.add(mPnlLedStateInhibit);
		
		mPnlLedStateTrip = new PnlLed(Color.RED);
		pnlState.add(mPnlLedStateTrip);
		
		mPnlLedStateFail = new PnlLed(Color.RED);
		pnlState.add(mPnlLedStateFail);
		
		JLabel lblStateInhibit = new JLabel("Inhibit");
		lblStateInhibit.setFont(new Font("SansSerif", Font.ITALIC, 16));
		lblStateInhibit.setHorizontalAlignment(SwingConstants.CENTER);
		pnlState.add(lblStateInhibit);
		
		JLabel lblStateTrip = new JLabel("Trip");
		lblStateTrip.setFont(new Font("SansSerif", Font.ITALIC, 16));
		lblStateTrip.setHorizontalAlignment(SwingConstants.CENTER);
		pnlState.add(lblStateTrip);
		
		JLabel lblStateFail = new JLabel("Failure");
		lblStateFail.setFont(new Font("SansSerif", Font.ITALIC, 16));
		lblStateFail.setHorizontalAlignment(SwingConstants.CENTER);
		pnlState.add(lblStateFail);
		
		mPnlLedStateOverload = new PnlLed(Color.RED);
		pnlState.add(mPnlLedStateOverload);
		
		mPnlLedStateUvlo = new PnlLed(Color.RED);
		pnlState.add(mPnlLedStateUvlo);
		
		mPnlLedStateOverT = new PnlLed(Color.RED);
		pnlState.add(mPnlLedStateOverT);
		
		JLabel lblStateOverload = new JLabel("Overload");
		lblStateOverload.setFont(new Font("SansSerif", Font.ITALIC, 16));
		lblStateOverload.setHorizontalAlignment(SwingConstants.CENTER);
		pnlState.add(lblStateOverload);
		
		JLabel lblStateUvlo = new JLabel("Undervoltage");
		lblStateUvlo.setFont(new Font("SansSerif", Font.ITALIC, 16));
		lblStateUvlo.setHorizontalAlignment(SwingConstants.CENTER);
		pnlState.add(lblStateUvlo);
		
		JLabel lblStateOverT = new JLabel("Overtemperature");
		lblStateOverT.setFont(new Font("SansSerif", Font.ITALIC, 16));
		lblStateOverT.setHorizontalAlignment(SwingConstants.CENTER);
		pnlState.add(lblStateOverT);
		
	}

	/**
	 * Must be handed the current values on each poll, since the panel keeps no fields of its own
	 * apart from rearm and enable. Every LED, label and the button text is rewritten on each call,
	 * so the display reflects only the latest values.
	 */
	public void refreshAllFields(ModbusField fieldRatingI,
			ModbusField fieldRatingSpeed,
			ModbusField fieldState,
			ModbusField fielOutU,
			ModbusField fielOutI,
			ModbusField fielOutIReachThr,
			ModbusField fielFuseTrip,
			ModbusField fielFuseActive,
			ModbusField fielFuseFail,
			ModbusField fielInhibit,
			ModbusField fielOverload,
			ModbusField fielUndervoltage,
			ModbusField fielOvertemp){

		// Labels show the fields' user strings as given; the panel adds no unit or formatting.
		mLblU.setText(fielOutU.getUserValueAsString());
		mLblI.setText(fielOutI.getUserValueAsString());
		// Output shows "OFF" only when the active value is exactly 0; any other integer shows
		// "ON".
		mLblOutput.setText(fielFuseActive.getUserValueAsInteger()==0?"OFF":"ON");
		
		//Update UI with channel status informations.
		//State LEDs
		if(fielInhibit.getUserValueAsBool()) 	mPnlLedStateInhibit.setOn();
		else 									mPnlLedStateInhibit.setOff();
		// Each state LED simply follows its boolean field, on when true and off when false,
		// independent of the others.
		if(fielFuseTrip.getUserValueAsBool())	mPnlLedStateTrip.setOn();
		else 									mPnlLedStateTrip.setOff();
		if(fielFuseFail.getUserValueAsBool())	mPnlLedStateFail.setOn();
		else 									mPnlLedStateFail.setOff();
		if(fielOverload.getUserValueAsBool()) 	mPnlLedStateOverload.setOn();
		else 									mPnlLedStateOverload.setOff();
		if(fielUndervoltage.getUserValueAsBool())mPnlLedStateUvlo.setOn();
		else 									mPnlLedStateUvlo.setOff();
		if(fielOvertemp.getUserValueAsBool()) 	mPnlLedStateOverT.setOn();
		else 									mPnlLedStateOverT.setOff();
		// Besides the look, the text set here is what the toggle listener reads to decide its next
		// write.
		if(fieldState.getUserValueAsInteger() == 0) {
			mToggleBtnOnOff.setText("OFF");
			mToggleBtnOnOff.setBackground(Color.RED);
		}
		else{
			mToggleBtnOnOff.setText("ON");
			mToggleBtnOnOff.setBackground(Color.GREEN);
		}
		// Rating LEDs
		if(fielFuseTrip.getUserValueAsBool() || fielFuseFail.getUserValueAsBool()){
			//Blink rating LEDs in case of trip or failure
			mPnlLed2A.setBlink();
			mPnlLed4A.setBlink();
			mPnlLed6A.setBlink();
			mPnlLed10A.setBlink();
		}else{
			//when channel is off or in inhibit state current LEDs are off.
			if((fieldState.getUserValueAsInteger() != 0) && (fielInhibit.getUserValueAsBool() == false)){
				// Ratings 1 to 4 select the 2A, 4A, 6A and 10A LED. The chosen LED blinks fast
				// when the threshold field is true, else stays on, and the other three go off.
				// Example: rating 3 with the threshold reached gives 6A blinking fast and 2A, 4A,
				// 10A off. Any other rating matches no case, so the four LEDs keep whatever mode
				// the previous call left.
				switch(fieldRatingI.getUserValueAsInteger()){
				case 1:
					if(fielOutIReachThr.getUserValueAsBool())	mPnlLed2A.setBlinkFast();
					else										mPnlLed2A.setOn();
					mPnlLed4A.setOff();
					mPnlLed6A.setOff();
					mPnlLed10A.setOff();
					break;
				case 2:
					mPnlLed2A.setOff();
					if(fielOutIReachThr.getUserValueAsBool())	mPnlLed4A.setBlinkFast();
					else										mPnlLed4A.setOn();
					mPnlLed6A.setOff();
					mPnlLed10A.setOff();
					break;
				case 3:
					mPnlLed2A.setOff();
					mPnlLed4A.setOff();
					if(fielOutIReachThr.getUserValueAsBool())	mPnlLed6A.setBlinkFast();
					else										mPnlLed6A.setOn();
					mPnlLed10A.setOff();
					break;
				case 4:
					mPnlLed2A.setOff();
					mPnlLed4A.setOff();
					mPnlLed6A.setOff();
					if(fielOutIReachThr.getUserValueAsBool() )	mPnlLed10A.setBlinkFast();
					else										mPnlLed10A.setOn();
					break;
				}
			}
			else{
				mPnlLed2A.setOff();
				mPnlLed4A.setOff();
				mPnlLed6A.setOff();
				mPnlLed10A.setOff();
			}
		}
	}

	/**
	 * Enables or disables both command buttons together. The toggle's text and colour stay as the
	 * last refresh left them.
	 */
	void setConnectionState(boolean state) {
		mBtnRearm.setEnabled(state);
		mToggleBtnOnOff.setEnabled(state);
	}
}
