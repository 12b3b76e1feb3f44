/*
 * Shows network devices found by a CtrlNetConfig in a table and opens an edit dialog for any one
 * of them. The constructor registers the panel as the controller's listener. The controller's
 * callbacks then clear the table when discovery starts and prepend one row per device found.
 * Discovery runs once after construction and again on each press of Discover.
 */
package com.pelderen.tools.netconfig.view;

import com.pelderen.lib.components.JTableWithComponentCells;
import com.pelderen.tools.netconfig.ctrl.CtrlNetConfig;
import com.pelderen.tools.netconfig.model.Device;
import com.pelderen.tools.netconfig.model.NetConfig;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class ViewNetConfig extends JPanel implements CtrlNetConfig.ICtrlNetConfig {

	private static final long serialVersionUID = -3080257581100668831L;
	
	CtrlNetConfig mCtrl;
	private DefaultTableModel mTableModel;
	private JTable mTableDevices;

	/**
	 * Create the panel.
	 */
	public ViewNetConfig(CtrlNetConfig ctrl) {
		mCtrl = ctrl;
		mCtrl.addListener(this);
		initComponents();
		setPreferredSize(new Dimension(800,300));
	}

	private void initComponents()
	{
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0};
		// Column 1 and row 0 take all spare space, so the table grows with the panel while the
		// button row keeps its natural height; the trailing Double.MIN_VALUE entries belong to
		// GridBagLayout's extra column and row.
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
	
		JScrollPane scrollPaneTableDevices = new JScrollPane();
		GridBagConstraints gbc_scrollPaneTable = new GridBagConstraints();
		// Spanning both columns lets the table stretch across the full width above the button in
		// column 0.
		gbc_scrollPaneTable.gridwidth = 2;
		gbc_scrollPaneTable.insets = new Insets(0, 0, 5, 5);
		gbc_scrollPaneTable.fill = GridBagConstraints.BOTH;
		gbc_scrollPaneTable.gridx = 0;
		gbc_scrollPaneTable.gridy = 0;
		add(scrollPaneTableDevices, gbc_scrollPaneTable);
		{
			mTableDevices = new JTableWithComponentCells();
			// Rows of 32 pixels leave room for the Edit button placed in each row.
			mTableDevices.setRowHeight(32);
			mTableDevices.setShowGrid(true);
			mTableDevices.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
			mTableModel = new DefaultTableModel(new Object[][] {}, new String[] { "MAC", "Name",
					"IP", "Mask", "Gateway", "DNS", "DHCP", "Edit" });
			mTableDevices.setModel(mTableModel);
			{
				final JButton btnDiscover = new JButton("Discover");
				btnDiscover.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						mCtrl.discoverDevices();
					}
				});
				scrollPaneTableDevices.setViewportView(mTableDevices);
				{
					GridBagConstraints gbc_btnDiscover = new GridBagConstraints();
					gbc_btnDiscover.insets = new Insets(0, 0, 0, 5);
					gbc_btnDiscover.gridx = 0;
					gbc_btnDiscover.gridy = 1;
					add(btnDiscover, gbc_btnDiscover);
				}
			}
		}
		// Queuing the first discovery on the event thread lets construction finish, so mTableModel
		// and mTableDevices exist before any callback uses them.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mCtrl.discoverDevices();
			}
		});
	}

	@Override
	public void onDevicesDiscoverStarted() {
		// Clearing the data vector directly sends no row events, so the structure-changed event
		// makes the table drop its old rows and rebuild its columns.
		mTableModel.getDataVector().clear();
		mTableModel.fireTableStructureChanged();
	}

	@Override
	public void onDevicesDiscovered(final Device device) {
		final NetConfig config = device.getConfig();
		
		JButton btnEdit = new JButton("Edit");
		btnEdit.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// An open cell editor is stopped before the dialog opens, so the edit in progress
				// is committed first.
				if (mTableDevices.isEditing())
					mTableDevices.getCellEditor().stopCellEditing();
				DlgNetConfigEdit dlg = new DlgNetConfigEdit(SwingUtilities.getWindowAncestor(ViewNetConfig.this), device, mCtrl);
				// With APPLICATION_MODAL, setVisible blocks until the dialog is closed.
				dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				dlg.setVisible(true);
			}
		});
		
		// Each row goes in at index 0, so the newest device is listed first; each text gets a
		// leading space, and DHCP shows as true or false.
		mTableModel.insertRow(
				0,
				new Object[] { 
						new JLabel(" " + device.getMacAddr()),
						new JLabel(" " + config.getDeviceName()),
						new JLabel(" " + config.getIpAddr()),
						new JLabel(" " + config.getMask()),
						new JLabel(" " + config.getGatewayIpAddr()),
						new JLabel(" " + config.getDnsIpAddr()),
						new JLabel(" " + config.isDhcpEnabled()),
						btnEdit
					});
	}

	@Override
	public void onDevicesDiscoverFinished() {
	}

	@Override
	public void onSetConfigStarted() {
	}

	@Override
	public void onSetConfigFinished(boolean result) {
		// The result is only printed to standard output.
		System.out.println("onSetConfigFinished " + result);
	}
}
