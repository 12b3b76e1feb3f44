/*
 * Lists the brands, each bound to a fixed suffix string that getSuffix returns.
 */
package com.ixnorel.lib.common.model;

public enum Brand {
	NONE("NB"),
	IXNOREL(""),
	LUTZE("LUTZE");

	private String mSuffix = "";

	private Brand(String suffix) {
		mSuffix = suffix;
	}

	public String getSuffix() {
		return mSuffix;
	}

}
