/*
 * Decodes one fixed-size log record from a run of 16-bit register values into an index, an
 * identifier, a date and time and two floats, and renders it as text through toString. The
 * constructor reads the registers once, and the fields can be changed afterwards through the
 * setters.
 */
package com.ixnorel.lib.modbus.model;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;

public class ModbusLogRecord 
{
	public final static int BYTE_LEN=20;
	public final static int REG_COUNT=BYTE_LEN/2;
	
	private int mIdx;
	private int mIdentifier;
	private final ModbusDateAndTime mDateAndTime=new ModbusDateAndTime();				
	private float mValue1;
	private float mValue2;

	public ModbusLogRecord(int[] values, Offset offset)
	{
		// Each register is split big-endian into two bytes, so 10 registers fill the 20-byte
		// buffer, and the shared offset ends 10 past where it started.
		final byte[] tmpBuffer=new byte[ModbusLogRecord.BYTE_LEN];									
		for(int i=0;i<(tmpBuffer.length/2);i++)
		{
			final int val=values[offset.getValue()];
			offset.increment(1);
			tmpBuffer[(i*2)]=(byte)(val>>8);
			tmpBuffer[(i*2)+1]=(byte)(val & 0xff);
		}
		
		// Masking undoes the sign extension of each byte: bytes 0x12 and 0xF4 give
		// 0x1200+0xF4=0x12F4.
		setIdx(((tmpBuffer[0]<<8)&0xff00)+(tmpBuffer[1]&0xff));
		setIdentifier(((tmpBuffer[2]<<8)&0xff00)+(tmpBuffer[3]&0xff));
		mDateAndTime.setFieldsFromArray(tmpBuffer,4);
		setValue1(Converter.getFloat(tmpBuffer,12));
		setValue2(Converter.getFloat(tmpBuffer,16));		
	}
	
	public int getIdx() {		return mIdx;	}
	public void setIdx(int idx) {		this.mIdx = idx;	}
	
	public int getIdentifier() {		return mIdentifier;	}	
	public void setIdentifier(int identifier) {		this.mIdentifier = identifier;	}

	public ModbusDateAndTime getDateAndTime() {		return mDateAndTime;	}
	
	public float getValue1() {return mValue1;}	
	public void setValue1(float val) {mValue1 = val;}

	public float getValue2() {return mValue2;}	
	public void setValue2(float val) {mValue2 = val;}

	
	@Override
	public String toString()
	{
		String str="";
		
		str+=String.format("Idx: %d",getIdx());str+=", ";
		str+=String.format("Identifier: 0x%04X",getIdentifier());str+=", ";
		str+="Date: "+getDateAndTime().toString();str+=", ";
		
		str+="Value1: "+getValue1();str+=", ";
		str+="Value2: "+getValue2();
		
		return str;
	}

}
