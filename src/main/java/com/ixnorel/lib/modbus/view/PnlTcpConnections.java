/*
 * A panel where the user enters a host, port and name, registers that TCP connection with
 * SerialPortOverTcp, and sees the registered connections in a table with a Delete button in each
 * row. Adding a connection rebuilds the whole table from SerialPortOverTcp.listConections(). The
 * table is also rebuilt whenever onSelectionStateChanged reports the panel as selected. Each row's
 * Delete button removes its connection from SerialPortOverTcp and then drops only its own row. The
 * panel keeps no list of its own, so every rebuild takes the SerialPortOverTcp registry as the
 * source.
 */
package com.ixnorel.lib.modbus.view;

import com.pelderen.lib.components.JTableWithComponentCells;
import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp;
import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp.Connection;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * This panel is for listing TCP/IP connections to remote devices
 */
public class PnlTcpConnections extends JPanel implements IPanelSelection {

  private static final long serialVersionUID = -8102542547134889935L;

  private JTextField mTextHost;
  private JTextField mTextName;
  private JSpinner mSpinnerPort;

  // Columns index of the connection table
  private static final int TABLE_IDX_HOST = 0;
  /**
   * These indexes must follow the order of the header names and of the columnEditables array given
   * to the model; TABLE_IDX_DELETE is also used to find a row's button when deleting.
   */
  private static final int TABLE_IDX_PORT = 1;
  private static final int TABLE_IDX_NAME = 2;
  private static final int TABLE_IDX_DELETE = 3;

  /** Table of registered connections */
  private JTable mTableConnections;

  /* Model of the table */
  private DefaultTableModel mTableConnectionsModel;

  public PnlTcpConnections() {
    initComponents();
  }

  /**
   * Initialize the panel
   */
  private void initComponents() {
    GridBagLayout gridBagLayout = new GridBagLayout();
    // One stretching column; row 0 (the input bar) keeps its preferred height and row 1 (the
    // table) takes all extra height, with the trailing Double.MIN_VALUE entries closing the weight
    // arrays.
    gridBagLayout.columnWidths = new int[] { 0, 0 };
    gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
    gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
    gridBagLayout.rowWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
    setLayout(gridBagLayout);

    JPanel pnlButtons = new JPanel();
    FlowLayout flowLayout = (FlowLayout) pnlButtons.getLayout();
    flowLayout.setAlignment(FlowLayout.LEFT);
    GridBagConstraints gbc_pnlButtons = new GridBagConstraints();
    gbc_pnlButtons.insets = new Insets(0, 0, 5, 0);
    gbc_pnlButtons.fill = GridBagConstraints.BOTH;
    gbc_pnlButtons.gridx = 0;
    gbc_pnlButtons.gridy = 0;
    add(pnlButtons, gbc_pnlButtons);

    JButton btnAddConnection = new JButton("Add connection");
    btnAddConnection.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        addTcpConnection();
      }
    });
    pnlButtons.add(btnAddConnection);

    JLabel lblHost = new JLabel("Host:");
    pnlButtons.add(lblHost);

    mTextHost = new JTextField("0.0.0.0");
    pnlButtons.add(mTextHost);
    mTextHost.setColumns(10);

    JLabel lblPort = new JLabel("Port:");
    pnlButtons.add(lblPort);

    mSpinnerPort = new JSpinner();
    // Starts at 502 and limits input to 1..65535, so addTcpConnection always reads a port in that
    // range.
    mSpinnerPort.setModel(new SpinnerNumberModel(502, 1, 65535, 1));
    mSpinnerPort.setMinimumSize(new Dimension(128, 28));
    pnlButtons.add(mSpinnerPort);

    JLabel lblName = new JLabel("Name:");
    pnlButtons.add(lblName);

    mTextName = new JTextField();
    pnlButtons.add(mTextName);
    mTextName.setColumns(10);

    JScrollPane scrollPane = new JScrollPane();
    // Set scroll increment value (else set to 1 by default)
    scrollPane.getVerticalScrollBar().setUnitIncrement(16);

    GridBagConstraints gbc_pnlEventsHolder = new GridBagConstraints();
    gbc_pnlEventsHolder.fill = GridBagConstraints.BOTH;
    gbc_pnlEventsHolder.gridx = 0;
    gbc_pnlEventsHolder.gridy = 1;
    add(scrollPane, gbc_pnlEventsHolder);

    mTableConnections = new JTableWithComponentCells();
    mTableConnections.setShowGrid(true);
    mTableConnections.setRowHeight(24);
    mTableConnections.setAutoCreateRowSorter(true);
    mTableConnections.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    mTableConnectionsModel = new DefaultTableModel(
        new Object[][] {},
        new String[] {"Host", "Port", "Name", "Delete"}) {
      private static final long serialVersionUID = -8758596760953369380L;
      // Only the Delete column is editable; host, port and name cannot be changed in place and
      // need a delete and re-add.
      boolean[] columnEditables = new boolean[] { false, false, false, true };

      @Override
      public boolean isCellEditable(int row, int column) {
        return columnEditables[column];
      }

      @Override
      public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
          case TABLE_IDX_HOST:
            return String.class;
          case TABLE_IDX_PORT:
            return String.class;
          case TABLE_IDX_NAME:
            return String.class;
          case TABLE_IDX_DELETE:
            return JButton.class; // Deletion button
          default:
            return Object.class;
        }
      }
    };
    mTableConnections.setModel(mTableConnectionsModel);
    mTableConnections.setRowSorter(new TableRowSorter<DefaultTableModel>(mTableConnectionsModel));
    setTableColumnWidth();
    scrollPane.setViewportView(mTableConnections);
  }

  private void addTcpConnection() {
    // Host and name text are taken as typed, with no trimming or check for empty text.
    Connection connection = new Connection(
        mTextHost.getText(), // Host
        ((Number) mSpinnerPort.getValue()).intValue(), // Port
        mTextName.getText()); // Name

    SerialPortOverTcp.addConnection(connection);

    // The table is rebuilt from the registry rather than appending one row, so it shows whatever
    // addConnection actually kept.
    refreshPorts();
  }

  private void refreshPorts() {
    List<Connection> connections = SerialPortOverTcp.listConections();

    // Remove all existing connections rows
    mTableConnectionsModel.getDataVector().removeAllElements();
    mTableConnectionsModel.fireTableDataChanged();

    // Add all connections as new rows in the table
    for (Connection connection : connections) {
      // Each call creates a new Delete button and listener, so a rebuild replaces all buttons of
      // the previous rows.
      addRowToTable(connection);
    }
  }

  private void addRowToTable(final Connection connection) {
    final JButton btnDelete = new JButton("Delete");

    Object[] row = new Object[] {
        connection.getRemoteHost(),
        connection.getRemotePort(),
        connection.getName(),
        btnDelete
    };
    mTableConnectionsModel.addRow(row);

    // The listener captures this row's connection and button, so it needs no row index at creation
    // time.
    btnDelete.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Delete connection
        SerialPortOverTcp.removeConnection(connection);

        // Delete the row holding this button (its index shifts when other rows are removed)
        for (int i = 0; i < mTableConnectionsModel.getRowCount(); i++) {
          // The search runs on the model by button identity, not on the sorted view, so sorting
          // never affects which row is removed; e.g. with rows A, B, C, after deleting A the
          // button of B is found at index 0.
          if (mTableConnectionsModel.getValueAt(i, TABLE_IDX_DELETE) == btnDelete) {
            mTableConnectionsModel.removeRow(i);
            break;
          }
        }
      }
    });

  }

  private void setTableColumnWidth() {
  }

  @Override
  public void onSelectionStateChanged(boolean state) {
    // Only becoming selected triggers a rebuild; deselection leaves the table as it is.
    if (state) {
      refreshPorts();
    }
  }

}
