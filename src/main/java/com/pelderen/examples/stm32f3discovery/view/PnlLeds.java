/*
 * Builds a Swing panel with eight LED check boxes on the left and four millivolt readouts on the
 * right, and links both to a shared controller that the panel registers with as a listener.
 * Clicking any check box gathers all eight selections into one array and sends it through the
 * controller. In the other direction, the controller's callbacks enable or disable the check boxes
 * when the connection changes, set their ticks from reported LED states, and fill in the readout
 * labels. A Swing timer started during construction asks the controller for ADC values every 250
 * ms. It only sends those requests while the connected flag, set by the connection callbacks, is
 * true.
 */
package com.pelderen.examples.stm32f3discovery.view;

import com.pelderen.examples.stm32f3discovery.ctrl.Ctrl;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;

public class PnlLeds extends JPanel implements Ctrl.ICtrl {

    private static final long serialVersionUID = -8293766492659106963L;
    
    Ctrl mCtrl;

    /**
     * Written by onConnection and onDisconection and read by the polling timer, so it decides
     * whether a tick calls getAdc; starting false means no request goes out before the first
     * successful connection.
     */
    boolean mIsConnected = false;

    public PnlLeds(Ctrl controller) {
        super();

        mCtrl = controller;
        // Registration happens before initComponents, and the callbacks below dereference the
        // check box and label fields created there, so they assume no callback arrives before the
        // constructor finishes.
        mCtrl.addListener(this);

        initComponents();

        setPreferredSize(new Dimension(600, 400));
    }

    private void initComponents() {
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{64, 64, 0};
        gridBagLayout.rowHeights = new int[]{0, 0};
        // Columns 0 and 1 have zero weight, so spare width goes to the trailing column and the two
        // side panels stay near their 64-pixel minimums; row 0 has weight 1.0, so both panels
        // stretch to the full height.
        gridBagLayout.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{1.0, Double.MIN_VALUE};
        setLayout(gridBagLayout);

        JPanel pnlLeds = new JPanel();
        pnlLeds.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        GridBagConstraints gbc_pnlLeds = new GridBagConstraints();
            gbc_pnlLeds.insets = new Insets(0, 0, 0, 5);
            gbc_pnlLeds.fill = GridBagConstraints.BOTH;
            gbc_pnlLeds.gridx = 0;
            gbc_pnlLeds.gridy = 0;

        add(pnlLeds, gbc_pnlLeds);

        GridBagLayout gbl_pnlLeds = new GridBagLayout();
        // Inner grid of the LED panel: the check boxes go down column 0 in rows 0 to 7, one per
        // row.
        gbl_pnlLeds.columnWidths = new int[]{0, 64, 0, 0};
        gbl_pnlLeds.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        gbl_pnlLeds.columnWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
        gbl_pnlLeds.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        pnlLeds.setLayout(gbl_pnlLeds);

        mCheckBoxLed1 = new JCheckBox("LED1");
        GridBagConstraints gbc_Led1 = new GridBagConstraints();
            gbc_Led1.insets = new Insets(0, 0, 5, 5);
            gbc_Led1.gridx = 0;
            gbc_Led1.gridy = 0;
        pnlLeds.add(mCheckBoxLed1, gbc_Led1);

        mCheckBoxLed2 = new JCheckBox("LED2");
        GridBagConstraints gbc_Led2 = new GridBagConstraints();
            gbc_Led2.insets = new Insets(0, 0, 5, 5);
            gbc_Led2.gridx = 0;
            gbc_Led2.gridy = 1;
        pnlLeds.add(mCheckBoxLed2, gbc_Led2);

        mCheckBoxLed3 = new JCheckBox("LED3");
        GridBagConstraints gbc_Led3 = new GridBagConstraints();
            gbc_Led3.insets = new Insets(0, 0, 5, 5);
            gbc_Led3.gridx = 0;
            gbc_Led3.gridy = 2;
        pnlLeds.add(mCheckBoxLed3, gbc_Led3);

        mCheckBoxLed4 = new JCheckBox("LED4");
        GridBagConstraints gbc_Led4 = new GridBagConstraints();
            gbc_Led4.insets = new Insets(0, 0, 5, 5);
            gbc_Led4.gridx = 0;
            gbc_Led4.gridy = 3;
        pnlLeds.add(mCheckBoxLed4, gbc_Led4);
        gbc_Led4.gridx = 0;
        gbc_Led4.gridy = 4;
        gbc_Led4.gridx = 0;
        gbc_Led4.gridy = 5;
        gbc_Led4.gridx = 0;
        gbc_Led4.gridy = 6;
        gbc_Led4.gridx = 0;
        gbc_Led4.gridy = 7;

        mCheckBoxLed5 = new JCheckBox("LED5");
        GridBagConstraints gbc_Led5 = new GridBagConstraints();
            gbc_Led5.insets = new Insets(0, 0, 5, 5);
            gbc_Led5.gridx = 0;
            gbc_Led5.gridy = 4;
        pnlLeds.add(mCheckBoxLed5, gbc_Led5);

        mCheckBoxLed6 = new JCheckBox("LED6");
        GridBagConstraints gbc_Led6 = new GridBagConstraints();
            gbc_Led6.insets = new Insets(0, 0, 5, 5);
            gbc_Led6.gridx = 0;
            gbc_Led6.gridy = 5;
        pnlLeds.add(mCheckBoxLed6, gbc_Led6);

        mCheckBoxLed7 = new JCheckBox("LED7");
        GridBagConstraints gbc_Led7 = new GridBagConstraints();
            gbc_Led7.insets = new Insets(0, 0, 5, 5);
            gbc_Led7.gridx = 0;
            gbc_Led7.gridy = 6;
        pnlLeds.add(mCheckBoxLed7, gbc_Led7);

        mCheckBoxLed8 = new JCheckBox("LED8");
        GridBagConstraints gbc_Led8 = new GridBagConstraints();
            // LED8 sits in the last row, so it drops the 5-pixel bottom gap the other boxes use.
            gbc_Led8.insets = new Insets(0, 0, 0, 5);
            gbc_Led8.gridx = 0;
            gbc_Led8.gridy = 7;
        pnlLeds.add(mCheckBoxLed8, gbc_Led8);

        JPanel pnlAdc = new JPanel();
        pnlAdc.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        GridBagConstraints gbc_pnlAdc = new GridBagConstraints();
            gbc_pnlAdc.fill = GridBagConstraints.BOTH;
            gbc_pnlAdc.gridx = 1;
            gbc_pnlAdc.gridy = 0;
        add(pnlAdc, gbc_pnlAdc);

        GridBagLayout gbl_pnlAdc = new GridBagLayout();
        gbl_pnlAdc.columnWidths = new int[]{0, 32, 0};
        gbl_pnlAdc.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0};
        // Column 1 has weight 1.0, so the value labels take the spare width of the readout panel
        // while the captions in column 0 keep their natural width.
        gbl_pnlAdc.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        gbl_pnlAdc.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        pnlAdc.setLayout(gbl_pnlAdc);

        JLabel lblAdc1In2 = new JLabel("ADC1_IN2:");
        GridBagConstraints gbc_lblAdc1In2 = new GridBagConstraints();
            gbc_lblAdc1In2.fill = GridBagConstraints.HORIZONTAL;
            gbc_lblAdc1In2.insets = new Insets(0, 0, 5, 5);
            gbc_lblAdc1In2.gridx = 0;
            gbc_lblAdc1In2.gridy = 0;
        pnlAdc.add(lblAdc1In2, gbc_lblAdc1In2);

        // Shows "..." until the first onAdcReceived call replaces it with a reading.
        mLblAdc1In2 = new JLabel("...");
        GridBagConstraints gbc_LblAdc1In2 = new GridBagConstraints();
            gbc_LblAdc1In2.fill = GridBagConstraints.HORIZONTAL;
            gbc_LblAdc1In2.insets = new Insets(0, 0, 5, 0);
            gbc_LblAdc1In2.gridx = 1;
            gbc_LblAdc1In2.gridy = 0;
        pnlAdc.add(mLblAdc1In2, gbc_LblAdc1In2);

        JLabel lblAdc1In3 = new JLabel("ADC1_IN3:");
        GridBagConstraints gbc_lblAdc1In3 = new GridBagConstraints();
            gbc_lblAdc1In3.fill = GridBagConstraints.HORIZONTAL;
            gbc_lblAdc1In3.insets = new Insets(0, 0, 5, 5);
            gbc_lblAdc1In3.gridx = 0;
            gbc_lblAdc1In3.gridy = 1;
        pnlAdc.add(lblAdc1In3, gbc_lblAdc1In3);

        mLblAdc1In3 = new JLabel("...");
        GridBagConstraints gbc_LblAdc1In3 = new GridBagConstraints();
            gbc_LblAdc1In3.fill = GridBagConstraints.HORIZONTAL;
            gbc_LblAdc1In3.insets = new Insets(0, 0, 5, 0);
            gbc_LblAdc1In3.gridx = 1;
            gbc_LblAdc1In3.gridy = 1;
        pnlAdc.add(mLblAdc1In3, gbc_LblAdc1In3);

        JLabel lblAdc1In4 = new JLabel("ADC1_IN4:");
        GridBagConstraints gbc_lblAdc1In4 = new GridBagConstraints();
            gbc_lblAdc1In4.fill = GridBagConstraints.HORIZONTAL;
            gbc_lblAdc1In4.insets = new Insets(0, 0, 5, 5);
            gbc_lblAdc1In4.gridx = 0;
            gbc_lblAdc1In4.gridy = 2;
        pnlAdc.add(lblAdc1In4, gbc_lblAdc1In4);

        mLblAdc1In4 = new JLabel("...");
        GridBagConstraints gbc_LblAdc1In4 = new GridBagConstraints();
            gbc_LblAdc1In4.fill = GridBagConstraints.HORIZONTAL;
            gbc_LblAdc1In4.insets = new Insets(0, 0, 5, 0);
            gbc_LblAdc1In4.gridx = 1;
            gbc_LblAdc1In4.gridy = 2;
        pnlAdc.add(mLblAdc1In4, gbc_LblAdc1In4);

        JLabel lblVdd = new JLabel("VDD:");
        GridBagConstraints gbc_lblVdd = new GridBagConstraints();
            gbc_lblVdd.fill = GridBagConstraints.HORIZONTAL;
            gbc_lblVdd.insets = new Insets(0, 0, 5, 5);
            gbc_lblVdd.gridx = 0;
            gbc_lblVdd.gridy = 3;
        pnlAdc.add(lblVdd, gbc_lblVdd);

        mLblVdd = new JLabel("...");
        GridBagConstraints gbc_LblVdd = new GridBagConstraints();
            gbc_LblVdd.fill = GridBagConstraints.HORIZONTAL;
            gbc_LblVdd.insets = new Insets(0, 0, 5, 0);
            gbc_LblVdd.gridx = 1;
            gbc_LblVdd.gridy = 3;
        pnlAdc.add(mLblVdd, gbc_LblVdd);

        // Check boxes start disabled, so no LED command can be sent until onConnection(true)
        // enables them.
        enableDisableComponents(false);

        // One listener is shared by all eight boxes, so a click on any single box resends the full
        // state of all eight, not just the changed one.
        ActionListener actListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onLedStateChanged();
            }
        };
        mCheckBoxLed1.addActionListener(actListener);
        mCheckBoxLed2.addActionListener(actListener);
        mCheckBoxLed3.addActionListener(actListener);
        mCheckBoxLed4.addActionListener(actListener);
        mCheckBoxLed5.addActionListener(actListener);
        mCheckBoxLed6.addActionListener(actListener);
        mCheckBoxLed7.addActionListener(actListener);
        mCheckBoxLed8.addActionListener(actListener);

        // Polls the ADC values while connected
        ActionListener taskPerformer = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Ticks do nothing while disconnected; an IOException from getAdc is dropped, and
                // the next tick 250 ms later tries again.
                if (mIsConnected) {
                    try {
                        mCtrl.getAdc();
                    } catch (IOException e) {                        
                    }
                }
            }
        };
        // The timer is not kept in a field, so nothing in this class can stop it; it fires on the
        // Swing event thread four times a second from construction on.
        new Timer(250, taskPerformer).start();
    }

    /**
     * Index i holds the state of LED number i+1; for example, with only LED1 and LED3 ticked the
     * array is {true, false, true, false, false, false, false, false}. If setLeds throws, the
     * trace is printed and the boxes keep the user's ticks even though nothing was sent.
     */
    private void onLedStateChanged() {
        boolean[] states = new boolean[8];
            states[0] = mCheckBoxLed1.isSelected();
            states[1] = mCheckBoxLed2.isSelected();
            states[2] = mCheckBoxLed3.isSelected();
            states[3] = mCheckBoxLed4.isSelected();
            states[4] = mCheckBoxLed5.isSelected();
            states[5] = mCheckBoxLed6.isSelected();
            states[6] = mCheckBoxLed7.isSelected();
            states[7] = mCheckBoxLed8.isSelected();
        try {
            mCtrl.setLeds(states);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the check boxes are toggled; the readout labels stay enabled and keep their last text
     * after a disconnect.
     */
    private void enableDisableComponents(boolean state) {
        mCheckBoxLed1.setEnabled(state);
        mCheckBoxLed2.setEnabled(state);
        mCheckBoxLed3.setEnabled(state);
        mCheckBoxLed4.setEnabled(state);
        mCheckBoxLed5.setEnabled(state);
        mCheckBoxLed6.setEnabled(state);
        mCheckBoxLed7.setEnabled(state);
        mCheckBoxLed8.setEnabled(state);
    }

    private JCheckBox mCheckBoxLed1;
    private JCheckBox mCheckBoxLed2;
    private JCheckBox mCheckBoxLed3;
    private JCheckBox mCheckBoxLed4;
    private JCheckBox mCheckBoxLed5;
    private JCheckBox mCheckBoxLed6;
    private JCheckBox mCheckBoxLed7;
    private JCheckBox mCheckBoxLed8;
    private JLabel mLblAdc1In2;
    private JLabel mLblAdc1In3;
    private JLabel mLblAdc1In4;
    private JLabel mLblVdd;
    
    //******* ICTRL FUNCTIONS  ********
    @Override
    public void onConnection(boolean result) {
        // A failed connection is handled the same way as a disconnect: polling is off and the
        // boxes are disabled.
        if(result) {
            mIsConnected = true;
            enableDisableComponents(true);
        }
        else {
            mIsConnected = false;
            enableDisableComponents(false);
        }        
    }

    @Override
    public void onAdcReceived(int adc2, int adc3, int adc4, int vdd) {
        // Readings are shown as received with "mV" appended, so a vdd of 2950 appears as "2950mV".
        mLblAdc1In2.setText("" + adc2 + "mV");
        mLblAdc1In3.setText("" + adc3 + "mV");
        mLblAdc1In4.setText("" + adc4 + "mV");
        mLblVdd.setText("" + vdd + "mV");
        if (vdd < 2900) {
            System.out.println("vdd: " + vdd + "mV");
        } else if (vdd > 3000) {
            System.out.println("vdd: " + vdd + "mV");
        } else {
            System.out.println("vdd: " + vdd + "mV");
        }
    }

    @Override
    public void onDisconection() {
        // Clearing the flag makes the next timer tick skip getAdc.
        mIsConnected = false;
        enableDisableComponents(false);
    }

    @Override
    public void onLedStatusReceived(boolean[] states) {
        // Assumes the array has at least eight entries; a shorter one throws
        // ArrayIndexOutOfBoundsException here, before any box is updated.
        System.out.println("onLedStatusReceived, " + states[0] + " " + states[1] + " " + states[2] + " " + states[3] + " " + states[4] + " " + states[5] + " " + states[6] + " " + states[7]);
        // setSelected does not fire an ActionEvent, so mirroring the reported state does not
        // trigger onLedStateChanged and send the states back.
        mCheckBoxLed1.setSelected(states[0]);
        mCheckBoxLed2.setSelected(states[1]);
        mCheckBoxLed3.setSelected(states[2]);
        mCheckBoxLed4.setSelected(states[3]);
        mCheckBoxLed5.setSelected(states[4]);
        mCheckBoxLed6.setSelected(states[5]);
        mCheckBoxLed7.setSelected(states[6]);
        mCheckBoxLed8.setSelected(states[7]);
        
    }

    @Override
    public void onAccReceived(float accX, float accY, float accZ) {
        // Not used in this panel
    }

}
