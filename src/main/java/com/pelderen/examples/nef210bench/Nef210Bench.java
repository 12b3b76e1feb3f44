package com.pelderen.examples.nef210bench;

import com.pelderen.examples.nef210bench.ctrl.Ctrl;
import com.pelderen.examples.nef210bench.view.View;
import com.ixnorel.lib.common.IxnorelLookAndFeel;

import java.awt.Toolkit;

import javax.swing.JFrame;

/*
 * Production bench of the NEF210: programs it through ST-Link, the serial bootloader and the FTDI
 * bootloader, writes its serial number over Modbus and saves the report.
 */
public class Nef210Bench {

	public Nef210Bench() {
		
		JFrame frame = new JFrame();
		frame.getContentPane().add(new View(new Ctrl(), frame));
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("NEF210 production bench example");
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource( "/com/pelderen/resources/images/logo32.png" ) ) );
		frame.setVisible(true);
	}
	
	public static void main(String[] args) {
		
		IxnorelLookAndFeel.setAsCurrent();
		new Nef210Bench();
	}

}
