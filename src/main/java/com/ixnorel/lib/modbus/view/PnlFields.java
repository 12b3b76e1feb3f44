package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusDateAndTime;
import com.ixnorel.lib.modbus.model.ModbusField;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Panel showing the fields and subgroups of one group of the Modbus table.
 * The values are read while the panel is shown and the port is open; fields
 * marked REFRESH_AUTO are read again every second. Coils and holding registers
 * can be written; the written field is read back, with the fields marked REFRESH_ON_WRITE.
 */
public class PnlFields extends JPanel implements ModbusCtrl.IModbusCtrl, IPanelSelection, ActionListener {
	private static final long serialVersionUID = 1622403300812123086L;
	private final ModbusCtrl mCtrl;
	private final ModbusField mGroup;
	private final List<ModbusField> mFields;
	private final List<ModbusField> mFieldsToRead = new ArrayList<ModbusField>();
	private final List<ModbusField> mFieldsAuto = new ArrayList<ModbusField>();
	private final List<ModbusField> mFieldsOnWrite = new ArrayList<ModbusField>();
	private final Map<ModbusField, JLabel> mLabels = new HashMap<ModbusField, JLabel>();
	private final List<JComponent> mWriteComponents = new ArrayList<JComponent>();
	private final Preferences mPref;
	private final IxnorelTypes.Device mDevice;
	private boolean mIsPanelVisible = false;
	private volatile boolean mIsConnected = false;
	private volatile boolean mIsThreadRunning = false;

	/**
	 * Create the panel.
	 * @param ctrl MODBUS controller
	 * @param group The group shown
	 * @param fields The fields and subgroups of the group
	 * @param pref User preferences
	 * @param device Device type
	 */
	public PnlFields(ModbusCtrl ctrl, ModbusField group, List<ModbusField> fields, Preferences pref, IxnorelTypes.Device device) {
		mCtrl = ctrl;
		mGroup = group;
		mFields = fields;
		mPref = pref;
		mDevice = device;
		mCtrl.addListener(this);
		for (ModbusField field : mFields) {
			if (field.getFieldType() != ModbusField.FIELD_TYPE.FIELD) continue;
			if (field.getAttributes().contains(ModbusField.ATTRIBUTE.SET_ONLY)) continue;
			mFieldsToRead.add(field);
			if (field.getAttributes().contains(ModbusField.ATTRIBUTE.REFRESH_AUTO)) mFieldsAuto.add(field);
			if (field.getAttributes().contains(ModbusField.ATTRIBUTE.REFRESH_ON_WRITE)) mFieldsOnWrite.add(field);
		}
		initComponents();
		Timer timer = new Timer(1000, this);
		timer.start();
	}

	/**
	 * Init Swing components: one row per subgroup or field.
	 */
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{220, 160, 160, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0};
		setLayout(gridBagLayout);

		int row = 0;
		for (final ModbusField field : mFields) {
			if (field.getFieldType() == ModbusField.FIELD_TYPE.SUBGROUP) {
				JLabel lblSubgroup = new JLabel(field.getName());
				lblSubgroup.setFont(new Font("SansSerif", Font.BOLD, 13));
				GridBagConstraints gbc_lblSubgroup = new GridBagConstraints();
				gbc_lblSubgroup.fill = GridBagConstraints.HORIZONTAL;
				gbc_lblSubgroup.gridwidth = 4;
				gbc_lblSubgroup.insets = new Insets(row == 0 ? 0 : 10, 0, 5, 5);
				gbc_lblSubgroup.gridx = 0;
				gbc_lblSubgroup.gridy = row++;
				add(lblSubgroup, gbc_lblSubgroup);
				continue;
			}
			if (field.getFieldType() != ModbusField.FIELD_TYPE.FIELD) continue;

			JLabel lblName = new JLabel(field.getName() + ":");
			lblName.setFont(new Font("SansSerif", Font.ITALIC, 12));
			GridBagConstraints gbc_lblName = new GridBagConstraints();
			gbc_lblName.fill = GridBagConstraints.HORIZONTAL;
			gbc_lblName.insets = new Insets(0, 10, 5, 5);
			gbc_lblName.gridx = 0;
			gbc_lblName.gridy = row;
			add(lblName, gbc_lblName);

			JLabel lblValue = new JLabel(field.getAttributes().contains(ModbusField.ATTRIBUTE.SET_ONLY) ? "" : "...");
			lblValue.setFont(new Font("SansSerif", Font.BOLD, 12));
			GridBagConstraints gbc_lblValue = new GridBagConstraints();
			gbc_lblValue.fill = GridBagConstraints.HORIZONTAL;
			gbc_lblValue.insets = new Insets(0, 0, 5, 5);
			gbc_lblValue.gridx = 1;
			gbc_lblValue.gridy = row;
			add(lblValue, gbc_lblValue);
			mLabels.put(field, lblValue);

			if (field.getModbusType() == ModbusField.MODBUS_TYPE.COIL || field.getModbusType() == ModbusField.MODBUS_TYPE.HOLD_REG) {
				final JComponent editor;
				if (field.getUserType() == ModbusField.USER_TYPE.STRING_MAP) {
					editor = new JComboBox<String>(field.getMapStrings().toArray(new String[0]));
				} else {
					editor = new JTextField();
					if (field.getUserType() == ModbusField.USER_TYPE.IEC_TIME) {
						editor.setToolTipText("dd.MM.yyyy");
					} else if (field.getMinUserValue() < field.getMaxUserValue()) {
						editor.setToolTipText(ModbusField.DECIMAL_FORMAT.format(field.getMinUserValue()) + " to " 
								+ ModbusField.DECIMAL_FORMAT.format(field.getMaxUserValue()) + field.getUnit() 
								+ ", step " + ModbusField.DECIMAL_FORMAT.format(field.getStepSize()));
					}
				}
				GridBagConstraints gbc_editor = new GridBagConstraints();
				gbc_editor.fill = GridBagConstraints.HORIZONTAL;
				gbc_editor.insets = new Insets(0, 0, 5, 5);
				gbc_editor.gridx = 2;
				gbc_editor.gridy = row;
				add(editor, gbc_editor);

				JButton btnWrite = new JButton("Write");
				btnWrite.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onWrite(field, editor);
					}
				});
				GridBagConstraints gbc_btnWrite = new GridBagConstraints();
				gbc_btnWrite.insets = new Insets(0, 0, 5, 5);
				gbc_btnWrite.gridx = 3;
				gbc_btnWrite.gridy = row;
				add(btnWrite, gbc_btnWrite);
				mWriteComponents.add(editor);
				mWriteComponents.add(btnWrite);
			}
			row++;
		}

		JPanel pnlFiller = new JPanel();
		GridBagConstraints gbc_pnlFiller = new GridBagConstraints();
		gbc_pnlFiller.weighty = 1.0;
		gbc_pnlFiller.gridx = 0;
		gbc_pnlFiller.gridy = row;
		add(pnlFiller, gbc_pnlFiller);

		updateComponentState();
	}

	/**
	 * Get the value entered by the user, check it and write it to the device.
	 */
	@SuppressWarnings("unchecked")
	private void onWrite(final ModbusField field, JComponent editor) {
		final Object value;
		try {
			if (field.getUserType() == ModbusField.USER_TYPE.STRING_MAP) {
				value = ((JComboBox<String>) editor).getSelectedItem();
			} else if (field.getUserType() == ModbusField.USER_TYPE.IEC_TIME) {
				value = new ModbusDateAndTime(ModbusDateAndTime.DATE_FORMATTER_DATE_ONLY.parse(((JTextField) editor).getText().trim()));
			} else {
				double d = Double.parseDouble(((JTextField) editor).getText().trim());
				boolean isNumber = field.getUserType() != ModbusField.USER_TYPE.BITFIELD;
				if (isNumber && field.getMinUserValue() < field.getMaxUserValue() 
						&& (d < field.getMinUserValue() || d > field.getMaxUserValue())) {
					JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), field.getName() + " must be between " 
							+ ModbusField.DECIMAL_FORMAT.format(field.getMinUserValue()) + " and " 
							+ ModbusField.DECIMAL_FORMAT.format(field.getMaxUserValue()) + field.getUnit() + ".", "", JOptionPane.ERROR_MESSAGE);
					return;
				}
				value = d;
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), "Invalid value for " + field.getName() + ".", "", JOptionPane.ERROR_MESSAGE);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mCtrl.writeField(field, value);
					List<ModbusField> readBack = new ArrayList<ModbusField>(mFieldsOnWrite);
					if (mFieldsToRead.contains(field) && !readBack.contains(field)) readBack.add(field);
					mCtrl.readFields(readBack);
				} catch (Exception e) {
					e.printStackTrace();
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(PnlFields.this), "Write of " + field.getName() + " failed: " + e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
						}
					});
				}
				updateLabels();
			}
		}, "Write field").start();
	}

	/**
	 * Read the given fields off the event dispatch thread, then show them.
	 */
	private void read(final List<ModbusField> fields) {
		if (fields.isEmpty()) return;
		mIsThreadRunning = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mCtrl.readFields(fields);
				} catch (Exception e) {
					e.printStackTrace();
				}
				updateLabels();
				mIsThreadRunning = false;
			}
		}, "Read " + mGroup.getName()).start();
	}

	private void updateLabels() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (ModbusField field : mFieldsToRead) {
					if (field.getUserValue() == null) continue;
					mLabels.get(field).setText(field.isDataValid() ? field.getUserValueAsString() : "Invalid");
				}
			}
		});
	}

	private void updateComponentState() {
		for (JComponent component : mWriteComponents) {
			component.setEnabled(mIsConnected);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (mIsPanelVisible && mIsConnected && !mIsThreadRunning) {
			read(mFieldsAuto);
		}
	}

	@Override
	public void onSelectionStateChanged(boolean state) {
		mIsPanelVisible = state;
		if (state && mIsConnected) {
			read(mFieldsToRead);
		}
	}

	@Override
	public void onPortOpen(boolean result) {
		mIsConnected = result;
		updateComponentState();
		if (result && mIsPanelVisible) {
			read(mFieldsToRead);
		}
	}

	@Override
	public void onPortClose() {
		mIsConnected = false;
		updateComponentState();
	}

	@Override
	public void onRxPkt() {
	}

	@Override
	public void onTxPkt() {
	}
}
