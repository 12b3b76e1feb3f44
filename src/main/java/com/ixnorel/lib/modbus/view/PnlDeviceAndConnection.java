/*
 * Builds a two-by-two panel: connection settings at top left, the device picture with a manual
 * button at top right, identification at bottom left and diagnostics at bottom right. The
 * constructor stores its arguments and then calls initComponents, which creates the three child
 * panels. Those panels share the one ModbusCtrl, and the connection and identification panels also
 * share the device and preferences. onSelectionStateChanged forwards the selection state to the
 * three child panels. It relies on initComponents having assigned them first.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.pdf.PdfReader;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.Firmware;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Panel which groups the connection panel, the device image with its manual button,
 * the identification panel and the diagnostic panel.
 */
public class PnlDeviceAndConnection extends JPanel implements IPanelSelection {
	private static final long serialVersionUID = 8955158890102901279L;
	private final ModbusCtrl mCtrl;
	private final IxnorelTypes.Device mDevice;
	private PnlConnection mPnlConnection;
	private PnlDiagnostic mPnlDiagnostic;
	private PnlInfo mPnlInfo;
	private Preferences mPref;
	/**
	 * Kept only so it can be passed to PnlInfo, along with mHasRtc, mIsChooseFirmware and
	 * mIsEditSerial.
	 */
	private final Firmware mFirmware;
	private boolean mHasRtc;
	private boolean mIsChooseFirmware;
	private boolean mIsEditSerial;
	/**
	 * Read once from the device in the constructor. Null means the picture label stays empty.
	 */
	private String mDeviceImagePath;

	/**
	 * Create the panel.
	 * @param ctrl ModbusCtrl
	 * @param firmware Information about firmware
	 * @param hasRtc true if Device has RTC
	 * @param isChooseFirmware
	 * @param isEditSerial
	 * @param device
	 * @param pref
	 */
	public PnlDeviceAndConnection(ModbusCtrl ctrl,final Firmware firmware, final boolean hasRtc, final boolean isChooseFirmware, final boolean isEditSerial, final IxnorelTypes.Device device,Preferences pref) {
		mCtrl = ctrl;
		mFirmware = firmware;
		mHasRtc = hasRtc;
		mIsChooseFirmware=isChooseFirmware;
		mIsEditSerial=isEditSerial;
		mDevice=device;
		mPref = pref;
		// Copied before initComponents runs because initComponents reads it when it builds the
		// picture label.
		mDeviceImagePath = device.getImagePath();
		initComponents();
	}

	/**
	 * Init Swing Components
	 */
	private void initComponents() {
		// Fixed widths of 480 and 300 px and heights of 200 px size the two real columns and rows.
		// The trailing column has width 0 and weight 1.0, so it absorbs any extra width. Extra
		// height is shared by the rows weighted 1.0.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{480, 300, 0};
		gridBagLayout.rowHeights = new int[]{200, 200, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 1.0};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 1.0};
		setLayout(gridBagLayout);
		
		mPnlConnection = new PnlConnection(mCtrl,mDevice,mPref);
		mPnlConnection.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Connection", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlConncetion = new GridBagConstraints();
		gbc_pnlConncetion.fill = GridBagConstraints.BOTH;
		gbc_pnlConncetion.gridx = 0;
		gbc_pnlConncetion.gridy = 0;
		add(mPnlConnection, gbc_pnlConncetion);
		
		JPanel pnlDeviceImage = new JPanel();
		pnlDeviceImage.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Device", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		GridBagConstraints gbc_pnlDeviceImage = new GridBagConstraints();
		gbc_pnlDeviceImage.fill = GridBagConstraints.BOTH;
		gbc_pnlDeviceImage.gridx = 1;
		gbc_pnlDeviceImage.gridy = 0;
		add(pnlDeviceImage, gbc_pnlDeviceImage);
		// The button takes cell (0,0) at its natural size. The picture label spans columns 1 to 2
		// and rows 0 to 1. Column 2 and row 1 carry weight 1.0, so the label grows with the panel.
		GridBagLayout gbl_pnlDeviceImage = new GridBagLayout();
		gbl_pnlDeviceImage.columnWidths = new int[]{0, 0, 0, 0};
		gbl_pnlDeviceImage.rowHeights = new int[]{0, 0, 0};
		gbl_pnlDeviceImage.columnWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		gbl_pnlDeviceImage.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		pnlDeviceImage.setLayout(gbl_pnlDeviceImage);
		
		// Each icon is drawn as an HTML img tag pointing at a classpath URL. The resource must
		// exist, because toString is called on the lookup result.
		final JButton btnOperatorManual = new JButton("<html><img src=\""+getClass().getResource("/com/ixnorel/lib/resources/images/operator-manual-48.png").toString()+"\"></html>");
		btnOperatorManual.setToolTipText("Open device manual");
		btnOperatorManual.setBorderPainted(false);
		btnOperatorManual.setContentAreaFilled(false);
		// The system desktop opens the manual first. Only an IOException switches to
		// PdfReader.openFile with the same file.
		btnOperatorManual.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					Desktop.getDesktop().open(mDevice.getFileManual());
				} catch (IOException e1) {
					System.out.println("Opening with SumatraPDF");
					PdfReader.openFile(mDevice.getFileManual());
				}
			}
		});
		// Only enter and exit are handled. They swap between the normal icon and the highlighted
		// one. The button paints neither border nor background, so this swap is its only hover
		// feedback.
		btnOperatorManual.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {				
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				btnOperatorManual.setText("<html><img src=\""+getClass().getResource("/com/ixnorel/lib/resources/images/operator-manual-48.png").toString()+"\"></html>");				
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				btnOperatorManual.setText("<html><img src=\""+getClass().getResource("/com/ixnorel/lib/resources/images/operator-manual-hl-48.png").toString()+"\"></html>");				
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {				
			}
		});
		// Hidden when the device has no manual file, so the click handler is never reached with a
		// null file from the UI.
		btnOperatorManual.setVisible(mDevice.getFileManual()!=null);		
		GridBagConstraints gbc_btnOperatorManual = new GridBagConstraints();
		gbc_btnOperatorManual.insets = new Insets(0, 0, 5, 5);
		gbc_btnOperatorManual.gridx = 0;
		gbc_btnOperatorManual.gridy = 0;
		pnlDeviceImage.add(btnOperatorManual, gbc_btnOperatorManual);
		
		JLabel lblImage = new JLabel();
		// Without an image path the label gets no text and shows nothing, but it still keeps its
		// grid cell.
		if(mDeviceImagePath!=null){
			lblImage.setText("<html><img src=\""+mDeviceImagePath+"\"></html>");
		}
		GridBagConstraints gbc_lblImage = new GridBagConstraints();
		gbc_lblImage.fill = GridBagConstraints.BOTH;
		gbc_lblImage.gridwidth = 2;
		gbc_lblImage.gridheight = 2;
		gbc_lblImage.insets = new Insets(0, 0, 0, 5);
		gbc_lblImage.gridx = 1;
		gbc_lblImage.gridy = 0;
		pnlDeviceImage.add(lblImage, gbc_lblImage);
		
		
		
		// Receives all of the constructor's flags. The connection and diagnostic panels receive
		// fewer of them.
		mPnlInfo = new PnlInfo(mCtrl, mFirmware, mHasRtc, mIsChooseFirmware,mIsEditSerial,mDevice,mPref);
		mPnlInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Identification", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.fill = GridBagConstraints.BOTH;
		gbc_panel_1.gridx = 0;
		gbc_panel_1.gridy = 1;
		add(mPnlInfo, gbc_panel_1);
		
		
		mPnlDiagnostic = new PnlDiagnostic(mCtrl);
		mPnlDiagnostic.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Diagnostic", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(59, 59, 59)));
		GridBagConstraints gbc_PnlDiagnostic = new GridBagConstraints();
		gbc_PnlDiagnostic.fill = GridBagConstraints.BOTH;
		gbc_PnlDiagnostic.gridx = 1;
		gbc_PnlDiagnostic.gridy = 1;
		add(mPnlDiagnostic, gbc_PnlDiagnostic);
	}

	/**
	 * Propagates the state to the connection, diagnostic and identification panels in that order.
	 * The picture panel has no selection behaviour. This must not be called before initComponents
	 * has created the child panels.
	 */
	@Override
	public void onSelectionStateChanged(boolean state) {
		mPnlConnection.onSelectionStateChanged(state);
		mPnlDiagnostic.onSelectionStateChanged(state);
		mPnlInfo.onSelectionStateChanged(state);
	}

}
