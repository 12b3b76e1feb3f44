/*
 * Models one Modbus data point: its address, register kind, user-level type, scaling step, limits
 * and optional string map, plus the current value. Values arrive through setUserValue or one of
 * the setUserValueFromRegister overloads. Those overloads decode raw coil or register arrays at a
 * shared Offset, advance that Offset by the type's register count, set the validity flag and
 * notify every registered listener. The reverse path, getIntRegistersFromUserValue and
 * getBoolRegistersFromUserValue, encodes the current value back into raw registers, and
 * internalGetValueAsString renders it for display.
 */
package com.ixnorel.lib.modbus.model;

import com.pelderen.lib.Offset;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModbusField {
	
	/**
	 * Shared numeric display format with up to three fraction digits, so 12.34567 is shown as
	 * 12.346.
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.###");
	private final FIELD_TYPE	mFieldType;
	private final String 		mName;
	private final String 		mUnit;
	private final int 			mAddress;
	private final MODBUS_TYPE 	mModbusType;
	private final USER_TYPE 	mUserType;
	private final List<ATTRIBUTE> mAttributes;
	/**
	 * Scale between raw register counts and user units: decoding multiplies by it and encoding
	 * divides by it.
	 */
	private final double 		mStepSize;
	private final double 		mMinUserValue;
	private final double 		mMaxUserValue;
	/**
	 * Null until first set. Register decoding stores a Double for scaled numeric types, an Integer
	 * for coils, string-map and bitfield registers, and a ModbusDateAndTime for IEC_TIME;
	 * setUserValue stores what it is given.
	 */
	private Object				mObjUserValue;
	/**
	 * Set true by a successful register decode and false when the raw value equals its type's
	 * invalid sentinel; setUserValue does not touch it.
	 */
	boolean 	mIsDataValid = false;
	List<ModbusStringMap> mStringMap;
	
	
	public interface IModbusField {
		public void onDataUpdated(ModbusField modbusField);
	}
	
	public void addListener(IModbusField listener) {
		// The indexOf check keeps each listener registered at most once.
		if (mListeners.indexOf(listener) == -1) {
			mListeners.add(listener);
		}
	}
	public void removeListener(IModbusField listener) {
		mListeners.remove(listener);
	}
	
	/**
	 * Copy-on-write lets listeners be added or removed while a notification loop iterates over its
	 * snapshot.
	 */
	CopyOnWriteArrayList<IModbusField> mListeners = new CopyOnWriteArrayList<>();
	
	public enum FIELD_TYPE {
		GROUP, SUBGROUP, FIELD, UNDEFINED
	}
	
	public enum ATTRIBUTE {
		READ_RS,
		SET_ONLY,
		REFRESH_AUTO,
		REFRESH_ON_WRITE,
		IS_SETTINGS,
		IS_SHOW_LOAD_DEFAULT,
		IS_MANUFACTURER,
		IS_SHOW_CHART, 
		HIDEN,
		HAS_LOG_VALUE2_FORMATTER,
		UNDEFINED;
	}
	
	public enum MODBUS_TYPE {
		DISC_IN, 
		COIL, 
		IN_REG,
		HOLD_REG, 
		UNDEFINED;
		
		/**
		 * Matches constant names case-insensitively, so "hold_reg" yields HOLD_REG; an unmatched
		 * name yields UNDEFINED instead of throwing.
		 */
		public static MODBUS_TYPE lookup(String name) {
		    for (MODBUS_TYPE elem : values ()) {
		      if (name.compareToIgnoreCase(elem.toString()) == 0)
		        return elem;
		    }
		    return UNDEFINED;
		  }
	}
	
	/**
	 * Each constant carries how many consecutive registers or coil bits it occupies; the decoders
	 * advance the shared Offset by this count.
	 */
	public enum USER_TYPE {
		U16 		(1),
		S16 		(1),
		U32 		(2),
		S32 		(2),
		IEC_TIME 	(4),
		TCS 		(1),	// Toggle contact, single bit
		TCD 		(2),	// Toggle Contact Double
		STRING_MAP 	(1),
		BITFIELD 	(1),
		UNDEFINED 	(0);
		
		private final int mRegisterCount;
		
		private USER_TYPE(int registerCount){
			mRegisterCount = registerCount;
		}
		
		public int getRegisterCount() {
			return mRegisterCount;
		}
	}
	/**
	 * Raw sentinel values meaning "no data"; decoding one clears mIsDataValid and stores 0 instead
	 * of a scaled value.
	 */
	static final int MODBUS_U16_INVALID_VALUE = 0xFFFF;
	static final long MODBUS_U32_INVALID_VALUE = 0xFFFFFFFFL;
	static final int MODBUS_S16_INVALID_VALUE = -32768; 
	static final long MODBUS_S32_INVALID_VALUE = -2147483648;
	
	public ModbusField(FIELD_TYPE fieldType, 
			String name, 
			int address, 
			MODBUS_TYPE modbusType, 
			USER_TYPE userType, 
			List<ATTRIBUTE> attributes,
			double minUserValue,
			double maxUserValue,
			double stepSize,
			String unit,
			List<ModbusStringMap> stringMap) {
		mFieldType 		= fieldType;
		mName 			= name;
		mUnit			= unit;
		mAddress 		= address;
		mModbusType 	= modbusType;
		mUserType 		= userType;
		// Attributes are copied into a new list, so later changes to the caller's list do not
		// reach the field; a null list gives an empty one.
		mAttributes		= new ArrayList<ModbusField.ATTRIBUTE>(); 
		if (attributes != null) {
			for (ATTRIBUTE attribute : attributes) 
				mAttributes.add(attribute);
		}
		mMinUserValue 	= minUserValue;
		mMaxUserValue 	= maxUserValue;
		mStepSize		= stepSize;
		mObjUserValue 	= null;
		mStringMap 		= stringMap;
	}
	
	
	
	/**
	 * Simplified constructor for STRING_MAP fields.
	 * Min and max user values are taken from the string map values.
	 */
	public ModbusField(FIELD_TYPE fieldType, 
			String name, 
			int address, 
			MODBUS_TYPE modbusType, 
			USER_TYPE userType, 
			List<ATTRIBUTE> attributes,
			List<ModbusStringMap> stringMap) {
		mFieldType 		= fieldType;
		mName 			= name;
		mUnit			= "";
		mAddress 		= address;
		mModbusType 	= modbusType;
		mUserType 		= userType;
		mAttributes		= new ArrayList<ModbusField.ATTRIBUTE>(); 
		if (attributes != null) {
			for (ATTRIBUTE attribute : attributes) 
				mAttributes.add(attribute);
		}
		
		mStringMap 		= stringMap;
		// Bounds are the smallest and largest mapped numbers; an empty map makes Collections.min
		// throw NoSuchElementException.
		mMinUserValue 	= Collections.min(ModbusStringMap.getValues(mStringMap)).doubleValue();
		mMaxUserValue 	= Collections.max(ModbusStringMap.getValues(mStringMap)).doubleValue();
		mStepSize		= 1;
		mObjUserValue 	= null;
		
	}

	public List<String> getMapStrings() {
		return ModbusStringMap.getStrings(mStringMap);
	}
	public FIELD_TYPE getFieldType() {
		return mFieldType;
	}
	public String getName() {
		return mName;
	}
	public int getAddress() {
		return mAddress;
	}
	public MODBUS_TYPE getModbusType() {
		return mModbusType;
	}
	public USER_TYPE getUserType() {
		return mUserType;
	}

	public 	List<ATTRIBUTE> getAttributes() {
		return mAttributes;
	}
	public double getStepSize() {
		return mStepSize;
	}
	public double getMinUserValue() {
		return mMinUserValue;
	}
	public double getMaxUserValue() {
		return mMaxUserValue;
	}
	public String getUnit() {
		return mUnit;
	}
	public Object getUserValue() {
		return mObjUserValue;
	}
	
	public boolean getUserValueAsBool() {
		boolean bRet = false;
		int temp = 0;
		// Any non-zero number counts as true; with no value set, the null cast leads to a
		// NullPointerException.
		temp = ((Number)mObjUserValue).intValue();
		if (temp != 0) {
			bRet = true;
		}
		return bRet;
	}
	
	public int getUserValueAsInteger() {
		return ((Number)mObjUserValue).intValue();
	}
	public double getUserValueAsDouble() {
		return ((Number)mObjUserValue).doubleValue();
	}
	
	public String getUserValueAsString() {
		return internalGetValueAsString(mObjUserValue, true);
	}
	public String getUserValueAsStringNoUnit() {
		return internalGetValueAsString(mObjUserValue, false);
	}
	
	/**
	 * For STRING_MAP fields a String is translated to its mapped number, so encoding and display
	 * later work on the number. Listeners are notified on every call, even if the value is
	 * unchanged.
	 */
	public void setUserValue(Object value) {
		if (mUserType == USER_TYPE.STRING_MAP) {
			if (value instanceof String) {
				mObjUserValue = ModbusStringMap.findValue(mStringMap, (String) value);
			} else {
				mObjUserValue = value;
			}
		} else {
			mObjUserValue = value;
		}
		for (IModbusField listener : mListeners) {
			listener.onDataUpdated(ModbusField.this);
		}
	}
	
	public String formatUserObjectToString(Object object) {
		return internalGetValueAsString(object, true);
	}
	
	
	
	/**
	 * Decodes coil or discrete-input bits. TCD packs two bits with weights 1 and 2, so {true,
	 * true} gives 3 and {false, true} gives 2. TCS and all other types read a single bit as 0 or
	 * 1.
	 */
	public void setUserValueFromRegister(boolean[] registers, Offset offset) {
		int startIdx = offset.getValue();
		switch(mUserType) {
		case TCS:
			mObjUserValue  = registers[startIdx]?1:0;
			mIsDataValid = true;
			break;
		case TCD:
			mObjUserValue  = (registers[startIdx]?1:0) + (registers[startIdx+1]?2:0);
			mIsDataValid = true;
			break;
		default:
			mObjUserValue  = registers[startIdx]?1:0;
			mIsDataValid = true;
			break;
		}
		offset.increment(mUserType.getRegisterCount());
		for (IModbusField listener : mListeners) {
			listener.onDataUpdated(ModbusField.this);
		}
	}
	
	
	/**
	 * Decodes 16-bit registers according to the user type and scales numeric types by mStepSize.
	 * It then advances the offset so several fields can be decoded from one array, one after
	 * another.
	 */
	public void setUserValueFromRegister(int[] registers, Offset offset)  {
		int startIdx = offset.getValue();
		long intData;
		int temp;
		switch(mUserType) {
		case U16:
			// The 16-bit mask treats the register as unsigned, so -1 becomes 65535 and matches the
			// invalid sentinel.
			temp = (registers[startIdx] & 0xffff);
			if (temp == MODBUS_U16_INVALID_VALUE) {
				mIsDataValid = false;
				mObjUserValue  = 0;
			} else {
				mObjUserValue  = (temp * mStepSize);
				mIsDataValid = true;
			}
			break;
		case S16:
			temp = registers[startIdx];
			if (temp == MODBUS_S16_INVALID_VALUE) {
				mIsDataValid = false;
				mObjUserValue  = 0;
			} else {
				mObjUserValue  = (temp * mStepSize);
				mIsDataValid = true;
			}
			break;
		case U32:
			 // High word first: {0x0001, 0x0002} gives 65538 before scaling. The long cast before
			 // the shift keeps values above 0x7FFFFFFF positive.
			 intData = ((long)(registers[startIdx] & 0xffff) << 16) 
					+ (registers[startIdx+1] & 0xffff);
			if (intData == MODBUS_U32_INVALID_VALUE) {
				mIsDataValid = false;
				mObjUserValue  = 0;
			} else {
				mObjUserValue = (intData* mStepSize);
				mIsDataValid = true;
			}
			break;
		case S32:
			// Also high word first, but the shift happens in int, so the result carries a sign:
			// {0xFFFF, 0xFFFE} gives -2.
			intData = (registers[startIdx] << 16) 
					+ (registers[startIdx+1] & 0xffff);
			if (intData == MODBUS_S32_INVALID_VALUE) {
				mIsDataValid = false;
				mObjUserValue  = 0;
			} else {
				mObjUserValue = (intData* mStepSize);
				mIsDataValid = true;
			}
			break;
		case IEC_TIME:
			ModbusDateAndTime modbusDateAndTime = new ModbusDateAndTime();
			// The date/time object reads its four registers itself from the current position; the
			// shared offset is advanced only afterwards, below.
			modbusDateAndTime.setFieldsFromBigEndianUint16Array(registers, offset.getValue());
			mObjUserValue = modbusDateAndTime;
			mIsDataValid = true;
			break;
		case STRING_MAP:
			// The raw number is kept; internalGetValueAsString maps it to text when displayed.
			mObjUserValue= registers[startIdx];
			mIsDataValid = true;
			break;
		case BITFIELD:
			mObjUserValue= registers[startIdx];
			mIsDataValid = true;
			break;
			
		default:
			// Types without a register decoding keep their previous value and are marked invalid;
			// the offset still moves by the type's count, which is 0 for UNDEFINED.
			System.out.println("setUserValueFromRegister (int[]) invalid user type for field " + ModbusField.this);
			mIsDataValid = false;
			break;
		}
		offset.increment(mUserType.getRegisterCount());
		for (IModbusField listener : mListeners) {
			listener.onDataUpdated(ModbusField.this);
		}
		
	}
	
	public boolean[] getBoolRegistersFromUserValue() {
		// The array length follows the register count, so TCD value 3 encodes as {true, true} and
		// 2 as {false, true}; other types return all-false bits.
		boolean[] result = new boolean[mUserType.getRegisterCount()];
		switch(mUserType) {
		case TCS:
			result[0] = getUserValueAsBool();
			break;
		case TCD:
			int value = (int) getUserValueAsDouble(); 
			result[0] = (value&0x01) != 0;
			result[1] = (value&0x02) != 0;
			break;
		default:
			System.out.println("setUserValueFromRegister (boolean[]) invalid user type");
		}
		return result;
	}
	
	public int[] getIntRegistersFromUserValue() {
		int[] result = new int[mUserType.getRegisterCount()];
		double intFloat;
		long l;
		switch(mUserType){
		case U16:
		case S16:
			// Divides by the step and rounds half away from zero: 12.34 with step 0.1 gives 123,
			// and -2.5 with step 1 gives -3.
			intFloat = (getUserValueAsDouble() / mStepSize);
			if (intFloat >= 0) {
				intFloat += 0.5;
			} else {
				intFloat -= 0.5;
			}
			result[0] = (int) intFloat;
			break;
		case U32:
		case S32:
			intFloat = (getUserValueAsDouble() / mStepSize);
			if (intFloat >= 0) {
				intFloat += 0.5;
			} else {
				intFloat -= 0.5;
			}
			l = (long) intFloat;
			// Splits the rounded value into high then low 16-bit words, in the same order as
			// decoding: 65538 gives {1, 2}.
			result[0] = (int) ((l>>16)&0xffff);
			result[1] = (int) ((l>>0)&0xffff);
			break;
		case IEC_TIME:
			result = ((ModbusDateAndTime)getUserValue()).toBigEndianUint16Array();
			break;
		case STRING_MAP:
			// The stored number is mapped to its text and then back through findValue, so the
			// register receives the mapped number.
			result[0] = ModbusStringMap.findValue(mStringMap, getUserValueAsString());	
			break;
		case BITFIELD:
			int value = (int) getUserValueAsDouble(); 
			result[0] = value;
			break;
		default:
			System.out.println("getIntRegistersFromUserValue (int[]) invalid user type");
		}
		return result;
	}
	
	/**
	 * STRING_MAP values show their mapped text, and IEC_TIME shows the date only or "" for null.
	 * All other types go through DECIMAL_FORMAT with the unit appended without a space, so 12.5
	 * with unit "V" gives "12.5V".
	 */
	public String internalGetValueAsString(Object value, boolean showUnit) {
		if (mUserType == USER_TYPE.STRING_MAP) {
			return ModbusStringMap.findString(mStringMap,((Number)value).intValue());
		} else if (mUserType == USER_TYPE.IEC_TIME) {
			if (value != null) {
				return ((ModbusDateAndTime)value).toStringDateOnly();
			} else {
				return "";
			}
		} else {
			if (showUnit)
				return String.format("%s%s", DECIMAL_FORMAT.format(value), mUnit);
			return String.format("%s", DECIMAL_FORMAT.format(value));
		}
		
	}
	
	@Override
	public String toString() {
		return mName;
	}



	public boolean isDataValid() {
		return mIsDataValid;
	}



	/**
	 * Returns the mapped text after the first colon, so "3:Charging" gives "Charging". Text
	 * without a colon is returned whole because indexOf gives -1 and substring starts at 0. A null
	 * lookup result is returned as null.
	 */
	public String getValue2Formatter(int value) {
		String s = ModbusStringMap.findString(mStringMap, value);
		if(s != null)
		{
			int i = s.indexOf(':');
			s=s.substring(i+1);
		}
		return s;
	}
}
