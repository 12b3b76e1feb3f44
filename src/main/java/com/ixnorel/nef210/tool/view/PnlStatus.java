/*
 * Shows the live status of a two-channel device read over Modbus, polling it in the background
 * every 500 ms while a port is connected and the panel is selected. The constructor looks up each
 * named field from the table loader, ties the fault and warning fields to message entries, builds
 * the layout and starts the polling thread, in that order, because each step uses what the one
 * before it created. Each refresh reads every field in one readFields call, then hands the values
 * to the two channel panels and the input labels on the event dispatch thread. Port callbacks and
 * selection changes set two volatile flags that decide whether a poll tick does any work.
 */
package com.ixnorel.nef210.tool.view;

import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.view.PnlMessage;
import com.ixnorel.lib.common.view.PnlMessages;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;
import com.ixnorel.lib.modbus.view.IPanelSelection;
import com.ixnorel.lib.modbus.view.PnlMbMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Acts as a listener for port events from ModbusCtrl and for selection changes through
 * IPanelSelection, so the controller and the enclosing selector drive when polling is active.
 */
public class PnlStatus extends JPanel implements ModbusCtrl.IModbusCtrl, IPanelSelection {

    private static final long serialVersionUID = -4664089542591741098L;
    /**
     * Shared with both channel panels, which get the same controller for their own writes such as
     * rearming.
     */
    private final ModbusCtrl mCtrl;
    private final ModbusTableLoader mTableLoader;
    private ModbusField mMbFieldChARatingI;
    private ModbusField mMbFieldChARatingSpeed;
    private ModbusField mMbFieldChAState;
    private ModbusField mMbFieldChBRatingI;
    private ModbusField mMbFieldChBRatingSpeed;
    private ModbusField mMbFieldChBState;

    private ModbusField mMbFieldInU;
    private ModbusField mMbFieldChAOutU;
    private ModbusField mMbFieldChAOutI;
    private ModbusField mMbFieldChAOutIReachThr;

    private ModbusField mMbFieldChBOutU;
    private ModbusField mMbFieldChBOutI;
    private ModbusField mMbFieldChBOutIReachThr;

    private ModbusField mMbFieldChAFuseTrip;
    private ModbusField mMbFieldChAOverT;
    private ModbusField mMbFieldChAFuseActive;
    private ModbusField mMbFieldChAFuseFail;
    private ModbusField mMbFieldChAFuseOvl;
    private ModbusField mMbFieldChAFuseUvlo;

    private ModbusField mMbFieldChBFuseTrip;
    private ModbusField mMbFieldChBOverT;
    private ModbusField mMbFieldChBFuseActive;
    private ModbusField mMbFieldChBFuseFail;
    private ModbusField mMbFieldChBFuseOvl;
    private ModbusField mMbFieldChBFuseUvlo;

    private ModbusField mMbFieldInhibit;    
    private ModbusField mMbFieldUsbPowered;
    private ModbusField mMbFieldInputUvlo;
    
    /**
     * Holds every field this panel polls, so that one readFields call refreshes them all; a field
     * resolved in initFields but not added here keeps whatever value it last had.
     */
    private List<ModbusField> mMbFields;
    private List<PnlMessage> mMessages;
    private PnlMessages mPlnNotifications;
    /**
     * Written by port callbacks and selection changes, read by the polling thread; volatile makes
     * each change visible to that thread on its next 500 ms check.
     */
    private volatile boolean mIsConnected;
    private volatile boolean mIsPanelVisible;
    private PnlStatusChannel mPnlChA;
    private PnlStatusChannel mPnlChB;
    private JPanel mPnlCommon;
    private JLabel mLblInU;
    private JLabel mLblInI;

    public PnlStatus(ModbusCtrl ctrl, ModbusTableLoader tableLoader) {
        mCtrl = ctrl;
        mTableLoader = tableLoader;
        // Registers for port events before the fields and panels exist, so the init calls below
        // must keep their order: initMessages needs the fault fields, and initComponents needs
        // mMessages and the state fields.
        mCtrl.addListener(this);
        initFields();
        initMessages();
        initComponents();
    }

    /**
     * Resolves each field by its exact name in the loaded Modbus table, so a renamed table entry
     * has to be renamed here as well. The rearm fields are looked up later in initComponents and
     * are never added to mMbFields.
     */
    private void initFields() {
        mMbFieldChARatingI = mTableLoader.getFieldFromName("Current rating CH A");
        mMbFieldChARatingSpeed = mTableLoader.getFieldFromName("Time-current characteristic CH A");
        mMbFieldChAState = mTableLoader.getFieldFromName("Output state CH A enable");
        mMbFieldChBRatingI = mTableLoader.getFieldFromName("Current rating CH B");
        mMbFieldChBRatingSpeed = mTableLoader.getFieldFromName("Time-current characteristic CH B");
        mMbFieldChBState = mTableLoader.getFieldFromName("Output state CH B enable");
        mMbFieldInU = mTableLoader.getFieldFromName("Input voltage");
        mMbFieldChAOutU = mTableLoader.getFieldFromName("Output voltage CH A");
        mMbFieldChBOutU = mTableLoader.getFieldFromName("Output voltage CH B");
        mMbFieldChAOutI = mTableLoader.getFieldFromName("Output current CH A");
        mMbFieldChBOutI = mTableLoader.getFieldFromName("Output current CH B");
        mMbFieldChAOutIReachThr = mTableLoader.getFieldFromName("Current CH A > 90%");
        mMbFieldChBOutIReachThr = mTableLoader.getFieldFromName("Current CH B > 90%");
        mMbFieldChAFuseActive = mTableLoader.getFieldFromName("Activated CH A");
        mMbFieldChAFuseTrip = mTableLoader.getFieldFromName("Fuse CH A trip");
        mMbFieldChAOverT = mTableLoader.getFieldFromName("Overtemperature CH A");
        mMbFieldChAFuseFail = mTableLoader.getFieldFromName("Failure CH A");
        mMbFieldChAFuseUvlo = mTableLoader.getFieldFromName("Undervoltage lockout CH A");
        mMbFieldChAFuseOvl = mTableLoader.getFieldFromName("Overload CH A");
        mMbFieldChBFuseActive = mTableLoader.getFieldFromName("Activated CH B");
        mMbFieldChBFuseTrip = mTableLoader.getFieldFromName("Fuse CH B trip");
        mMbFieldChBOverT = mTableLoader.getFieldFromName("Overtemperature CH B");
        mMbFieldChBFuseFail = mTableLoader.getFieldFromName("Failure CH B");
        mMbFieldChBFuseUvlo = mTableLoader.getFieldFromName("Undervoltage lockout CH B");
        mMbFieldChBFuseOvl = mTableLoader.getFieldFromName("Overload CH B");
        mMbFieldInhibit = mTableLoader.getFieldFromName("Inhibit");       
        mMbFieldUsbPowered = mTableLoader.getFieldFromName("USB powered");
        mMbFieldInputUvlo = mTableLoader.getFieldFromName("Input undervoltage");

        // The adds are grouped as ratings and states, measurements and thresholds, channel A
        // faults, channel B faults, then common flags; the refresh code reads them back by field
        // reference, not by position in this list.
        mMbFields = new ArrayList<>();
        mMbFields.add(mMbFieldChARatingI);
        mMbFields.add(mMbFieldChARatingSpeed);
        mMbFields.add(mMbFieldChAState);
        mMbFields.add(mMbFieldChBRatingI);
        mMbFields.add(mMbFieldChBRatingSpeed);
        mMbFields.add(mMbFieldChBState);

        mMbFields.add(mMbFieldInU);
        mMbFields.add(mMbFieldChAOutU);
        mMbFields.add(mMbFieldChBOutU);
        mMbFields.add(mMbFieldChAOutI);
        mMbFields.add(mMbFieldChBOutI);
        mMbFields.add(mMbFieldChAOutIReachThr);
        mMbFields.add(mMbFieldChBOutIReachThr);

        mMbFields.add(mMbFieldChAFuseActive);
        mMbFields.add(mMbFieldChAFuseTrip);        
        mMbFields.add(mMbFieldChAOverT);
        mMbFields.add(mMbFieldChAFuseFail);
        mMbFields.add(mMbFieldChAFuseUvlo);
        mMbFields.add(mMbFieldChAFuseOvl);
        
        mMbFields.add(mMbFieldChBFuseActive);
        mMbFields.add(mMbFieldChBFuseTrip);        
        mMbFields.add(mMbFieldChBOverT);
        mMbFields.add(mMbFieldChBFuseFail);
        mMbFields.add(mMbFieldChBFuseUvlo);
        mMbFields.add(mMbFieldChBFuseOvl);
        
        mMbFields.add(mMbFieldInhibit);                
        mMbFields.add(mMbFieldUsbPowered);
        mMbFields.add(mMbFieldInputUvlo);
    }

    /**
     * Each entry pairs a title and a hint with the field it reports. The whole list goes to
     * PnlMessages in initComponents, and mPlnNotifications.update runs after each successful read.
     */
    private void initMessages() {
        mMessages = new ArrayList<>();
        mMessages.add(new PnlMbMessage("Channel A failure", "Internal failure.", mMbFieldChAFuseFail));
        mMessages.add(new PnlMbMessage("Channel B failure", "Internal failure.", mMbFieldChBFuseFail));
        mMessages.add(new PnlMbMessage("Channel A overtemperature", "Check environmental temperature.", mMbFieldChAOverT));
        mMessages.add(new PnlMbMessage("Channel B overtemperature", "Check environmental temperature.", mMbFieldChBOverT));
        mMessages.add(new PnlMbMessage("Channel A overload", "Fuse tripped, check output load for overload condition.", mMbFieldChAFuseOvl));
        mMessages.add(new PnlMbMessage("Channel B overload", "Fuse tripped, check output load for overload condition.", mMbFieldChBFuseOvl));
        mMessages.add(new PnlMbMessage("Channel A undervoltage lockout", "Check input supply voltage.", mMbFieldChAFuseUvlo));
        mMessages.add(new PnlMbMessage("Channel B undervoltage lockout", "Check input supply voltage.", mMbFieldChBFuseUvlo));
        mMessages.add(new PnlMbMessage("Channel A current > 90%", "Output load close to the fuse nominal current selected.", mMbFieldChAOutIReachThr));
        mMessages.add(new PnlMbMessage("Channel B current > 90%", "Output load close to the fuse nominal current selected.", mMbFieldChBOutIReachThr));
        mMessages.add(new PnlMbMessage("USB powered", "Device is powered by USB only.", mMbFieldUsbPowered));
        mMessages.add(new PnlMbMessage("Input voltage too low", "Output channels are disabled.", mMbFieldInputUvlo));
    }

    /**
     * Lays out a single stretching cell that holds pnlTop. Inside it, column 0 is a 4 px margin,
     * columns 1 to 6 are spanned by the Common, Channel A and Channel B panels in rows 0 to 2, and
     * column 7 holds the message list across those same three rows. The method ends by starting
     * the polling thread.
     */
    private void initComponents() {
        setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{20};
        gridBagLayout.rowHeights = new int[]{0};
        gridBagLayout.columnWeights = new double[]{1.0};
        gridBagLayout.rowWeights = new double[]{1.0};
        this.setLayout(gridBagLayout);

        JPanel pnlTop = new JPanel();
        pnlTop.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        gridBagLayout = new GridBagLayout();
        // The minimum widths are 160 for column 6 and 180 for column 7. The trailing 0 pairs with
        // the Double.MIN_VALUE weight, the usual GridBagLayout filler entry.
        gridBagLayout.columnWidths = new int[]{4, 0, 0, 0, 0, 0, 160, 180, 0};
        gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0};
        gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        // Only row 5 has weight, so extra vertical space collects below the channel panels instead
        // of stretching them.
        gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
        pnlTop.setLayout(gridBagLayout);
        GridBagConstraints gbc_pnlTop = new GridBagConstraints();
        gbc_pnlTop.fill = GridBagConstraints.BOTH;
        gbc_pnlTop.gridx = 0;
        gbc_pnlTop.gridy = 0;
        this.add(pnlTop, gbc_pnlTop);

        mPnlCommon = new JPanel();
        mPnlCommon.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Common",
                TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
        GridBagConstraints gbc_PnlCommon = new GridBagConstraints();
        gbc_PnlCommon.gridwidth = 6;
        gbc_PnlCommon.insets = new Insets(0, 0, 5, 5);
        gbc_PnlCommon.fill = GridBagConstraints.BOTH;
        gbc_PnlCommon.gridx = 1;
        gbc_PnlCommon.gridy = 0;
        pnlTop.add(mPnlCommon, gbc_PnlCommon);
        GridBagLayout gbl_PnlCommon = new GridBagLayout();
        // The values sit in the 64 px columns 1 and 4. Column 2 has the only weight, so it absorbs
        // spare width and pushes the input-current pair to the right.
        gbl_PnlCommon.columnWidths = new int[]{0, 64, 0, 4, 64, 0};
        gbl_PnlCommon.rowHeights = new int[]{0, 0, 0};
        gbl_PnlCommon.columnWeights = new double[]{0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
        gbl_PnlCommon.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        mPnlCommon.setLayout(gbl_PnlCommon);

        JLabel lblInU = new JLabel("Input voltage:");
        lblInU.setFont(new Font("SansSerif", Font.ITALIC, 16));
        GridBagConstraints gbc_lblInU = new GridBagConstraints();
        gbc_lblInU.insets = new Insets(0, 0, 5, 5);
        gbc_lblInU.gridx = 0;
        gbc_lblInU.gridy = 0;
        mPnlCommon.add(lblInU, gbc_lblInU);
        // "..." stays visible until the first successful refresh, which needs both a connection
        // and the panel selected.
        mLblInU = new JLabel("...");
        mLblInU.setFont(new Font("SansSerif", Font.BOLD, 16));
        GridBagConstraints gbc_LblInU = new GridBagConstraints();
        gbc_LblInU.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblInU.insets = new Insets(0, 0, 5, 5);
        gbc_LblInU.gridx = 1;
        gbc_LblInU.gridy = 0;
        mPnlCommon.add(mLblInU, gbc_LblInU);

        JLabel lblInI = new JLabel("Input current:");
        lblInI.setFont(new Font("SansSerif", Font.ITALIC, 16));
        GridBagConstraints gbc_lblInI = new GridBagConstraints();
        gbc_lblInI.insets = new Insets(0, 0, 5, 5);
        gbc_lblInI.gridx = 3;
        gbc_lblInI.gridy = 0;
        mPnlCommon.add(lblInI, gbc_lblInI);
        mLblInI = new JLabel("...");
        mLblInI.setFont(new Font("SansSerif", Font.BOLD, 16));
        GridBagConstraints gbc_LblInI = new GridBagConstraints();
        gbc_LblInI.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblInI.insets = new Insets(0, 0, 5, 0);
        gbc_LblInI.gridx = 4;
        gbc_LblInI.gridy = 0;
        mPnlCommon.add(mLblInI, gbc_LblInI);

        JPanel pnlMessages = new JPanel();
        pnlMessages.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Messages",
                TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GridBagConstraints gbc_pnlMessages = new GridBagConstraints();
        gbc_pnlMessages.insets = new Insets(0, 0, 5, 0);
        gbc_pnlMessages.gridheight = 3;
        gbc_pnlMessages.fill = GridBagConstraints.BOTH;
        gbc_pnlMessages.gridx = 7;
        gbc_pnlMessages.gridy = 0;
        pnlTop.add(pnlMessages, gbc_pnlMessages);
        pnlMessages.setLayout(new BorderLayout(0, 0));

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(null);
        pnlMessages.add(scrollPane);
        // With horizontal scrolling disabled, a preferred width of 300 sets the width of the
        // message column. A height of 0 leaves the height to the three rows the panel spans.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        mPlnNotifications = new PnlMessages(mMessages);
        scrollPane.setViewportView(mPlnNotifications);
        scrollPane.setPreferredSize(new java.awt.Dimension(300, 0));
        mPlnNotifications.setBorder(null);

        // Gets the channel's rearm field and output-state field. Only the state field is polled
        // here, through mMbFields; the rearm field is handed over as-is.
        mPnlChA = new PnlStatusChannel(mCtrl,
                mTableLoader.getFieldFromName("Rearm Channel A"),
                mMbFieldChAState);
        mPnlChA.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Channel A",
                TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
        GridBagConstraints gbc_PnlChA = new GridBagConstraints();
        gbc_PnlChA.insets = new Insets(0, 0, 5, 5);
        gbc_PnlChA.gridwidth = 6;
        gbc_PnlChA.fill = GridBagConstraints.BOTH;
        gbc_PnlChA.gridx = 1;
        gbc_PnlChA.gridy = 1;
        pnlTop.add(mPnlChA, gbc_PnlChA);

        mPnlChB = new PnlStatusChannel(mCtrl,
                mTableLoader.getFieldFromName("Rearm Channel B"),
                mMbFieldChBState);
        mPnlChB.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Channel B",
                TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
        GridBagConstraints gbc_PnlChB = new GridBagConstraints();
        gbc_PnlChB.gridwidth = 6;
        gbc_PnlChB.insets = new Insets(0, 0, 5, 5);
        gbc_PnlChB.fill = GridBagConstraints.BOTH;
        gbc_PnlChB.gridx = 1;
        gbc_PnlChB.gridy = 2;
        pnlTop.add(mPnlChB, gbc_PnlChB);

        // Periodic background polling of the device status
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        refreshAllFields();
                        QuietWrapper.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "Refresh status").start();
    }

    /**
     * Called from the polling thread and from onSelectionStateChanged. The selection callback can
     * come from the event dispatch thread, for example when a user switches to this tab, and in
     * that case a one-off thread does the read so the UI does not block on the serial port.
     */
    private void refreshAllFields() {
        if (mIsConnected && mIsPanelVisible) {
            // Keep the blocking Modbus read off the event dispatch thread
            if (SwingUtilities.isEventDispatchThread()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        internalRefreshAllFields();
                    }
                }, "Refresh status pannel").start();
            } else {
                internalRefreshAllFields();
            }
        }
    }

    /**
     * synchronized stops a one-off refresh thread and the polling thread from running readFields
     * at the same time on the shared controller and field objects. A second caller waits until the
     * first read and its follow-up have been queued.
     */
    private synchronized void internalRefreshAllFields() {
        try {            
            mCtrl.readFields(mMbFields);
            // Swing components may only be changed on the event dispatch thread, so the values
            // just read are applied through invokeLater while this thread returns straight away.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Both channels get the shared inhibit field along with their own fields, so
                    // an inhibit shows on channel A and on channel B.
                    mPnlChA.refreshAllFields(mMbFieldChARatingI, mMbFieldChARatingSpeed, mMbFieldChAState,                     
                            mMbFieldChAOutU, mMbFieldChAOutI, mMbFieldChAOutIReachThr, 
                            mMbFieldChAFuseTrip, mMbFieldChAFuseActive, mMbFieldChAFuseFail, 
                            mMbFieldInhibit, mMbFieldChAFuseOvl, mMbFieldChAFuseUvlo, mMbFieldChAOverT);
                    mPnlChB.refreshAllFields(mMbFieldChBRatingI, mMbFieldChBRatingSpeed, mMbFieldChBState,
                            mMbFieldChBOutU, mMbFieldChBOutI, mMbFieldChBOutIReachThr, 
                            mMbFieldChBFuseTrip, mMbFieldChBFuseActive, mMbFieldChBFuseFail, 
                            mMbFieldInhibit, mMbFieldChBFuseOvl, mMbFieldChBFuseUvlo, mMbFieldChBOverT);
                    // Input voltage uses the field's own string conversion, while input current
                    // below is computed.
                    mLblInU.setText(mMbFieldInU.getUserValueAsString());
                    // Input current is the sum of the two output currents. For example, 1.25 on A
                    // and 0.5 on B gives 1.75, formatted with ModbusField.DECIMAL_FORMAT, with "A"
                    // appended.
                    mLblInI.setText(ModbusField.DECIMAL_FORMAT.format(mMbFieldChAOutI.getUserValueAsDouble()
                            + mMbFieldChBOutI.getUserValueAsDouble()) + "A");
                }
            });
            // Runs on the background thread right after the label update is queued, so the message
            // list can refresh before or after the labels are repainted.
            mPlnNotifications.update();
        } catch (IOException | SerialPortException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the state on both channel panels before flipping the polling flag. Once the flag is
     * true, the next 500 ms tick starts reading.
     */
    private void onConnectionStateChanged(boolean state) {
        mPnlChA.setConnectionState(state);
        mPnlChB.setConnectionState(state);        
        mIsConnected = state;
    }

    @Override
    public void onPortOpen(boolean result) {
        // A failed open reports false, so the panels stay in the disconnected state and polling
        // stays off.
        onConnectionStateChanged(result);
    }

    @Override
    public void onPortClose() {
        // Closing the port stops polling on the next tick; the labels keep their last values.
        onConnectionStateChanged(false);
    }

    @Override
    public void onRxPkt() {
    }

    @Override
    public void onTxPkt() {
    }

    @Override
    public void onSelectionStateChanged(boolean state) {
        // Becoming visible triggers an immediate refresh instead of waiting up to 500 ms for the
        // next tick. Becoming hidden only clears the flag, so a read already running still
        // finishes.
        mIsPanelVisible = state;
        if (state)
            refreshAllFields();
    }

}
