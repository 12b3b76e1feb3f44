package com.ixnorel.lib.common;

public class Version {
	private final int mMajor;
	private final int mMinor;

	public Version(int major, int minor) {
		mMajor = major;
		mMinor = minor;
	}

	@Override
	public String toString() {
		return mMajor + "." + mMinor;
	}
}
