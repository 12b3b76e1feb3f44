/*
 * Describes a firmware image for a region of fixed maximum length at a start address. Construction
 * parses the identification block at the info offset and computes a CRC-16 key over the image
 * padded with 0xFF, which the getters then return.
 */
package com.ixnorel.lib.modbus.model;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Crc16;

import java.io.InputStream;

public class Firmware {
	
	private byte[] mFwArray;
	private long mFwStartAddress;
	private long mFwInfoOffset;
	private long mFwLenMax;
	private ModbusIdentification mFwIdentification;
	private int mFwValidationKey;
	private boolean mIsValid = false;
	
	public Firmware(byte[] fwArr, long startAddress, long infoOffset, long fwLenMax) {
		init(fwArr, startAddress, infoOffset, fwLenMax);
	}
	
	public Firmware(InputStream inputStream, long startAddress, long infoOffset, long fwLenMax) {
		init(Converter.getByteArrayFromStream(inputStream), startAddress, infoOffset, fwLenMax);
	}
	
	private void init(byte[] fwArr, long startAddress, long infoOffset, long fwLenMax) {
		mFwArray = fwArr;
		mFwStartAddress = startAddress;
		mFwInfoOffset = infoOffset;
		mFwLenMax = fwLenMax;
		mFwIdentification = new ModbusIdentification(mFwArray, (int)mFwInfoOffset, mFwStartAddress);
		// Validity reflects only the identification block, not the CRC.
		mIsValid = mFwIdentification.isValid();
		
		Crc16 crc16 = new Crc16();
		crc16.update(mFwArray, 0, mFwArray.length);
		/* Pad with 0xFF up to the maximum length, leaving the last 2 bytes for the CRC */
		for(int i=0; i<mFwLenMax - mFwArray.length - 2; i++) {
			crc16.update(0xFF);
		}
		// Example: a 1000-byte image with fwLenMax 1024 adds 22 padding bytes, so the CRC covers
		// 1022 bytes; larger images add none.
		mFwValidationKey = crc16.getValue();
	}

	public byte[] getFwArray() {
		return mFwArray;
	}

	public long getFwStartAddress() {
		return mFwStartAddress;
	}

	public long getFwInfoOffset() {
		return mFwInfoOffset;
	}

	public long getFwLenMax() {
		return mFwLenMax;
	}

	public ModbusIdentification getFwIdentification() {
		return mFwIdentification;
	}
	
	public int getFwValidationKey() {
		return mFwValidationKey;
	}
	
	public long getFwValidationKeyAddr() {
		// With start 0x8000 and max length 0x1000 this gives 0x8FFE, the two bytes left out of the
		// CRC.
		return mFwStartAddress + mFwLenMax - 2;
	}

	public boolean isValid() {
		return mIsValid;
	}
	
	
}
