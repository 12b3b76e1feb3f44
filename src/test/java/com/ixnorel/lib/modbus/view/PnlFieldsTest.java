package com.ixnorel.lib.modbus.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import stubs.nef210.Nef210;

class PnlFieldsTest {

	@Test
	void showsTheGroupValuesAndAWrittenValueReadsBack() throws Exception {
		Nef210 nef = new Nef210(0).start();
		ModbusCtrl ctrl = new ModbusCtrl(new SerialPortOverTcp() {
			@Override
			public List<String> getPortNames() {
				return new ArrayList<String>();
			}
		});
		ModbusTableLoader table = new ModbusTableLoader(getClass().getResourceAsStream("/com/ixnorel/lib/resources/tables/Nef210ModbusTable.csv"));
		List<ModbusField> settings = new ArrayList<>();
		for (ModbusField f : table.getFields().subList(1, table.getFields().size())) {
			if (f.getFieldType() == ModbusField.FIELD_TYPE.GROUP) break;
			settings.add(f);
		}
		PnlFields pnl = new PnlFields(ctrl, table.getFields().get(0), settings, null, IxnorelTypes.Device.NEF210);
		pnl.onSelectionStateChanged(true);
		ctrl.setConfiguration(1, "tcp://127.0.0.1:" + nef.getPort() + " [NEF210]", null, null, null, null);
		ctrl.open(IxnorelTypes.Device.NEF210);
		try {
			Component[] row = row(pnl, "Power-on delay:");
			waitForText((JLabel) row[1], "100ms");
			SwingUtilities.invokeAndWait(() -> {
				((JTextField) row[2]).setText("20");
				((JButton) row[3]).doClick();
			});
			waitForText((JLabel) row[1], "20ms");
			assertEquals("20ms", ((JLabel) row[1]).getText());
		} finally {
			ctrl.close();
			nef.close();
		}
	}

	/** The name label, value label, editor and Write button of a field's row. */
	static Component[] row(PnlFields pnl, String name) {
		Component[] all = pnl.getComponents();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof JLabel && name.equals(((JLabel) all[i]).getText())) {
				return new Component[] { all[i], all[i + 1], all[i + 2], all[i + 3] };
			}
		}
		throw new AssertionError(name);
	}

	static void waitForText(JLabel label, String text) throws InterruptedException {
		for (int i = 0; i < 50 && !text.equals(label.getText()); i++) {
			Thread.sleep(50);
		}
	}
}
