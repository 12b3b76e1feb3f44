package com.pelderen.lib.components;

import com.pelderen.lib.net.IpAddress;

import java.text.ParseException;

import javax.swing.JFormattedTextField;

/**
 * Text field holding a dotted IPv4 address (e.g. 192.168.1.10).
 * Text that is not such an address is not taken: the field keeps its last address and shows it again on losing the focus.
 */
public class IpTextField extends JFormattedTextField {
	private static final long serialVersionUID = 1L;

	public IpTextField() {
		super(new IpFormatter());
		setColumns(15);
	}

	public void setIpAddress(IpAddress ipAddress) {
		setValue(ipAddress);
	}

	/** The address typed, or the last address when the text is not one. */
	public IpAddress getIpAddress() {
		try {
			commitEdit();
		} catch (ParseException e) {
			// keeps the last address
		}
		return (IpAddress) getValue();
	}

	/**
	 * Converts between the text "a.b.c.d" and an IpAddress.
	 */
	private static class IpFormatter extends AbstractFormatter {
		private static final long serialVersionUID = 1L;

		@Override
		public Object stringToValue(String text) throws ParseException {
			String[] fields = text.trim().split("\\.", -1);
			if (fields.length != 4)
				throw new ParseException(text, 0);
			byte[] array = new byte[4];
			for (int i = 0; i < 4; i++) {
				if (!fields[i].matches("\\d{1,3}") || Integer.parseInt(fields[i]) > 255)
					throw new ParseException(text, i);
				array[i] = (byte) Integer.parseInt(fields[i]);
			}
			return new IpAddress(array);
		}

		@Override
		public String valueToString(Object value) {
			return value == null ? "" : value.toString();
		}
	}
}
