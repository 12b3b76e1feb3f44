/*
 * Holds one endpoint's number, transfer type, maximum packet size and polling interval as mutable
 * fields, and derives the direction from the number alone.
 */
package com.pelderen.lib.usb;

public class Endpoint {

	public static final int TYPE_CTRL = 0;
	public static final int TYPE_ISO = 1;
	public static final int TYPE_BULK = 2;
	public static final int TYPE_INT = 3;

	private int mNum;
	private int mType;
	private int mMaxSize;
	private int mInterval;

	public Endpoint(int num, int type, int maxSize, int interval) {
		mNum = num;
		mType = type;
		mMaxSize = maxSize;
		mInterval = interval;
	}

	public int getNum() {
		return mNum;
	}

	public void setNum(int num) {
		this.mNum = num;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public int getMaxSize() {
		return mMaxSize;
	}

	public void setMaxSize(int maxSize) {
		this.mMaxSize = maxSize;
	}

	public int getInterval() {
		return mInterval;
	}

	public void setInterval(int interval) {
		this.mInterval = interval;
	}

	/**
	 * Any number below 128 counts as out, so bit 7 of a byte address decides: 0x01 gives true,
	 * 0x81 (129) gives false, and negative values also give true.
	 */
	public boolean isOut() {
		if (mNum < 128)
			return true;
		return false;
	}
}
