/*
 * Shows one Modbus field as an LED above a centred italic label, and turns the LED on or off from
 * the field's boolean value each time the field reports new data.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.view.PnlLed;
import com.ixnorel.lib.modbus.model.ModbusField;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PnlMbLed extends JPanel implements ModbusField.IModbusField{
	private static final long serialVersionUID = 5415065111732896939L;
	PnlLed mLed ;
	JLabel mLabel;
	ModbusField mModbusField;
	public PnlMbLed(String text, Color color, ModbusField field){
		mModbusField = field;
		// With a null field the panel is never registered, so onDataUpdated is not called on its
		// behalf.
		if(mModbusField != null){
			mModbusField.addListener(this);
		}
		// Two equal rows in one column: the LED on top and the label below.
		setLayout(new GridLayout(2, 1, 0, 0));
		
		mLed = new PnlLed(color);
		add(mLed);
		
		mLabel = new JLabel(text);
		mLabel.setFont(new Font("SansSerif", Font.ITALIC, 16));
		mLabel.setHorizontalAlignment(SwingConstants.CENTER);
		add(mLabel);
	}
	@Override
	public void onDataUpdated(ModbusField field) {
		if(field.getUserValueAsBool()){
			mLed.setOn();
		}else{
			mLed.setOff();
		}
	}
}
