/*
 * Builds and shows the logger window: a frame holding a view tied to a new controller, offering
 * USB and Ethernet connections.
 */
package com.pelderen.tools.logger;

import com.ixnorel.lib.common.IxnorelLookAndFeel;
import com.pelderen.tools.logger.ctrl.CtrlLogger;
import com.pelderen.tools.logger.view.ViewLogger;

import javax.swing.JFrame;

public class Logger {

	public Logger() { 
		JFrame frame = new JFrame();
		frame.add((new ViewLogger(new CtrlLogger(), ViewLogger.CONNECTIONS.USB_AND_ETHERNET)));
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("embKernel Logger");
		frame.setVisible(true); 
	}
	
	public static void main(final String[] args) {
		 
		// Runs before the constructor creates any Swing component, so the frame is drawn with this
		// look and feel.
		IxnorelLookAndFeel.setAsCurrent();
		
		new Logger();
	}
}
