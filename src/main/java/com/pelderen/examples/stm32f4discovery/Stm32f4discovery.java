/*
 * Builds and shows one window holding a tabbed pane of four tabs, each a view wrapped around a
 * freshly created controller; main installs the look and feel before the window is built.
 */
package com.pelderen.examples.stm32f4discovery;

import com.pelderen.examples.stm32f4discovery.ctrl.Ctrl;
import com.pelderen.examples.stm32f4discovery.view.View;
import com.ixnorel.lib.common.IxnorelLookAndFeel;
import com.pelderen.tools.logger.ctrl.CtrlLogger;
import com.pelderen.tools.logger.view.ViewLogger;
import com.pelderen.tools.netconfig.ctrl.CtrlNetConfig;
import com.pelderen.tools.netconfig.view.ViewNetConfig;
import com.pelderen.tools.trace.ctrl.CtrlTrace;
import com.pelderen.tools.trace.view.ViewTrace;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class Stm32f4discovery {

	public Stm32f4discovery() {
		
		JFrame frame = new JFrame();
		JTabbedPane tabbedPane = new JTabbedPane();
		frame.getContentPane().add(tabbedPane);
		tabbedPane.addTab("Net configuration", new ViewNetConfig(new CtrlNetConfig(56789)));
		tabbedPane.addTab("Leds", new View(new Ctrl()));
		tabbedPane.addTab("RTOS trace", new ViewTrace(new CtrlTrace(), ViewTrace.CONNECTIONS.ETH_ONLY, true));
		tabbedPane.addTab("Logger", new ViewLogger(new CtrlLogger(), ViewLogger.CONNECTIONS.ETH_ONLY, true));
		// The preferred size is set before pack so that pack sizes the frame to 800 by 600 rather
		// than to the tabs' own preferred sizes.
		frame.setPreferredSize(new Dimension(800, 600));
		frame.pack();
		// Closing this window ends the whole application.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("Stm32f4discovery example");
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource( "/com/pelderen/resources/images/logo32.png" ) ) );
		frame.setVisible(true);		
	}
	
	public static void main(String[] args) {
		
		// Installed before the frame is constructed so every component created in the constructor
		// uses this look and feel.
		IxnorelLookAndFeel.setAsCurrent();
		new Stm32f4discovery();
	}

}
