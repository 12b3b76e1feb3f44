package com.pelderen.lib.net;

import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;

/**
 * IP Address representation.
 */
public class IpAddress extends Structure {

	byte[] mArray = new byte[6];

	public int getArrayLength() {
		return 4;
	}

	/**
	 * Default constructor.
	 */
	public IpAddress() {
	}

	/**
	 * Construct from an existing byte array.
	 *
	 * @param buffer array where to read from
	 */
	public IpAddress(byte[] buffer) {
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
	public IpAddress(byte[] buffer, Offset offset) {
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
		System.arraycopy(mArray, 0, buffer, offset.getValue(), 4);
		offset.increment(4);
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
		System.arraycopy(buffer, offset.getValue(), mArray, 0, 4);
		offset.increment(4);
	}

	public String toString() {
		return String.format("%d.%d.%d.%d", (mArray[0] & 0xFF), (mArray[1] & 0xFF),
				(mArray[2] & 0xFF), (mArray[3] & 0xFF));
	}

}
