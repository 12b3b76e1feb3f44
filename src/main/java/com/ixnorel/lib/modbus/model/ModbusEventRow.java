/*
 * Parses one event entry from twelve consecutive 16-bit registers: an entry number, a
 * four-register timestamp, a register that packs secondary info with a data type code, an
 * identifier, four values and a description. The constructor advances the caller's Offset past all
 * twelve registers, so reusing the same Offset reads the next row. getValue reads value 4
 * according to the data type code.
 */
package com.ixnorel.lib.modbus.model;

import com.pelderen.lib.Offset;

import java.util.TreeMap;

public class ModbusEventRow {
	
	/**
	 * 1 entry number + 4 timestamp + 1 type + 1 identifier + 4 values + 1 description = 12
	 * registers.
	 */
	public static final int REG_COUNT = 12;
	
	private final int mEntryNumber;
	private final ModbusDateAndTime mDateAndTime = new ModbusDateAndTime();
	private final int mSecondaryEventInfo;
	private final DATA_TYPE mDataType;
	private final int mIdentifier;
	private final int mValue1;
	private final int mValue2;
	private final int mValue3;
	private final int mValue4;
	private final int mEventDescription;
	
	public ModbusEventRow(int[] buffer, Offset offset) {
		// The timestamp takes 8 bytes, so four registers are read and split high byte first.
		byte[] byteBuffer = new byte[new ModbusDateAndTime().getArrayLength()];
		
		mEntryNumber = buffer[offset.getValue()] & 0xFFFF;
		offset.increment(1);
		
		for (int i = 0; i < byteBuffer.length / 2; i++) {
			int value = buffer[offset.getValue()];
			offset.increment(1);
			
			byteBuffer[i * 2] = (byte) (value >> 8);
			byteBuffer[i * 2 + 1] = (byte) (value & 0xFF);
		}
		mDateAndTime.setFieldsFromArray(byteBuffer, 0);
		
		// One register holds both parts, the high byte for secondary info and the low byte for the
		// type code, so the offset only moves after both reads.
		mSecondaryEventInfo = buffer[offset.getValue()] >> 8;
		mDataType = DATA_TYPE.lookup(buffer[offset.getValue()] & 0xFF);
		offset.increment(1);
		mIdentifier = buffer[offset.getValue()] & 0xFFFF;
		offset.increment(1);
		mValue1 = buffer[offset.getValue()];
		offset.increment(1);
		mValue2 = buffer[offset.getValue()];
		offset.increment(1);
		mValue3 = buffer[offset.getValue()];
		offset.increment(1);
		mValue4 = buffer[offset.getValue()];
		offset.increment(1);
		mEventDescription = buffer[offset.getValue()];
		offset.increment(1);
	}

	public int getEntryNumber() {
		return mEntryNumber;
	}

	public ModbusDateAndTime getDateAndTime() {
		return mDateAndTime;
	}

	public int getSecondaryEventInfo() {
		return mSecondaryEventInfo;
	}

	public DATA_TYPE getDataType() {
		return mDataType;
	}

	public int getIdentifier() {
		return mIdentifier;
	}

	public int getValue1() {
		return mValue1;
	}

	public int getValue2() {
		return mValue2;
	}

	public int getValue3() {
		return mValue3;
	}

	public int getValue4() {
		return mValue4;
	}
	
	/**
	 * @return value 4 interpreted according to the data type, 0 when the type is undefined
	 */
	public Number getValue() {
		switch (mDataType) {
		case BOOL_COIL:
		case BOOL_DISCRETE_INTPUT:
		case BOOL_HOLDING_REGISTER:
		case BOOL_INPUT_REGISTER:
			return mValue4;

		case UINT16_HOLDING_REGISTER:
		case UINT16_INPUT_REGISTER:
			return mValue4;

		case INT16_HOLDING_REGISTER:
		case INT16_INPUT_REGISTER:
			// Sign-extends from 16 bits, so 0xFFFE gives -2 and 0x7FFF stays 32767.
			return (mValue4 & 0x8000) == 0 ? mValue4 : mValue4 | 0xFFFF0000;

		default:
			break;
		}
		
		return 0;
	}

	public int getEventDescription() {
		return mEventDescription;
	}

	@Override
	public String toString() {
		return "";
	}
	
	
	/**
	 * Data types of an event value
	 */
	public enum DATA_TYPE {
		BOOL_HOLDING_REGISTER(0x00, "Bool HR"), 
		BOOL_INPUT_REGISTER(0x02, "Bool IR"),
		BOOL_COIL(0x04, "Bool CO"), 
		BOOL_DISCRETE_INTPUT(0x06, "Bool DI"),
		
		UINT16_HOLDING_REGISTER( 0x10, "Uint16 HR"),
		INT16_HOLDING_REGISTER( 0x11, "Int16 HR"),
		UINT16_INPUT_REGISTER( 0x12, "Uint16_t IR"),
		INT16_INPUT_REGISTER( 0x13, "Int16 IR"),
		
		UNDEFINED(-1, "Undefined");
		
		private final int mValue;
		private String mName; 
		/**
		 * Maps each type code to its constant, filled once when the class loads.
		 */
		private static TreeMap<Integer, DATA_TYPE> mMap;

		static {
			mMap = new TreeMap<Integer, DATA_TYPE>();

			for (DATA_TYPE cmd : DATA_TYPE.values()) {
				mMap.put(cmd.getValue(), cmd);
			}
		}

		private DATA_TYPE(int value, String name) {
			mValue = value;
			mName = name;
		}

		public int getValue() {
			return mValue;
		}
		

		/**
		 * Any code with no matching constant gives UNDEFINED instead of null, so getValue can
		 * always switch on the result.
		 */
		public static DATA_TYPE lookup(int type) {
			DATA_TYPE cmd = mMap.get(type);
			if (cmd == null) {
				return DATA_TYPE.UNDEFINED;
			}
			return cmd;
		}

		@Override
		public String toString() {
			return mName;
		}
	}
	
	
}
