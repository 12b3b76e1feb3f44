package com.ixnorel.nef210.tool;

import com.ixnorel.lib.common.IxnorelLookAndFeel;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.nef210.tool.view.ViewNef210Tool;

import javax.swing.JFrame;

public class Nef210Tool {

	public Nef210Tool() { 
		JFrame frame = new JFrame();
		frame.add(new ViewNef210Tool(new ModbusCtrl(new SerialPortJssc())));
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("NEF210 Tool");
		frame.setVisible(true); 
	}
	
	public static void main(final String[] args) {
		 
		IxnorelLookAndFeel.setAsCurrent();
		
		new Nef210Tool();
	}
}
