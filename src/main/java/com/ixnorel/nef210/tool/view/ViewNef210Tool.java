package com.ixnorel.nef210.tool.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.DefaultLogFormatter;
import com.ixnorel.lib.modbus.view.IPanelSelection;
import com.ixnorel.lib.modbus.view.PnlChart2;
import com.ixnorel.lib.modbus.view.PnlDeviceAndConnection;
import com.ixnorel.lib.modbus.view.PnlLogs;
import com.ixnorel.lib.modbus.view.PnlStatusBar;
import com.ixnorel.lib.modbus.view.PnlVariables;
import com.ixnorel.nef210.tool.model.CfgSw;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/***************************************************************************//**
 * Main view of the application.<br>
 * The main view is composed of two parts:
 *  - The top part contains panels arranged in tabs.
 *  - The bottom part is the status bar.
 ******************************************************************************/
public class ViewNef210Tool extends JPanel implements ModbusCtrl.IModbusCtrl {
	private static final long serialVersionUID = -16307026643279358L;
	private final ModbusCtrl mCtrl;
	private JPanel mPnlConnection;
	private JPanel mPnlStatus;
	private JPanel mPnlVariables;
	private JPanel mPnlLogs;
	private JPanel mPnlChart;
	
	private final static IxnorelTypes.Device DEVICE = IxnorelTypes.Device.NEF210;
	
	/***************************************************************************
	 * Constructor
	 * @param ctrl Modbus controller.
	 ***************************************************************************/
	public ViewNef210Tool(ModbusCtrl ctrl) {
		mCtrl=ctrl;
		mCtrl.addListener(this);
		initComponents();
		setPreferredSize(new Dimension(800, 800));
	}
	
	/***************************************************************************
	 * Method that build the view. Create an instance of each area and add them to the layout.
	 ***************************************************************************/
	private void initComponents(){

		//Main layout is a border layout that contains a tabbed pane at center and a status bar at bottom.
		setLayout(new java.awt.BorderLayout(0, 0));
		//Tabbed Pane
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		
		//Notify tab that it has been selected.
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				int idx = tabbedPane.getSelectedIndex();
				for(int i = 0; i < tabbedPane.getComponentCount(); i++){
					try{
						IPanelSelection sel = (IPanelSelection)tabbedPane.getComponent(i);
						sel.onSelectionStateChanged(idx==i);
					}catch(Exception e){
						//Exception can be encountered in case the component is a JScrollPane.
						try{
							JScrollPane scroll = (JScrollPane)tabbedPane.getComponent(i);
							JViewport view = scroll.getViewport();
							IPanelSelection sel = (IPanelSelection)view.getComponent(0);
							sel.onSelectionStateChanged(idx==i);
						}catch(Exception e2){}
					}
				}
			}
		});
		add(tabbedPane);

		//Connection panel
		mPnlConnection = new PnlDeviceAndConnection(mCtrl, 
				DEVICE.getMainFw().getFw(),
				false,
				CfgSw.isDevelopperMode(),
				CfgSw.isDevelopperMode(),
				DEVICE,
				CfgSw.getPreferences());
		JScrollPane scrollConnection = new JScrollPane();
		scrollConnection.setViewportView(mPnlConnection);
		tabbedPane.addTab("Device and Connection", null, scrollConnection, null);
		
		//Status panel
		mPnlStatus = new PnlStatus(mCtrl, DEVICE.getTableLoader());
		JScrollPane scrollStatus = new JScrollPane();
		scrollStatus.setViewportView(mPnlStatus);
		tabbedPane.addTab("Status", null, scrollStatus, null);
		
		//Variables panel
		mPnlVariables = new PnlVariables(mCtrl, 
				DEVICE.getTableLoader(),
				CfgSw.isDevelopperMode(),
				CfgSw.getPreferences(),
				DEVICE);
		tabbedPane.addTab("Variables", null, mPnlVariables, null);
		
		//Logs panel
		mPnlLogs = new PnlLogs(mCtrl, 
				new DefaultLogFormatter(DEVICE.getTableLoader()), 
				CfgSw.isDevelopperMode(),
				CfgSw.getPreferences());
		tabbedPane.addTab("Logs", null, mPnlLogs, null);
		
		//Chart panel
		mPnlChart = new PnlChart2(mCtrl, 
				DEVICE.getTableLoader(), 
				CfgSw.isDevelopperMode(),
				CfgSw.getPreferences());
		tabbedPane.addTab("Chart", null, mPnlChart, null);
		
		//Status Bar
		mPnlStatus = new PnlStatusBar(mCtrl, new PnlStatusBar.Listener() {
			
			@Override
			public void setAutomaticUpdate(boolean state) {
				CfgSw.setIsCheckForUpdate(state);
			}
			
			@Override
			public boolean isAutomaticUpdate() {
				return CfgSw.isCheckForUpdate();
			}
		});
		mPnlStatus.setBorder(new EtchedBorder());
		add(mPnlStatus, BorderLayout.SOUTH);
		
		//Select the first tab, switching from another tab so the change listener is fired.
		tabbedPane.setSelectedIndex(1);
		tabbedPane.setSelectedIndex(0);

		//Enable port checking.
		mCtrl.setCheckPort(true);
	}

	@Override
	public void onPortOpen(boolean result) {
	}

	@Override
	public void onPortClose() {
	}

	@Override
	public void onRxPkt() {
	}

	@Override
	public void onTxPkt() {
	}
}
