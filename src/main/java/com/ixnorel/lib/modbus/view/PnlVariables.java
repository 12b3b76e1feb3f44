package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel for displaying list of Modbus variables
 */
public class PnlVariables extends JPanel implements ModbusCtrl.IModbusCtrl, IPanelSelection {
  private static final long serialVersionUID = 1622403300812123085L;

  private final ModbusCtrl mCtrl;
  private final List<ModbusField> mGroupNames;
  private final List<List<ModbusField>> mGroupFields;
  private JTabbedPane mTabbedPane;
  private boolean mIsShowManufactuter;
  private Preferences mPref;
  private IxnorelTypes.Device mDevice;

  /**
   * Create the panel.
   *
   * @param ctrl MODBUS controller
   * @param tableLoader Table of Modbus registers to be displayed
   * @param showManufacturer Indicate if we are in manufacturer mode
   * @param pref User preferences
   * @param device Device type
   */
  public PnlVariables(
      final ModbusCtrl ctrl,
      final ModbusTableLoader tableLoader,
      final boolean showManufacturer,
      final Preferences pref,
      final IxnorelTypes.Device device) {
    // Create contener list for holding group names
    mGroupNames = new ArrayList<>();
    // Create contener list for holding fields according to their group
    mGroupFields = new ArrayList<>();
    // Create mandatory group for ungroupped fields
    mGroupNames.add(new ModbusField(ModbusField.FIELD_TYPE.GROUP, "Ungroupped", 0, ModbusField.MODBUS_TYPE.UNDEFINED,
        ModbusField.USER_TYPE.UNDEFINED, null, 0d, 0d, 0d, "", null));

    // Fill groupped field into the list
    List<ModbusField> currentGroupList = new ArrayList<>(); // Add default ungroupped group
    mGroupFields.add(currentGroupList);

    mCtrl = ctrl;
    // registring this panel as a listener for modbus events
    mCtrl.addListener(this);
    mIsShowManufactuter = showManufacturer;
    mPref = pref;
    mDevice = device;

    List<ModbusField> fields = tableLoader.getFields();

    for (ModbusField modbusField : fields) {
      // Is this a group ?
      if (modbusField.getFieldType() == ModbusField.FIELD_TYPE.GROUP) {

        // Skip group if it is flagged as hidden
        if (modbusField.getAttributes().contains(ModbusField.ATTRIBUTE.HIDEN)) {
          currentGroupList = null;
          continue;
        }

        // Skipe group if it is flagged as manufacturer’s and mode is not manufacturer
        if (modbusField.getAttributes().contains(ModbusField.ATTRIBUTE.IS_MANUFACTURER)
            && !mIsShowManufactuter) {
          currentGroupList = null;
          continue;
        }
        // Add group name to the group list holder
        mGroupNames.add(modbusField);
        // Allocate list for the group
        currentGroupList = new ArrayList<>();
        // Add this list in the group holder
        mGroupFields.add(currentGroupList);

      } else {

        // Skip field if group is null
        if (currentGroupList == null) {
          continue;
        }

        // Add this field to the current group
        currentGroupList.add(modbusField);
      }
    }

    initComponents();
  }

  /** Initialize components */
  private void initComponents() {
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

    mTabbedPane = new JTabbedPane(JTabbedPane.TOP);
    add(mTabbedPane);

    // Add tabs
    for (int i = 0; i < mGroupFields.size(); i++) {
      // Create group only if it contains an item
      if (mGroupFields.get(i).size() > 0) {
        // Add panel for managing group items
        PnlFields pnl = new PnlFields(mCtrl, mGroupNames.get(i), mGroupFields.get(i), mPref, mDevice);
        mTabbedPane.addTab(mGroupNames.get(i).getName(), null, pnl, null);
      }
    }

    mTabbedPane.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent event) {
        int idx = mTabbedPane.getSelectedIndex();
        // Update the selection state for all panels
        for (int i = 0; i < mTabbedPane.getComponentCount(); i++) {
          try {
            IPanelSelection sel = (IPanelSelection) mTabbedPane.getComponent(i);
            sel.onSelectionStateChanged(idx == i);
          } catch (Exception e) {
            // Skip this panel if it does not support the panel selection interface
          }
        }
      }
    });
  }

  public void refreshAllFields() {
  }

  @Override
  public void onPortOpen(boolean result) {
    if (result) {
      // Modebus port has just been open
      refreshAllFields();
    }
  }

  @Override
  public void onPortClose() {
  }

  @Override
  public void onRxPkt() {
    // Nothing to do

  }

  @Override
  public void onTxPkt() {
    // Nothing to do

  }

  @Override
  public void onSelectionStateChanged(boolean state) {
    int idx = mTabbedPane.getSelectedIndex();
    // Update the selection state for all panels
    for (int i = 0; i < mTabbedPane.getComponentCount(); i++) {
      try {
        IPanelSelection sel = (IPanelSelection) mTabbedPane.getComponent(i);
        sel.onSelectionStateChanged(idx == i && state);
      } catch (Exception e) {
        // Skip this panel if it does not support the panel selection interface
      }
    }
  }
}
