/*
 * Stacks a PnlLed above a centred italic label and passes the colour, on, off and blink calls on
 * to that LED.
 */
package com.ixnorel.lib.common.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PnlLedWithLabel extends JPanel {
	
	private static final long serialVersionUID = 5415065111732896939L;
	
	PnlLed mLed;
	JLabel mLabel;

	public PnlLedWithLabel(String label, Color color) {
		// GridLayout makes both rows the same height, so the LED gets half of the panel.
		setLayout(new GridLayout(2, 1, 0, 0));
		
		mLed = new PnlLed(color);
		add(mLed);
		
		mLabel = new JLabel(label);
		mLabel.setFont(new Font("SansSerif", Font.ITALIC, 16));
		mLabel.setHorizontalAlignment(SwingConstants.CENTER);
		add(mLabel);
	}
	
	public void setColor(Color color) {
		mLed.setColor(color);
	}
	
	public void setOn() {
		mLed.setOn();
	}
	
	public void setOff() {
		mLed.setOff();
	}
	
	public void setBlink() {
		mLed.setBlink();
	}

}
