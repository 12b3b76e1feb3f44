package com.pelderen.lib.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelderen.lib.net.IpAddress;

import org.junit.jupiter.api.Test;

class IpTextFieldTest {

	@Test
	void roundTripsAnAddressAndKeepsItWhenTheTextIsWrong() {
		IpTextField field = new IpTextField();
		field.setIpAddress(new IpAddress(new byte[] { 10, 0, 0, 7 }));
		assertEquals("10.0.0.7", field.getText());

		field.setText("192.168.1.254");
		assertEquals("192.168.1.254", field.getIpAddress().toString());

		for (String wrong : new String[] { "192.168.1", "192.168.1.x", "192.168.1.256" }) {
			field.setText(wrong);
			assertEquals("192.168.1.254", field.getIpAddress().toString(), wrong);
		}
	}
}
