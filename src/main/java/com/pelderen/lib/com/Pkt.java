package com.pelderen.lib.com;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;

/**
 * A packet of the embKernel link: U16 command, U16 data length (little-endian), then the data.
 */
public class Pkt {
	static final int HEADER_LEN = 2 + 2;

	private int mCmd;
	private byte[] mData;

	public Pkt(int cmd) {
		this(cmd, new byte[0]);
	}

	public Pkt(int cmd, byte[] data) {
		mCmd = cmd;
		mData = data;
	}

	public byte[] toByteArray() {
		byte[] array = new byte[HEADER_LEN + mData.length];
		Offset offset = new Offset();
		Converter.setU16(mCmd, array, offset);
		Converter.setU16(mData.length, array, offset);
		System.arraycopy(mData, 0, array, offset.getValue(), mData.length);
		return array;
	}

	public int getCmd() {
		return mCmd;
	}

	public byte[] getData() {
		return mData;
	}

	public int getDataLen() {
		return mData.length;
	}
}
