/*
 * Holds a device's identification strings and derives numeric major, minor and sub revision
 * numbers from them for version comparison. The strings come either from a controller, read one
 * object id at a time, or from a byte buffer holding a table of 32-bit string pointers rebased by
 * a start address. Both paths, when they complete, end in finalizeExtraFields. That method parses
 * the revision numbers and sets the validity flag that compareVersionTo relies on.
 */
package com.ixnorel.lib.modbus.model;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.io.IOException;

public class ModbusIdentification {
	//Identification 
	String mVendorName = "" ;
	String mProductCode = "" ;
	String mMajorMinorRevision = "" ;
	String mVendorUrl = "" ;
	String mProductName = "" ;
	String mModelName = "" ;
	String mUserApplicationName = "" ;
	String mFirmwareSubrevision = "" ;
	String mSerialNumber = "" ;
	String mDate = "" ;
	String mTime = "" ;
	
	/**
	 * True only when the revision strings parse as integers and the build time has the expected
	 * form; stays false after a failed controller read.
	 */
	private boolean mIsValid = false;
	
	/**
	 * Taken from the text before and after the first dot of mMajorMinorRevision; reset to 0 when
	 * parsing fails.
	 */
	int mMajorRevisionInt = 0; //mMajorMinorRevision
	int mMinorRevisionInt = 0; //mMajorMinorRevision
	int mSubRevisionInt = 0; //mFirmwareSubrevision
	
	/**
	 * Reads eleven identification objects in sequence. An I/O or serial failure stops the reads,
	 * keeps the remaining fields as empty strings and leaves the object invalid without
	 * rethrowing.
	 */
	public ModbusIdentification(ModbusCtrl ctrl) {
		try {
			mVendorName 			= ctrl.readIdentification(0);
			mProductCode 			= ctrl.readIdentification(1);
			mMajorMinorRevision 	= ctrl.readIdentification(2);
			mVendorUrl 				= ctrl.readIdentification(3);
			mProductName 			= ctrl.readIdentification(4);
			mModelName 				= ctrl.readIdentification(5);
			mUserApplicationName 	= ctrl.readIdentification(6);
			mFirmwareSubrevision 	= ctrl.readIdentification(128);
			mSerialNumber 			= ctrl.readIdentification(129);
			mDate					= ctrl.readIdentification(130);
			mTime					= ctrl.readIdentification(131);
			finalizeExtraFields();
		} catch (IOException | SerialPortException e) {
			e.printStackTrace();
			mIsValid = false;
		}
	}
	
	
	/**
	 * Parse byte buffer as a ModbusIdentification. 
	 * @param data buffer to parse from
	 * @param offset position of the identification in the buffer
	 * @param startAddr address subtracted from each string pointer read from the buffer
	 */
	public ModbusIdentification(byte[] data, int offset, long startAddr) {
		// The int offset is wrapped in a new Offset, so the caller does not see how far parsing
		// advanced.
		initFromByteBuffer(data, new Offset(offset), startAddr);
	}
	
	/**
	 * Parse byte buffer as a ModbusIdentification. 
	 * @param data buffer to parse from
	 * @param offset position of the identification in the buffer. Will be incremented to
	 * point at the end of the parsing. 
	 * @param startAddr address subtracted from each string pointer read from the buffer
	 */
	public ModbusIdentification(byte[] data, Offset offset, long startAddr) {
		initFromByteBuffer(data, offset, startAddr);
	}
	
	
	
	/**
	 * Walks consecutive 32-bit pointer slots starting at offset. Each pointer, minus startAddr, is
	 * the index in data of a string read with a 64-byte limit; for example pointer 0x20001000 with
	 * startAddr 0x20000000 gives index 4096. The reads must follow the slot order exactly, eleven
	 * slots in all including the skipped serial number.
	 */
	public void initFromByteBuffer(byte[] data, Offset offset, long startAddr ) {
		long offsetVendorName =  Converter.getU32(data, offset);
		offsetVendorName -= startAddr;
		mVendorName = Converter.getString(data, (int) offsetVendorName, 64);
		
		long offsetProductCode =  Converter.getU32(data, offset);
		offsetProductCode -= startAddr;
		mProductCode = Converter.getString(data, (int) offsetProductCode, 64);
		
		long offsetMajorMinorRevision =  Converter.getU32(data, offset);
		offsetMajorMinorRevision -= startAddr;
		mMajorMinorRevision = Converter.getString(data, (int) offsetMajorMinorRevision, 64);
		
		long offsetVendorUrl =  Converter.getU32(data, offset);
		offsetVendorUrl -= startAddr;
		mVendorUrl = Converter.getString(data, (int) offsetVendorUrl, 64);
		
		long offsetProductName =  Converter.getU32(data, offset);
		offsetProductName -= startAddr;
		mProductName = Converter.getString(data, (int) offsetProductName, 64);
		
		
		long offsetModelName =  Converter.getU32(data, offset);
		offsetModelName -= startAddr;
		mModelName = Converter.getString(data, (int) offsetModelName, 64);
		
		
		long offsetUserApplicationName =  Converter.getU32(data, offset);
		offsetUserApplicationName -= startAddr;
		mUserApplicationName = Converter.getString(data, (int) offsetUserApplicationName, 64);
		
		
		long offsetFirmwareSubrevisionnumber =  Converter.getU32(data, offset);
		offsetFirmwareSubrevisionnumber -= startAddr;
		mFirmwareSubrevision = Converter.getString(data, (int) offsetFirmwareSubrevisionnumber, 64);
		
		// The serial-number slot is passed over unread, so mSerialNumber keeps its current value,
		// which is empty for a new object.
		offset.increment(4); //Skip SerialNumber
		
		long offsetBuildDate =  Converter.getU32(data, offset);
		offsetBuildDate -= startAddr;
		mDate = Converter.getString(data, (int) offsetBuildDate, 64);
		
		long offsetBuildTime =  Converter.getU32(data, offset);
		offsetBuildTime -= startAddr;
		mTime = Converter.getString(data, (int) offsetBuildTime, 64);
		
		finalizeExtraFields();
	}
	private void finalizeExtraFields() {
		
		try {
			// Splits at the first dot, so "2.15" gives major 2 and minor 15. A string without a
			// dot makes substring throw, and "2.15.3" fails on "15.3". The catch turns either case
			// into zeros and invalid.
			mMajorRevisionInt = Integer.parseInt(mMajorMinorRevision.substring(0, mMajorMinorRevision.indexOf(".")));
			mMinorRevisionInt = Integer.parseInt(mMajorMinorRevision.substring(mMajorMinorRevision.indexOf(".")+1));
			mSubRevisionInt = Integer.parseInt(mFirmwareSubrevision);
			// Validity also requires the build time to be exactly three two-digit groups separated
			// by colons, for example "14:05:09".
			mIsValid = getTime().matches("^\\d{2,2}[:]\\d{2,2}[:]\\d{2,2}$");
		} catch(Exception e) {
			mMajorRevisionInt = 0;
			mMinorRevisionInt = 0;
			mSubRevisionInt = 0;
			mIsValid = false;
		}
	}
	public void initFromByteBuffer(byte[] data, int offset, long startAddr) {
		initFromByteBuffer(data, new Offset(offset), startAddr);
	}


	
	public String getVendorName() {
		return mVendorName;
	}


	public String getProductCode() {
		return mProductCode;
	}


	public String getMajorMinorRevision() {
		return mMajorMinorRevision;
	}


	public String getVendorUrl() {
		return mVendorUrl;
	}


	public String getProductName() {
		return mProductName;
	}


	public String getModelName() {
		return mModelName;
	}


	public String getUserApplicationName() {
		return mUserApplicationName;
	}


	public String getFirmwareSubrevision() {
		return mFirmwareSubrevision;
	}
	public String getSerialNumber() {
		return mSerialNumber;
	}


	public String getDate() {
		return mDate;
	}


	public String getTime() {
		return mTime;
	}
	
	public int getMajorRevisionInt() {
		return mMajorRevisionInt;
	}


	public int getMinorRevisionInt() {
		return mMinorRevisionInt;
	}


	public int getSubRevisionInt() {
		return mSubRevisionInt;
	}


	/**
	 * The device type is chosen by looking up the product name in the device enum.
	 */
	public IxnorelTypes.Device getDevice() {
		return IxnorelTypes.Device.lookupName(mProductName);
	}
	
	public boolean isValid() {
		return mIsValid;
	}
	/**
	 * Compare version of this object vs another one. 
	 * Note: Major/Minor takes precedence over SubRevision
	 * @param identification
	 * @return 3/2/1 if this version is newer in major/minor/subrevision,
	 * -3/-2/-1 if it is older, 0 if the versions are equal or either one is invalid
	 */
	public int compareVersionTo(ModbusIdentification identification) {
		// Major decides before minor and minor before sub revision, so this 2.15 sub 3 against
		// another 2.14 sub 9 gives 2.
		int result = 0;
		if (!isValid()) {
			result =  0;
		} else if (!identification.isValid()) {
			result = 0;
		} else {
			if (getMajorRevisionInt() > identification.getMajorRevisionInt()) {
				result = 3;
			} else if (getMajorRevisionInt() < identification.getMajorRevisionInt()) {
				result = -3;
			} else if (getMinorRevisionInt() > identification.getMinorRevisionInt()) {
				result = 2;
			} else if (getMinorRevisionInt() < identification.getMinorRevisionInt()) {
				result = -2;
			} else if (getSubRevisionInt() > identification.getSubRevisionInt()) {
				result = 1;
			} else if (getSubRevisionInt() < identification.getSubRevisionInt()) {
				result = -1;
			} else {
				result = 0;
			}
		}
		return result;
	}


	/**
	 * Return a version String.
	 */
	public String getVersionString() {
		// Joins the major/minor string and the sub revision with a dot: "2.15" and "3" give
		// "2.15.3". Empty fields still produce the dot.
		String result = "";
		result += 		mMajorMinorRevision;
		result += 		"."+ mFirmwareSubrevision;
		return result;
	}

	/**
	 * Return a version string and the built on date / time.
	 */
	public String getVersionAndBuildTimeString() {
		String result = "";
		result +=  mMajorMinorRevision;
		result += "." + mFirmwareSubrevision;

		// Appends the raw build date and time strings as stored, for example " (built on <date> @
		// 14:05:09)".
		result += " (built on " + mDate + " @ " + mTime + ")";
		return result;
	}
	
	@Override
	public String toString() {
		// Lists every identification string in a fixed order, separated by commas; the derived
		// revision numbers and the validity flag are not included.
		String result = "";
		//Identification
		result += "VendorName: " 		+ mVendorName;
		result += ", " 					+ "ProductCode: " + mProductCode;
		result += ", " 					+ "MajorMinorRevision: " + mMajorMinorRevision;
		result += ", " 					+ "VendorUrl: " + mVendorUrl;
		result += ", " 					+ "ProductName: " + mProductName;
		result += ", " 					+ "ModelName: " + mModelName;
		result += ", " 					+ "UserApplicationName: " + mUserApplicationName;
		result += ", " 					+ "FirmwareSubrevision: " + mFirmwareSubrevision;
		result += ", " 					+ "SerialNumber: " + mSerialNumber;
		result += ", " 					+ "Date: " + mDate;
		result += ", " 					+ "Time: " + mTime;

		return result;
	}
}
