package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class ConverterTest {

	@Test
	void eachSizeAdvancesTheOffsetByItsWidthAndReadsBackWhatWasSet() {
		byte[] buffer = new byte[40];
		Offset set = new Offset(1);
		Converter.setU8(0xAB, buffer, set);
		Converter.setS8(-2, buffer, set);
		Converter.setU16(0xBEEF, buffer, set);
		Converter.setS16(-1234, buffer, set);
		Converter.setU32(0xFEDCBA98L, buffer, set);
		Converter.setS32(-123456789, buffer, set);
		Converter.setFloat(1.5f, buffer, set);
		Converter.setS64(-1234567890123L, buffer, set);
		Converter.setString("ab", buffer, set, 5);
		assertEquals(1 + 1 + 1 + 2 + 2 + 4 + 4 + 4 + 8 + 5, set.getValue());

		Offset get = new Offset(1);
		assertEquals(0xAB, Converter.getU8(buffer, get));
		assertEquals(2, get.getValue());
		assertEquals(-2, Converter.getS8(buffer, get));
		assertEquals(3, get.getValue());
		assertEquals(0xBEEF, Converter.getU16(buffer, get));
		assertEquals(5, get.getValue());
		assertEquals(-1234, Converter.getS16(buffer, get));
		assertEquals(7, get.getValue());
		assertEquals(0xFEDCBA98L, Converter.getU32(buffer, get));
		assertEquals(11, get.getValue());
		assertEquals(-123456789, Converter.getS32(buffer, get));
		assertEquals(15, get.getValue());
		assertEquals(1.5f, Converter.getFloat(buffer, get));
		assertEquals(19, get.getValue());
		assertEquals(-1234567890123L, Converter.getS64(buffer, get));
		assertEquals(27, get.getValue());
		assertEquals("ab", Converter.getString(buffer, get, 5));
		assertEquals(32, get.getValue());
	}

	@Test
	void valuesAreLittleEndian() {
		byte[] buffer = new byte[4];
		Converter.setU32(0x01020304L, buffer, new Offset());
		assertEquals(0x04, buffer[0]);
		assertEquals(0x01, buffer[3]);
		assertEquals(0x0304, Converter.getU16(buffer, new Offset()));
	}

	@Test
	void floatRoundedWhereTheDecimalSeparatorIsAComma() {
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			byte[] buffer = new byte[4];
			Converter.setFloat(1.26f, buffer, new Offset());
			assertEquals(1.3f, Converter.getFloat(buffer, new Offset(), 1));
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	void intelHexFromStartUpToEndAddress() {
		String hex = ":020000040800F2\n" + ":10000000000102030405060708090A0B0C0D0E0F78\n" + ":00000001FF\n";
		assertArrayEquals(new byte[] { 0, 1, 2, 3 }, Converter.intelHexToByteArray(new ByteArrayInputStream(hex.getBytes()), 0x08000000L, 0x08000004L));
	}
}
