package com.pelderen.examples.modbus;

import com.ixnorel.lib.common.IxnorelLookAndFeel;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.view.IPanelSelection;
import com.ixnorel.lib.modbus.view.PnlChart;
import com.ixnorel.lib.modbus.view.PnlDeviceAndConnection;
import com.ixnorel.lib.modbus.view.PnlTcpConnections;
import com.pelderen.examples.modbus.ctrl.Ctrl;
import com.pelderen.examples.modbus.view.View;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Example of the Modbus library parts around a ModbusCtrl: TCP connections, device and connection with the
 * clock, PnlChart, LEDs bound to fields, the event table and a file read through function 125.
 */
public class ModbusExample {

	public ModbusExample() {
		
		Ctrl ctrl = new Ctrl();
		IxnorelTypes.Device device = IxnorelTypes.Device.NEF210;
		Preferences pref = Preferences.userRoot().node(ModbusExample.class.getName());
		
		JFrame frame = new JFrame();
		final JTabbedPane tabbedPane = new JTabbedPane();
		frame.getContentPane().add(tabbedPane);
		tabbedPane.addTab("Device and Connection", new PnlDeviceAndConnection(ctrl, null, true, false, false, device, pref));
		tabbedPane.addTab("TCP connections", new PnlTcpConnections());
		tabbedPane.addTab("Chart", new PnlChart(ctrl, device.getTableLoader(), false, pref));
		tabbedPane.addTab("LEDs, events and file", new View(ctrl, device.getTableLoader()));
		// Tell the panels which one is shown
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				for (int i = 0; i < tabbedPane.getTabCount(); i++) {
					Component component = tabbedPane.getComponentAt(i);
					if (component instanceof IPanelSelection) {
						((IPanelSelection) component).onSelectionStateChanged(i == tabbedPane.getSelectedIndex());
					}
				}
			}
		});
		tabbedPane.setSelectedIndex(1);
		tabbedPane.setSelectedIndex(0);
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("Modbus example");
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource( "/com/pelderen/resources/images/logo32.png" ) ) );
		frame.setVisible(true);
	}
	
	public static void main(String[] args) {
		
		IxnorelLookAndFeel.setAsCurrent();
		new ModbusExample();
	}

}
