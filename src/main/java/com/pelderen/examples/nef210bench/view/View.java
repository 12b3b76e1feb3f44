package com.pelderen.examples.nef210bench.view;

import com.pelderen.examples.nef210bench.ctrl.Ctrl;
import com.ixnorel.lib.common.DlgSerial;
import com.ixnorel.lib.common.test.PnlSingleTest;
import com.ixnorel.lib.common.test.PnlTableTestResults;
import com.ixnorel.lib.common.test.Test;
import com.ixnorel.lib.common.test.TestValue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class View extends JPanel implements Test.ITest {

	private static final long serialVersionUID = 2466215006417207371L;
	
	Ctrl mCtrl;
	private final Frame mOwner;
	private final DlgSerial mDlgSerial;
	private final List<Test> mTests = new ArrayList<Test>();
	private JTextField mTxtSerialPort;
	private JTextField mTxtModbusPort;
	private PnlTableTestResults mPnlResults;
	
	/**
	 * Create the panel.
	 */
	public View(Ctrl ctrl, Frame owner) {
		
		mCtrl = ctrl;
		mOwner = owner;
		Calendar now = Calendar.getInstance();
		mDlgSerial = new DlgSerial(owner, String.format("%02d", now.getWeekYear() % 100), String.format("%02d", now.get(Calendar.WEEK_OF_YEAR)),
				"210", "01", "00001", "N", "IX", "A0");
		
		initComponents();
		
		setPreferredSize(new Dimension(800, 560));
	}
	
	/**
	 * Initialize the contents of the panel.
	 */
	private void initComponents() {
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		mTxtSerialPort = new JTextField(System.getProperty("bench.serial", "tcp://127.0.0.1:53100"));
		addRow(new JLabel("Serial bootloader port:"), mTxtSerialPort);
		mTxtModbusPort = new JTextField(System.getProperty("bench.modbus", "tcp://127.0.0.1:50210"));
		addRow(new JLabel("Modbus port:"), mTxtModbusPort);
		
		addTest("Programming through ST-Link", new Ctrl.Step() {
			public String run() throws Exception {
				return mCtrl.programmStLink();
			}
		});
		addTest("Programming through the serial bootloader", new Ctrl.Step() {
			public String run() throws Exception {
				return mCtrl.programmSerialBootloader(mTxtSerialPort.getText().trim());
			}
		});
		addTest("Programming through the FTDI bootloader", new Ctrl.Step() {
			public String run() throws Exception {
				return mCtrl.programmFtdiBootloader();
			}
		});
		addTest("Serial number", new Ctrl.Step() {
			public String run() throws Exception {
				return mCtrl.writeSerial(mDlgSerial, mTxtModbusPort.getText().trim());
			}
		});
		
		JButton btnReport = new JButton("Save report");
		btnReport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				try {
					mCtrl.saveReport(mOwner, mTests, mDlgSerial, mTxtModbusPort.getText().trim(), System.getProperty("bench.reports",
							System.getProperty("user.home") + "/Ixnorel/reports"));
				} catch (Exception exc) {
					JOptionPane.showMessageDialog(mOwner, exc.getMessage(), "Report", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		addRow(null, btnReport);
		
		mPnlResults = new PnlTableTestResults();
		GridBagConstraints gbc_PnlResults = new GridBagConstraints();
		gbc_PnlResults.gridwidth = 2;
		gbc_PnlResults.weighty = 1.0;
		gbc_PnlResults.fill = GridBagConstraints.BOTH;
		gbc_PnlResults.insets = new Insets(5, 5, 5, 5);
		gbc_PnlResults.gridx = 0;
		gbc_PnlResults.gridy = getComponentCount();
		add(mPnlResults, gbc_PnlResults);
	}
	
	private void addTest(String name, final Ctrl.Step step) {
		
		Test test = new Test(name, this, this) {
			
			@Override
			public void perfromTest() {
				
				long start = System.currentTimeMillis();
				try {
					String message = step.run();
					notifyFinished(Result.PASS, message, new TestValue[] {
							new TestValue("Duration", (System.currentTimeMillis() - start) / 1000.0, " s") });
				} catch (Exception e) {
					e.printStackTrace();
					notifyFinished(Result.FAIL, String.valueOf(e.getMessage()));
				}
			}
		};
		mTests.add(test);
		PnlSingleTest pnlTest = new PnlSingleTest(test);
		pnlTest.setEnabled(true);
		addRow(null, pnlTest);
	}
	
	private void addRow(JLabel label, java.awt.Component component) {
		
		int row = getComponentCount();
		if(label != null) {
			
			GridBagConstraints gbc_Label = new GridBagConstraints();
			gbc_Label.anchor = GridBagConstraints.EAST;
			gbc_Label.insets = new Insets(5, 5, 0, 5);
			gbc_Label.gridx = 0;
			gbc_Label.gridy = row;
			add(label, gbc_Label);
		}
		GridBagConstraints gbc_Component = new GridBagConstraints();
		gbc_Component.fill = GridBagConstraints.HORIZONTAL;
		gbc_Component.insets = new Insets(5, 5, 0, 5);
		gbc_Component.gridwidth = (label != null) ? 1 : 2;
		gbc_Component.gridx = (label != null) ? 1 : 0;
		gbc_Component.gridy = row;
		add(component, gbc_Component);
	}
	
	//Test.ITest impl
	@Override
	public void onTestStart(Test test) {
	}

	@Override
	public void onTestReset(Test test) {
	}

	@Override
	public void onTestFinished(final Test test) {
		
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				
				mPnlResults.addRow(test);
			}
		});
	}
}
