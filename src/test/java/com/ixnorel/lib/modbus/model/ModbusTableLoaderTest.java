package com.ixnorel.lib.modbus.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ModbusTableLoaderTest {

	@Test
	void shippedNef210TableHoldsEveryFieldTheToolLooksUp() {
		ModbusTableLoader table = new ModbusTableLoader(getClass().getResourceAsStream("/com/ixnorel/lib/resources/tables/Nef210ModbusTable.csv"));
		for (String ch : new String[] { "A", "B" }) {
			for (String name : new String[] { "Current rating CH %s", "Time-current characteristic CH %s", "Output state CH %s enable",
					"Output voltage CH %s", "Output current CH %s", "Current CH %s > 90%%", "Activated CH %s", "Fuse CH %s trip",
					"Overtemperature CH %s", "Failure CH %s", "Undervoltage lockout CH %s", "Overload CH %s", "Rearm Channel %s" }) {
				assertNotNull(table.getFieldFromName(String.format(name, ch)), name);
			}
		}
		for (String name : new String[] { "Input voltage", "Inhibit", "USB powered", "Input undervoltage" }) {
			assertNotNull(table.getFieldFromName(name), name);
		}
		List<ModbusField> groups = table.getFields().stream().filter(f -> f.getFieldType() == ModbusField.FIELD_TYPE.GROUP).collect(Collectors.toList());
		assertEquals(1, groups.stream().filter(g -> g.getAttributes().contains(ModbusField.ATTRIBUTE.IS_SHOW_CHART)).count());

		ModbusField rating = table.getFieldFromName("Current rating CH A");
		assertEquals(ModbusField.MODBUS_TYPE.HOLD_REG, rating.getModbusType());
		assertEquals(List.of(" 1:2A", " 2:4A", " 3:6A", " 4:10A"), rating.getMapStrings());
		assertEquals(4.0, rating.getMaxUserValue());
		ModbusField temperature = table.getFieldFromName("Internal temperature");
		assertEquals("\u00B0C", temperature.getUnit());
		assertEquals(0.1, temperature.getStepSize());
		assertEquals(2, table.getFieldFromName("Signal relay mode").getUserType().getRegisterCount());
	}
}
