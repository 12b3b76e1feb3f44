package com.ixnorel.lib.common.view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.view.PnlMbMessage;
import com.pelderen.lib.Offset;

import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class PnlMessagesTest {

	@Test
	void showsOnlyTheActiveMessagesAndBearsUnreadFields() throws Exception {
		ModbusField trip = new ModbusField(ModbusField.FIELD_TYPE.FIELD, "trip", 1, ModbusField.MODBUS_TYPE.DISC_IN, ModbusField.USER_TYPE.TCS, null, 0, 1, 1, "", null);
		ModbusField fail = new ModbusField(ModbusField.FIELD_TYPE.FIELD, "fail", 2, ModbusField.MODBUS_TYPE.DISC_IN, ModbusField.USER_TYPE.TCS, null, 0, 1, 1, "", null);
		PnlMessage msgTrip = new PnlMbMessage("Trip", "tripped", trip);
		PnlMessage msgFail = new PnlMbMessage("Fail", "failed", fail);
		PnlMessages messages = new PnlMessages(Arrays.asList(msgTrip, msgFail));

		messages.update();
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(contains(messages, msgTrip) || contains(messages, msgFail));

		trip.setUserValueFromRegister(new boolean[] { true, false }, new Offset());
		fail.setUserValueFromRegister(new boolean[] { false, true }, new Offset());
		messages.update();
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(contains(messages, msgTrip));
		assertFalse(contains(messages, msgFail));
	}

	static boolean contains(PnlMessages messages, PnlMessage message) {
		return List.of(messages.getComponents()).contains(message);
	}
}
