/*
 * Holds a timestamp as year, month, day, hour, minute and milliseconds within the minute, and
 * converts it to and from an 8-byte layout, four 16-bit registers or a java.util.Date. The byte
 * layout is one leading byte, the year minus 2000, then one byte each for month, day, hour and
 * minute, and a big-endian 16-bit millisecond count. getDate rebuilds a Date from the fields, and
 * toString prints either that date or, when the leading byte marked the value, the elapsed time
 * since 2000.
 */
package com.ixnorel.lib.modbus.model;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ModbusDateAndTime extends Structure {

	public final static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy HH'h'mm'm'ss.SSS's'");
	public final static SimpleDateFormat DATE_FORMATTER_DATE_ONLY = new SimpleDateFormat("dd.MM.yyyy");
	public final static SimpleDateFormat DATE_FORMATTER_NO_MS = new SimpleDateFormat("dd.MM.yyyy HH'h'mm'm'ss's'");
	public final static long MS_START = 946684800000L; // 01/01/2000 UTC
	
	int mYear;
	int mMonth;
	int mDay;
	int mHour;
	int mMinutes;
	int mMs;
	
	boolean mIsWithoutRtc = false;
	
	@Override
	public int getArrayLength() {
		return 8;
	}

	public ModbusDateAndTime() {
	}
	
	/**
	 * 
	 * @param buffer for default byte to register ranking high register first, low register second
	 */
	public ModbusDateAndTime(int[] buffer) {
		// Each register is split high byte first, so 0x1803 becomes 0x18 then 0x03, giving the
		// same 8 bytes the byte-array constructors take.
		byte[] byteBuffer = new byte[] { (byte) ((buffer[0] >> 8) & 0xFF), (byte) (buffer[0] & 0xFF),
				(byte) ((buffer[1] >> 8) & 0xFF), (byte) (buffer[1] & 0xFF), (byte) ((buffer[2] >> 8) & 0xFF),
				(byte) (buffer[2] & 0xFF), (byte) ((buffer[3] >> 8) & 0xFF), (byte) (buffer[3] & 0xFF) };
		setFieldsFromArray(byteBuffer, 0);
	}

	public ModbusDateAndTime(byte[] buffer) {
		setFieldsFromArray(buffer, 0);
	}

	public ModbusDateAndTime(byte[] buffer, Offset offset) {
		setFieldsFromArray(buffer, offset);
	}
	
	public ModbusDateAndTime(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		mYear = cal.get(Calendar.YEAR);
		// Calendar months count from 0, while the stored month counts from 1.
		mMonth = cal.get(Calendar.MONTH) + 1;
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		mHour = cal.get(Calendar.HOUR_OF_DAY);
		mMinutes = cal.get(Calendar.MINUTE);
		// Seconds and milliseconds share one field, so 12 s 345 ms is stored as 12345.
		mMs = cal.get(Calendar.SECOND) * 1000 + cal.get(Calendar.MILLISECOND);
	}

	
	
	@Override
	public void setArrayFromFields(byte[] buffer, Offset offset) {
		// The leading byte is always written as 0, so a value read with the marker loses it when
		// written back.
		Converter.setU8(0, buffer, offset);
		Converter.setU8(mYear-2000, buffer, offset);
		Converter.setU8(mMonth, buffer, offset);
		Converter.setU8(mDay, buffer, offset);
		Converter.setU8(mHour, buffer, offset);
		Converter.setU8(mMinutes, buffer, offset);
		Converter.setU8((mMs >> 8) & 0xFF, buffer, offset);
		Converter.setU8(mMs & 0xFF, buffer, offset);
	}

	@Override
	public void setFieldsFromArray(byte[] buffer, Offset offset) {
		int reserved = Converter.getU8(buffer, offset);
		if (reserved == 56) {
			mIsWithoutRtc = true;
		}
		// The masks cap each field, so the year lies between 2000 and 2127.
		mYear = (Converter.getU8(buffer, offset) & 0x7F) + 2000;
		mMonth = Converter.getU8(buffer, offset) & 0x0F;
		mDay = Converter.getU8(buffer, offset) & 0x1F;
		mHour = Converter.getU8(buffer, offset) & 0x1F;
		mMinutes = Converter.getU8(buffer, offset) & 0x3F;
		// The last two bytes are big-endian, so 0xEA 0x5F gives 59999, the largest value a minute
		// needs.
		mMs = (Converter.getU8(buffer, offset) << 8);
		mMs += (Converter.getU8(buffer, offset));
	}

	/**
	 * Generate the date from parameters
	 * 
	 * @return the date
	 */

	public Date getDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		// A month or day of 0 is read as 1, so an empty date gives 1 January rather than rolling
		// back into the previous month.
		cal.set(Calendar.MONTH, (mMonth <= 0 ? 1 : mMonth) - 1);
		cal.set(Calendar.DAY_OF_MONTH, mDay <= 0 ? 1 : mDay);
		cal.set(Calendar.HOUR_OF_DAY, mHour);
		cal.set(Calendar.MINUTE, mMinutes);
		cal.set(Calendar.SECOND, (mMs / 1000));
		cal.set(Calendar.MILLISECOND, (mMs % 1000));
		return cal.getTime();
	}

	public int getYear() {
		return mYear;
	}

	public void setYear(int year) {
		this.mYear = year;
	}

	public int getMonth() {
		return mMonth;
	}

	public void setMonth(int month) {
		this.mMonth = month;
	}

	public int getDay() {
		return mDay;
	}

	public void setDay(int day) {
		this.mDay = day;
	}

	public int getHour() {
		return mHour;
	}

	public void setHour(int hour) {
		this.mHour = hour;
	}

	public int getMinutes() {
		return mMinutes;
	}

	public void setMinutes(int minutes) {
		this.mMinutes = minutes;
	}

	public int getMs() {
		return mMs;
	}

	public void setMs(int ms) {
		this.mMs = ms;
	}

	public String toStringNoMs(){
		return DATE_FORMATTER_NO_MS.format(getDate());
	}
	
	public String toStringDateOnly(){
		return DATE_FORMATTER_DATE_ONLY.format(getDate());
	}
	
	@Override
	public String toString() {
		if (mIsWithoutRtc) {
			/* 
			 * When mIsWithoutRtc print duration since 01/01/2000, the date read as UTC
			 */
			long diff = getDate().getTime();
			// Adding the zone offset undoes the local-time reading in getDate, and subtracting
			// MS_START leaves the elapsed milliseconds. For example, 2 January 2000 at 01:00 with
			// mMs 1500 gives 90001500, printed as 1d 01h 00m 01s 500ms.
			diff += TimeZone.getDefault().getOffset(diff) - MS_START;
			long ms = diff % 1000;
			diff /= 1000;
			long s = diff % 60;
			diff /= 60;
			long m = diff % 60;
			diff /= 60;
			long h = diff % 24;
			diff /= 24;
			long d = diff;
			return String.format("%dd %02dh %02dm %02ds %03dms", d, h, m, s, ms);
		}
		
		
		return DATE_FORMATTER.format(getDate());
	}
	
}
