/*
 * Builds the top-level panel: a Connect/Disconnect button and a combo box of discovered USB device
 * interfaces sit above a tabbed pane holding the accelerometer and LED panels, all sharing one
 * controller. The button's caption records the connection state. A click disables the button, then
 * either asks the controller to connect to the selected interface or asks it to disconnect. The
 * button comes back only when the controller reports through onConnection or onDisconection, or at
 * once if no device is selected. The device list is filled once, during construction.
 */
package com.pelderen.examples.stm32f3discovery.view;

import com.pelderen.examples.stm32f3discovery.ctrl.Ctrl;
import com.pelderen.lib.usb.LibUsb;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class View extends JPanel implements Ctrl.ICtrl {
    private static final long serialVersionUID = -8293768492659106963L;

    /**
     * The controller.
     */
    Ctrl mCtrl;

    public View(Ctrl controller) {
        super();

        mCtrl = controller;
        mCtrl.addListener(this);

        initComponents();

        setPreferredSize(new Dimension(600, 400));
    }

    private void initComponents() {
        GridBagLayout thisLayout = new GridBagLayout();
        thisLayout.columnWidths = new int[]{0, 128, 0, 0};
        // Four zero minimum row heights; row 1 has weight 1.0, so the tabbed pane takes the spare
        // height, and column 2 with weight 1.0 takes the spare width.
        thisLayout.rowHeights = new int[4];
        thisLayout.columnWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
        thisLayout.rowWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
        setLayout(thisLayout);

        mBtnConnect = new JButton("Connect");
        mBtnConnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Disable button
                mBtnConnect.setEnabled(false);

                // compareTo returning 0 means the caption equals the connect text, so the button's
                // label decides which action a click performs.
                if (mBtnConnect.getText().compareTo(BTN_STRING_CONNECT) == 0) {
                    LibUsb.DeviceInterface deviceInterface = (LibUsb.DeviceInterface)mComboUsb.getSelectedItem();

                    // An empty combo box gives null here; the button is re-enabled straight away
                    // because no controller call was made and so no callback will follow.
                    if (deviceInterface == null) {
                        mBtnConnect.setEnabled(true);
                    } else {
                        mCtrl.connect(deviceInterface);
                    }
                } else {
                    if (mBtnConnect.getText().compareTo(BTN_STRING_DISCONNECT) == 0) {
                        mCtrl.disconnect();
                    }
                }
            }
        });
        GridBagConstraints gbc_BtnConnect = new GridBagConstraints();
            gbc_BtnConnect.fill = GridBagConstraints.HORIZONTAL;
            gbc_BtnConnect.insets = new Insets(0, 0, 5, 5);
            gbc_BtnConnect.gridx = 0;
            gbc_BtnConnect.gridy = 0;
        add(mBtnConnect, gbc_BtnConnect);

        {
            mComboUsb = new JComboBox<>();
        }
        GridBagConstraints gbc_mComboUsb = new GridBagConstraints();
            gbc_mComboUsb.insets = new Insets(0, 0, 5, 5);
            gbc_mComboUsb.fill = GridBagConstraints.HORIZONTAL;
            gbc_mComboUsb.gridx = 1;
            gbc_mComboUsb.gridy = 0;
        add(mComboUsb, gbc_mComboUsb);

        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);

        GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
            // Spans all three columns, below both the button and the combo box.
            gbc_tabbedPane.gridwidth = 3;
            gbc_tabbedPane.insets = new Insets(0, 0, 5, 5);
            gbc_tabbedPane.fill = GridBagConstraints.BOTH;
            gbc_tabbedPane.gridx = 0;
            gbc_tabbedPane.gridy = 1;
        add(tabbedPane, gbc_tabbedPane);

        // Both tabs receive the same controller; PnlLeds registers itself as a listener in its
        // constructor, so its callbacks arrive alongside this view's.
        tabbedPane.addTab("Accelerometer", new PnlAcc(mCtrl));
        tabbedPane.addTab("Leds", new PnlLeds(mCtrl));

        enableDisableComponents(false);

        onRefreshUsbList();
    }

    private void enableDisableComponents(boolean state) {

    }

    private void onRefreshUsbList() {
        // Only interfaces matching the vendor-specific class and comm subclass are listed; this
        // runs once from initComponents, so devices attached later do not appear.
        List<LibUsb.DeviceInterface> deviceInterface = LibUsb.discoverByClass(LibUsb.CLASS_VEND_SPECIFIC, LibUsb.SUB_CLASS_COMM);
          
        // Clearing first means a repeated call replaces the list instead of appending duplicate
        // entries.
        mComboUsb.removeAllItems();
        for (LibUsb.DeviceInterface device : deviceInterface) {
            mComboUsb.addItem(device);
        }
    }

    private final String BTN_STRING_CONNECT = "Connect";
    private final String BTN_STRING_DISCONNECT = "Disconnect";
    private JButton mBtnConnect;
    private JComboBox<LibUsb.DeviceInterface> mComboUsb;

    // ******** ICTRL FUNCTIONS ********
    @Override
    public void onConnection(boolean result) {
        // Re-enables the button after a pending connect; on failure the caption returns to
        // Connect, so the next click retries the connection.
        mBtnConnect.setEnabled(true);
        if (result) {
            mBtnConnect.setText(BTN_STRING_DISCONNECT);
            enableDisableComponents(true);
        } else {
            mBtnConnect.setText(BTN_STRING_CONNECT);
            enableDisableComponents(false);
        }
    }

    @Override
    public void onDisconection() {
        // Resets the button to the Connect state whatever started the disconnect, so the next
        // click reconnects.
        mBtnConnect.setEnabled(true);
        mBtnConnect.setText(BTN_STRING_CONNECT);
        enableDisableComponents(false);
    }

    @Override
    public void onLedStatusReceived(boolean[] states) {
        // Not used in this panel
    }

    @Override
    public void onAccReceived(float accX, float accY, float accZ) {
        // Not used in this panel
    }

    @Override
    public void onAdcReceived(int adc2, int adc3, int adc4, int vdd) {
        // Not used in this panel
    }

}
