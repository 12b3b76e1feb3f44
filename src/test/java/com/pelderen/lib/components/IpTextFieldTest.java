package com.pelderen.lib.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelderen.lib.net.IpAddress;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class IpTextFieldTest {

	@Test
	void roundTripsAnAddressAndKeepsItWhenTheTextIsWrong() throws Exception {
		IpTextField field = new IpTextField();
		field.setIpAddress(new IpAddress(new byte[] { 10, 0, 0, 7 }));
		assertEquals("10.0.0.7", field.getText());

		field.setText("192.168.1.254");
		field.commitEdit();
		assertEquals("192.168.1.254", field.getIpAddress().toString());

		for (String wrong : new String[] { "192.168.1", "192.168.1.x", "192.168.1.256" }) {
			field.setText(wrong);
			assertThrows(ParseException.class, field::commitEdit, wrong);
		}
		assertEquals("192.168.1.254", field.getIpAddress().toString());
	}
}
