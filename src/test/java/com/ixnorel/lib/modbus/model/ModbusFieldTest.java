package com.ixnorel.lib.modbus.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelderen.lib.Offset;

import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ModbusFieldTest {

	static ModbusField field(ModbusField.USER_TYPE type, double step) {
		return new ModbusField(ModbusField.FIELD_TYPE.FIELD, "f", 0x100, ModbusField.MODBUS_TYPE.HOLD_REG, type, null, 0, 0, step, "", null);
	}

	@Test
	void u32AboveSignBitStaysPositiveAndAllOnesIsInvalid() {
		ModbusField f = field(ModbusField.USER_TYPE.U32, 1);
		f.setUserValueFromRegister(new int[] { 0x8000, 0x0001 }, new Offset());
		assertEquals(2147483649d, f.getUserValueAsDouble());
		assertTrue(f.isDataValid());
		f.setUserValueFromRegister(new int[] { 0xFFFF, 0xFFFF }, new Offset());
		assertFalse(f.isDataValid());
	}

	@Test
	void s16ScalesSignedValuesAndFlagsInvalidValue() {
		ModbusField f = field(ModbusField.USER_TYPE.S16, 0.1);
		f.setUserValueFromRegister(new int[] { -25 }, new Offset());
		assertEquals(-2.5, f.getUserValueAsDouble(), 1e-9);
		f.setUserValueFromRegister(new int[] { -32768 }, new Offset());
		assertFalse(f.isDataValid());
	}

	@Test
	void writeRoundsToTheNearestStep() {
		ModbusField f = field(ModbusField.USER_TYPE.U16, 10);
		f.setUserValue(20.0);
		assertArrayEquals(new int[] { 2 }, f.getIntRegistersFromUserValue());
		f.setUserValue(26.0);
		assertArrayEquals(new int[] { 3 }, f.getIntRegistersFromUserValue());
		ModbusField s = field(ModbusField.USER_TYPE.S32, 0.001);
		s.setUserValue(-1.5);
		assertArrayEquals(new int[] { 0xFFFF, (-1500) & 0xFFFF }, s.getIntRegistersFromUserValue());
	}

	@Test
	void tcdCoilsAreReadInTheOrderTheyAreWritten() {
		ModbusField f = field(ModbusField.USER_TYPE.TCD, 1);
		for (boolean[] coils : new boolean[][] { { true, false }, { false, true } }) {
			f.setUserValueFromRegister(coils, new Offset());
			assertArrayEquals(coils, f.getBoolRegistersFromUserValue());
		}
	}

	@Test
	void iecTimeDecodesItsOwnRegistersInAMergedRead() {
		ModbusDateAndTime date = new ModbusDateAndTime(new Date(1_800_000_000_000L));
		int[] regs = new int[7];
		regs[0] = 0x1111; regs[1] = 0x2222; regs[2] = 0x3333;
		System.arraycopy(date.toBigEndianUint16Array(), 0, regs, 3, 4);
		ModbusField f = field(ModbusField.USER_TYPE.IEC_TIME, 1);
		Offset offset = new Offset(3);
		f.setUserValueFromRegister(regs, offset);
		assertEquals(date.toString(), f.getUserValue().toString());
		assertEquals(7, offset.getValue());
	}

	@Test
	void iecTimeWithoutRtcIsTheDurationSince2000InAnyTimeZone() {
		TimeZone zone = TimeZone.getDefault();
		try {
			for (String id : new String[] { "UTC", "Europe/Paris" }) {
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				ModbusField f = field(ModbusField.USER_TYPE.IEC_TIME, 1);
				// reserved byte 56 (no RTC), year 0, July 1st, 00h00, 0 ms: 182 days after 01/01/2000
				f.setUserValueFromRegister(new int[] { 0x3800, 0x0701, 0x0000, 0x0000 }, new Offset());
				assertEquals("182d 00h 00m 00s 000ms", f.getUserValue().toString(), id);
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
