/*
 * Shows Modbus RTU diagnostic counters in a two-column grid of name and value labels, with a Reset
 * button that sends the clear-counters sub-function. A one-second Swing timer calls the panel's
 * own actionPerformed, which asks for a refresh only while the port is connected, the panel is
 * selected and automatic refresh is ticked. Opening the port also triggers one refresh. Each
 * refresh runs on a new background thread that queries eight counters in turn through the shared
 * ModbusCtrl and writes each result into its label. The port callbacks set mIsConnected, which
 * gates both refreshing and the Reset button.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.ctrl.ModbusRtuMaster;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Panel to check diagnostic counter and reset it if needed.
 * Set to read and reset only if port is open
 */
public class PnlDiagnostic extends JPanel implements ModbusCtrl.IModbusCtrl, IPanelSelection, ActionListener {
	private static final long serialVersionUID = 1622403300812123085L;
	/**
	 * Shared controller used for every counter query and for the reset; the panel registers itself
	 * as its listener to learn when the port opens and closes.
	 */
	private final ModbusCtrl mCtrl;
	private JCheckBox mCheckAutomaticRefresh;
	private JLabel mLblBusMessageCount;
	private JLabel mLblBusCommunicationErrorCount;
	private JLabel mLblSlaveExceptionErrorCount;
	private JLabel mLblSlaveMessageCount;
	private JLabel mLblSlaveNoResponseCount;
	private JLabel mLblSlaveNakCount;
	private JLabel mLblSlaveBusyCount;
	private JLabel mLblBusCharacterOverrunCount;
	/**
	 * Set only by onSelectionStateChanged and false until the first selection notice, so the timer
	 * does no automatic refresh before then.
	 */
	private boolean mIsPanelVisible = false;
	/**
	 * Volatile because the background refresh thread reads it while the port callbacks write it.
	 */
	private volatile boolean mIsConnected = false;
	/**
	 * Guard so at most one refresh thread is started at a time; it is set in the synchronized
	 * refreshAllFields and cleared by that thread when it finishes.
	 */
	private volatile boolean mIsThreadRunning = false;
	private JButton mBtnReset;

	/**
	 * Create the panel.
	 */
	public PnlDiagnostic(final ModbusCtrl ctrl) {
		mCtrl = ctrl;
		// Registering lets onPortOpen and onPortClose keep mIsConnected in step with the port.
		mCtrl.addListener(this);
		initComponents();
		// The Swing timer fires on the event thread every 1000 ms and calls this panel's
		// actionPerformed.
		Timer timer = new Timer(1000, this);
		timer.start();
	}

	/**
	 * Init Swing components
	 */
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0};
		// The third column has weight 1.0 and no components, so it takes all extra width and keeps
		// the name and value columns at their preferred size on the left.
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 1.0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		// Rows 0 to 9 hold the checkbox, eight counters and the button; the tiny weight on the
		// empty row 10 lets it absorb leftover height so the content stays at the top.
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);

		mCheckAutomaticRefresh = new JCheckBox("Automatic refresh");
		// Starts ticked, so the timer refreshes as soon as the port is connected and the panel is
		// selected.
		mCheckAutomaticRefresh.setSelected(true);
		GridBagConstraints gbc_CheckAutomaticRefresh = new GridBagConstraints();
		gbc_CheckAutomaticRefresh.fill = GridBagConstraints.HORIZONTAL;
		gbc_CheckAutomaticRefresh.insets = new Insets(0, 0, 5, 5);
		gbc_CheckAutomaticRefresh.gridx = 0;
		gbc_CheckAutomaticRefresh.gridy = 0;
		add(mCheckAutomaticRefresh, gbc_CheckAutomaticRefresh);

		// Each counter takes one row: an italic name label in column 0 and a bold value label in
		// column 1 that shows "..." until a refresh writes a value.
		JLabel lblBusMessageCount = new JLabel("BusMessageCount:");
		lblBusMessageCount.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblBusMessageCount = new GridBagConstraints();
		gbc_lblBusMessageCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblBusMessageCount.insets = new Insets(0, 0, 5, 5);
		gbc_lblBusMessageCount.gridx = 0;
		gbc_lblBusMessageCount.gridy = 1;
		add(lblBusMessageCount, gbc_lblBusMessageCount);

		mLblBusMessageCount = new JLabel("...");
		mLblBusMessageCount.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblBusMessageCount = new GridBagConstraints();
		gbc_LblBusMessageCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblBusMessageCount.insets = new Insets(0, 0, 5, 5);
		gbc_LblBusMessageCount.gridx = 1;
		gbc_LblBusMessageCount.gridy = 1;
		add(mLblBusMessageCount, gbc_LblBusMessageCount);

		JLabel lblBusCommunicationErrorCount = new JLabel("CommunicationErrorCount:");
		lblBusCommunicationErrorCount.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblBusCommunicationErrorCount = new GridBagConstraints();
		gbc_lblBusCommunicationErrorCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblBusCommunicationErrorCount.insets = new Insets(0, 0, 5, 5);
		gbc_lblBusCommunicationErrorCount.gridx = 0;
		gbc_lblBusCommunicationErrorCount.gridy = 2;
		add(lblBusCommunicationErrorCount, gbc_lblBusCommunicationErrorCount);

		mLblBusCommunicationErrorCount = new JLabel("...");
		mLblBusCommunicationErrorCount.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblBusCommunicationErrorCount = new GridBagConstraints();
		gbc_LblBusCommunicationErrorCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblBusCommunicationErrorCount.insets = new Insets(0, 0, 5, 5);
		gbc_LblBusCommunicationErrorCount.gridx = 1;
		gbc_LblBusCommunicationErrorCount.gridy = 2;
		add(mLblBusCommunicationErrorCount, gbc_LblBusCommunicationErrorCount);

		JLabel lblSlaveExceptionErrorCount = new JLabel("SlaveExceptionErrorCount:");
		lblSlaveExceptionErrorCount.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblSlaveExceptionErrorCount = new GridBagConstraints();
		gbc_lblSlaveExceptionErrorCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSlaveExceptionErrorCount.insets = new Insets(0, 0, 5, 5);
		gbc_lblSlaveExceptionErrorCount.gridx = 0;
		gbc_lblSlaveExceptionErrorCount.gridy = 3;
		add(lblSlaveExceptionErrorCount, gbc_lblSlaveExceptionErrorCount);

		mLblSlaveExceptionErrorCount = new JLabel("...");
		mLblSlaveExceptionErrorCount.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblSlaveExceptionErrorCount = new GridBagConstraints();
		gbc_LblSlaveExceptionErrorCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblSlaveExceptionErrorCount.insets = new Insets(0, 0, 5, 5);
		gbc_LblSlaveExceptionErrorCount.gridx = 1;
		gbc_LblSlaveExceptionErrorCount.gridy = 3;
		add(mLblSlaveExceptionErrorCount, gbc_LblSlaveExceptionErrorCount);

		JLabel lblSlaveMessageCount = new JLabel("SlaveMessageCount:");
		lblSlaveMessageCount.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblSlaveMessageCount = new GridBagConstraints();
		gbc_lblSlaveMessageCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSlaveMessageCount.insets = new Insets(0, 0, 5, 5);
		gbc_lblSlaveMessageCount.gridx = 0;
		gbc_lblSlaveMessageCount.gridy = 4;
		add(lblSlaveMessageCount, gbc_lblSlaveMessageCount);

		mLblSlaveMessageCount = new JLabel("...");
		mLblSlaveMessageCount.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblSlaveMessageCount = new GridBagConstraints();
		gbc_LblSlaveMessageCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblSlaveMessageCount.insets = new Insets(0, 0, 5, 5);
		gbc_LblSlaveMessageCount.gridx = 1;
		gbc_LblSlaveMessageCount.gridy = 4;
		add(mLblSlaveMessageCount, gbc_LblSlaveMessageCount);

		JLabel lblSlaveNoResponseCount = new JLabel("SlaveNoResponseCount:");
		lblSlaveNoResponseCount.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblSlaveNoResponseCount = new GridBagConstraints();
		gbc_lblSlaveNoResponseCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSlaveNoResponseCount.insets = new Insets(0, 0, 5, 5);
		gbc_lblSlaveNoResponseCount.gridx = 0;
		gbc_lblSlaveNoResponseCount.gridy = 5;
		add(lblSlaveNoResponseCount, gbc_lblSlaveNoResponseCount);

		mLblSlaveNoResponseCount = new JLabel("...");
		mLblSlaveNoResponseCount.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblSlaveNoResponseCount = new GridBagConstraints();
		gbc_LblSlaveNoResponseCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblSlaveNoResponseCount.insets = new Insets(0, 0, 5, 5);
		gbc_LblSlaveNoResponseCount.gridx = 1;
		gbc_LblSlaveNoResponseCount.gridy = 5;
		add(mLblSlaveNoResponseCount, gbc_LblSlaveNoResponseCount);

		JLabel lblSlaveNakCount = new JLabel("SlaveNakCount:");
		lblSlaveNakCount.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblSlaveNakCount = new GridBagConstraints();
		gbc_lblSlaveNakCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSlaveNakCount.insets = new Insets(0, 0, 5, 5);
		gbc_lblSlaveNakCount.gridx = 0;
		gbc_lblSlaveNakCount.gridy = 6;
		add(lblSlaveNakCount, gbc_lblSlaveNakCount);

		mLblSlaveNakCount = new JLabel("...");
		mLblSlaveNakCount.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblSlaveNakCount = new GridBagConstraints();
		gbc_LblSlaveNakCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblSlaveNakCount.insets = new Insets(0, 0, 5, 5);
		gbc_LblSlaveNakCount.gridx = 1;
		gbc_LblSlaveNakCount.gridy = 6;
		add(mLblSlaveNakCount, gbc_LblSlaveNakCount);

		JLabel lblSlaveBusyCount = new JLabel("SlaveBusyCount:");
		lblSlaveBusyCount.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblSlaveBusyCount = new GridBagConstraints();
		gbc_lblSlaveBusyCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSlaveBusyCount.insets = new Insets(0, 0, 5, 5);
		gbc_lblSlaveBusyCount.gridx = 0;
		gbc_lblSlaveBusyCount.gridy = 7;
		add(lblSlaveBusyCount, gbc_lblSlaveBusyCount);

		mLblSlaveBusyCount = new JLabel("...");
		mLblSlaveBusyCount.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblSlaveBusyCount = new GridBagConstraints();
		gbc_LblSlaveBusyCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblSlaveBusyCount.insets = new Insets(0, 0, 5, 5);
		gbc_LblSlaveBusyCount.gridx = 1;
		gbc_LblSlaveBusyCount.gridy = 7;
		add(mLblSlaveBusyCount, gbc_LblSlaveBusyCount);

		JLabel lblBusCharacterOverrunCount = new JLabel("BusCharacterOverrunCount:");
		lblBusCharacterOverrunCount.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblBusCharacterOverrunCount = new GridBagConstraints();
		gbc_lblBusCharacterOverrunCount.fill = GridBagConstraints.HORIZONTAL;
		// The last counter row drops the 5 pixel bottom gap used by the rows above it.
		gbc_lblBusCharacterOverrunCount.insets = new Insets(0, 0, 0, 5);
		gbc_lblBusCharacterOverrunCount.gridx = 0;
		gbc_lblBusCharacterOverrunCount.gridy = 8;
		add(lblBusCharacterOverrunCount, gbc_lblBusCharacterOverrunCount);

		mLblBusCharacterOverrunCount = new JLabel("...");
		mLblBusCharacterOverrunCount.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblBusCharacterOverrunCount = new GridBagConstraints();
		gbc_LblBusCharacterOverrunCount.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblBusCharacterOverrunCount.insets = new Insets(0, 0, 0, 5);
		gbc_LblBusCharacterOverrunCount.gridx = 1;
		gbc_LblBusCharacterOverrunCount.gridy = 8;
		add(mLblBusCharacterOverrunCount, gbc_LblBusCharacterOverrunCount);
		mBtnReset = new JButton("Reset");
		// The button has its own listener, so a click reaches only the reset call and not the
		// panel's timer handler.
		mBtnReset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The reset runs on the event thread and its return value is discarded, so the
				// labels keep their old values until the next refresh; any failure is only
				// printed.
				try {
					/* Diagnostic sub-function 10 clears the counters */
					mCtrl.getDiagnosticCounter(ModbusRtuMaster.CLEAR_COUNTERS_AND_DIAGNOSTIC_REGISTER);
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
		gbc_btnNewButton.fill = GridBagConstraints.BOTH;
		// Spans both label columns under the counters, and BOTH fill stretches it across them.
		gbc_btnNewButton.gridwidth = 2;
		gbc_btnNewButton.gridx = 0;
		gbc_btnNewButton.gridy = 9;
		add(mBtnReset, gbc_btnNewButton);
		// mIsConnected is still false at this point, so the Reset button starts disabled until a
		// port opens.
		updateComponentState();
	}

	/**
	 * Starts a background read of all eight counters unless one is already running, in which case
	 * the call does nothing; synchronized keeps two callers from both passing the check before the
	 * flag is set.
	 */
	public synchronized void refreshAllFields() {
		if (mIsThreadRunning == false) {
			mIsThreadRunning = true;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Counters are queried one by one in the order shown; if one throws, the
					// remaining labels keep their previous text because the catch ends the block.
					try {
						/* Do counter update only if we are connected */
						if (mIsConnected) {
							/* Update all LABELS, diagnostic sub-functions 11 to 18 */
							mLblBusMessageCount.setText("" + mCtrl.getDiagnosticCounter(ModbusRtuMaster.RETURN_BUS_MESSAGE_COUNT));
							mLblBusCommunicationErrorCount.setText("" + mCtrl.getDiagnosticCounter(ModbusRtuMaster.RETURN_BUS_COMMUNICATION_ERROR_COUNT));
							mLblSlaveExceptionErrorCount.setText("" + mCtrl.getDiagnosticCounter(ModbusRtuMaster.RETURN_BUS_EXCEPTION_ERROR_COUNT));
							mLblSlaveMessageCount.setText("" + mCtrl.getDiagnosticCounter(ModbusRtuMaster.RETURN_SERVER_MESSAGE_COUNT));
							mLblSlaveNoResponseCount.setText("" + mCtrl.getDiagnosticCounter(ModbusRtuMaster.RETURN_SERVER_NO_RESPONSE_COUNT));
							mLblSlaveNakCount.setText("" + mCtrl.getDiagnosticCounter(ModbusRtuMaster.RETURN_SERVER_NAK_COUNT));
							mLblSlaveBusyCount.setText("" + mCtrl.getDiagnosticCounter(ModbusRtuMaster.RETURN_SERVER_BUSY_COUNT));
							mLblBusCharacterOverrunCount.setText("" + mCtrl.getDiagnosticCounter(ModbusRtuMaster.RETURN_BUS_CHARACTER_OVERRUN_COUNT));
						}
					} catch (final Exception e1) {
						e1.printStackTrace();
					}
					// Reached after success or after a caught exception, so a failed read does not
					// block later refreshes.
					mIsThreadRunning = false;
				}
			});
			// A new thread is started for each refresh, so a slow bus does not stall the Swing
			// event thread that runs the timer.
			thread.start();
		}
	}
	
	private void updateComponentState(){
		// Reset can only be clicked while the port is reported open.
		mBtnReset.setEnabled(mIsConnected);
	}

	/** Cf Interface **/
	@Override
	public void onPortOpen(boolean result) {
		// A failed open stores false, which disables Reset and stops timer refreshes.
		mIsConnected = result;
		if(result){
			// One immediate read on a successful open, done even when the panel is not selected or
			// automatic refresh is off.
			refreshAllFields();
		}
		
		updateComponentState();
	}

	@Override
	public void onPortClose() {		
		// The labels keep the last values read; only the button state and the timer condition
		// change.
		mIsConnected = false;
		updateComponentState();
	}

	@Override
	public void onRxPkt() {
		//NOT USED
	}

	@Override
	public void onTxPkt() {
		//NOT USED
	}
	/** End of Interface **/

	@Override
	public void onSelectionStateChanged(boolean state) {
		// Only the timer handler reads this flag; a port-open refresh ignores it.
		mIsPanelVisible = state;
	}

	/* Timer Event */
	@Override
	public void actionPerformed(ActionEvent e) {
		// All three conditions must hold or the tick is skipped; a tick that arrives while a
		// refresh is still running is dropped by refreshAllFields.
		if (mIsConnected && mIsPanelVisible && mCheckAutomaticRefresh.isSelected()) {
			refreshAllFields();
		}
	}
}
