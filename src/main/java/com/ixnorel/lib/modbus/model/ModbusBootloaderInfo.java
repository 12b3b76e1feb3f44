/*
 * Mutable holder for bootloader details: device type, version, date and time, which default to
 * UNDEFINED, version (0, 0) and empty strings until set.
 */
package com.ixnorel.lib.modbus.model;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.Version;

public class ModbusBootloaderInfo {
	
	private IxnorelTypes.Device mDevice = IxnorelTypes.Device.UNDEFINED;
	private Version mVersion = new Version(0, 0);
	private String mDate = "";
	private String mTime = "";
	
	public IxnorelTypes.Device getDevice() {
		return mDevice;
	}

	public void setDevice(IxnorelTypes.Device device) {
		mDevice = device;
	}

	public Version getVersion() {
		return mVersion;
	}

	public void setVersion(Version version) {
		mVersion = version;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		mTime = time;
	}

	@Override
	public String toString() {
		// Joins device, version, date and time with ", " in that order; since the setters do no
		// null check, a null field prints as "null".
		String str ="";
		str += mDevice;
		str += ", ";
		str += mVersion;
		str += ", ";
		str += mDate;
		str += ", ";
		str += mTime;
		return str;
	}
	
}
