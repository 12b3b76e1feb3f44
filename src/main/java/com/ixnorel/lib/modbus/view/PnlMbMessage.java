package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.view.PnlMessage;
import com.ixnorel.lib.modbus.model.ModbusField;

/**
 * Common alarm messages panel, active while its Modbus field is set.
 */
public class PnlMbMessage extends PnlMessage{
	private static final long serialVersionUID = -8653149737286304542L;
	ModbusField mModbusField;
	public PnlMbMessage(String title, String description, ModbusField field) {
		super(title, description);
		mModbusField = field;
	}
	@Override
	protected boolean isActive() {
		return mModbusField.getUserValueAsBool();
	}
}
