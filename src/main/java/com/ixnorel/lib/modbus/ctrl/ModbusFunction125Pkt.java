package com.ixnorel.lib.modbus.ctrl;

import java.util.TreeMap;

public class ModbusFunction125Pkt {

	public enum MethodId {
		OPEN_READ_ONLY(0x00),
		CLOSE(0x01),
		READ(0x02),
		SEEK(0x03),
		READ_CHARACTERISTICS(0x04),
		OPEN_FIRST_FILE(0x05),
		CLOSE_AND_OPEN_NEXT_FILE(0x06),
		GET_FILE_ATTRIBUTE(0x07),
		OPEN_OR_CREATE(0x08),
		WRITE(0x09),
		DELETE(0x0A),
		EXECUTE(0x0B),
		SET_FILE_ATTRIBUTE(0x0C),
		UNDEFINED(-1);

		private final int mValue;
		
		private MethodId(int value) {
			this.mValue = value;
		}
		
		public int getValue() {
			return mValue;
		}
		
		private static TreeMap<Integer, MethodId> sMap = new TreeMap<>();

	    // Populate the lookup table on loading time
	    static {
	        for (MethodId obj : MethodId.values()) {
	        	sMap.put(obj.getValue(), obj);
	        }
	    }
	    
	    public static MethodId lookup(int value) {
	    	MethodId element = sMap.get(value);
	    	if (element == null) {
	    		return UNDEFINED;
	    	} else {
	    		return element;
	    	}
	    }
	};
	
	public enum AccesFlag {
		FILE_EXE(0x01),
		FILE_WR(0x02),
		FILE_RD(0x04),
		FILE_READ_ATTRIBUTE(0x10),
		FILE_WRITE_ATTRIBUTE(0x20),
		FILE_CREATE(0x40),
		FILE_EXCLUSIVE(0x80),
		UNDEFINED(-1);

		private final int mValue;
		
		private AccesFlag(int value) {
			this.mValue = value;
		}
		
		public int getValue() {
			return mValue;
		}
		
		private static TreeMap<Integer, AccesFlag> sMap = new TreeMap<>();

	    // Populate the lookup table on loading time
	    static {
	        for (AccesFlag obj : AccesFlag.values()) {
	        	sMap.put(obj.getValue(), obj);
	        }
	    }
	    
	    public static AccesFlag lookup(int value) {
	    	AccesFlag element = sMap.get(value);
	    	if (element == null) {
	    		return UNDEFINED;
	    	} else {
	    		return element;
	    	}
	    }
	};
	
	public enum AttributeId {
		FILE_MAPPING(0x00),
		FILE_SANITY_CHECK(0x01),
		INTEGRITY_KEY(0x02),
		CREATION_DATE(0x03),
		UPDATE_DATE(0x04),
		FILE_SIZE(0x05),
		FILE_NAME(0x06),
		FILE_CLASS(0x07),
		FILE_TYPE(0x08),
		ANONYMOUS_RIGHT(0x09),
		SPECIAL_ROLES(0x0A),
		SPECIAL_RIGHT(0x0B),
		VERSION(0x0C),
		DESCRIPTION(0x0D),
		FONT_CHARACTERISTICS(0x0E),
		FIRMWARES_CONFIGURATION(0x0F),
		UNDEFINED(-1);

		private final int mValue;
		
		private AttributeId(int value) {
			this.mValue = value;
		}
		
		public int getValue() {
			return mValue;
		}
		
		private static TreeMap<Integer, AttributeId> sMap = new TreeMap<>();

	    // Populate the lookup table on loading time
	    static {
	        for (AttributeId obj : AttributeId.values()) {
	        	sMap.put(obj.getValue(), obj);
	        }
	    }
	    
	    public static AttributeId lookup(int value) {
	    	AttributeId element = sMap.get(value);
	    	if (element == null) {
	    		return UNDEFINED;
	    	} else {
	    		return element;
	    	}
	    }
	};
	
	public enum ErrorCode {
		NO_ERROR(0x00),
		USER_RIGHT(0x01),
		ASKED_RIGHT(0x02),
		UNABLE_TO_READ(0x03),
		UNABLE_TO_WRITE(0x04),
		UNABLE_TO_EXECUTE(0x05),
		NOT_ENOUGH_MEMORY(0x06),
		NOT_ENOUGH_SPACE(0x07),
		UNAVAILABLE_RESOURCE(0x08),
		NOT_EXIST(0x09),
		ALREADY_EXIST(0x0A),
		OUT_OF_ORDER(0x0B),
		MEMORY_FAULT(0x0C),
		TOO_LONG_STRING(0x0D),
		TOO_SMALL_BUFFER(0x0E),
		TOO_BIG_BUFFER(0x0F),
		BAD_INPUT_ARG(0x10),
		UNSUPPORTED_SECURITY(0x11),
		UNSUPPORTED_COMPONENTS(0x12),
		UNSUPPORTED_SERVICE(0x13),
		UNSUPPORTED_INPUT(0x14),
		INTERNAL_ERROR(0x15),
		TIME_OUT(0x16),
		CHECKSUM(0x17),
		UNSUPPORTED_DESTINATION(0x18),
		NOT_IPLEMENTED(0xFF),
		UNDEFINED(-1);

		private final int mValue;
		
		private ErrorCode(int value) {
			this.mValue = value;
		}
		
		public int getValue() {
			return mValue;
		}
		
		private static TreeMap<Integer, ErrorCode> sMap = new TreeMap<>();

	    // Populate the lookup table on loading time
	    static {
	        for (ErrorCode obj : ErrorCode.values()) {
	        	sMap.put(obj.getValue(), obj);
	        }
	    }
	    
	    public static ErrorCode lookup(int value) {
	    	ErrorCode element = sMap.get(value);
	    	if (element == null) {
	    		return UNDEFINED;
	    	} else {
	    		return element;
	    	}
	    }
	};
}
