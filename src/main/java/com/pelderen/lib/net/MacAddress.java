package com.pelderen.lib.net;

import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;

/**
 * Ethernet MAC address.
 */
public class MacAddress extends Structure {

	public static final MacAddress BROADCAST = new MacAddress(new byte[] { (byte) 0xff, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff });

	byte[] mArray = new byte[6];

	public int getArrayLength() {
		return mArray.length;
	}

	/**
	 * Default constructor.
	 */
	public MacAddress() {
	}

	/**
	 * Construct from an existing byte array.
	 *
	 * @param buffer array where to read from
	 */
	public MacAddress(byte[] buffer) {
		setFieldsFromArray(buffer, 0);
	}

	/**
	 * Construct from an existing byte array.
	 * Use a predefined offset.
	 *
	 * @param buffer
	 *            array where to read from
	 * @param offset
	 *            offset where to start reading.
	 */
	public MacAddress(byte[] buffer, Offset offset) {
		setFieldsFromArray(buffer, offset);
	}

	/**
	 * Convert from fields to an array.
	 *
	 * @param buffer
	 *            array to write to.
	 * @param offset
	 *            offset for writing.
	 */
	public void setArrayFromFields(byte[] buffer, Offset offset) {
		System.arraycopy(mArray, 0, buffer, offset.getValue(), 6);
		offset.increment(6);
	}

	/**
	 * Convert from array to fields.
	 *
	 * @param buffer
	 *            array to read from.
	 * @param offset
	 *            offset for reading.
	 */
	public void setFieldsFromArray(byte[] buffer, Offset offset) {
		System.arraycopy(buffer, offset.getValue(), mArray, 0, 6);
		offset.increment(6);
	}

	public String toString() {
		return String.format("%02X-%02X-%02X-%02X-%02X-%02X", mArray[0], mArray[1],
				mArray[2], mArray[3], mArray[4], mArray[5]);
	}

}
