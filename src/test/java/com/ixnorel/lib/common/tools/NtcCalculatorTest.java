package com.ixnorel.lib.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class NtcCalculatorTest {

	@Test
	void mainPrintsOneTemperaturePerDigitalValue() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			NtcCalculator.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buffer.toString(StandardCharsets.UTF_8).trim().split("\r\n");
		// 10k NTC (beta 3400) under a 10k resistor on an 8-bit ADC, -25..85 °C in tenths of a degree
		assertTrue(lines[0].startsWith("850,//Dig:33 - T:85"), lines[0]);
		assertEquals(200, lines.length);
		// half the range: the NTC equals the upper resistor, so 25 °C
		String middle = lines[128 - 33];
		assertTrue(middle.startsWith("250,//Dig:128 - T:25") || middle.startsWith("249,//Dig:128 - T:24.9"), middle);
	}
}
