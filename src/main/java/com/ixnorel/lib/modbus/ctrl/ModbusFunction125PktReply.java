package com.ixnorel.lib.modbus.ctrl;

public class ModbusFunction125PktReply extends ModbusFunction125Pkt {

	public static final int HEADER_LEN = 9;
	private byte[] mByteArray;

	public ModbusFunction125PktReply(final byte[] arg) {
		this(arg, 0, arg.length);
	}
	
	public ModbusFunction125PktReply(final byte[] arg, final int index, final int len) {
		mByteArray = new byte[len];
		System.arraycopy(arg, index, mByteArray, 0, len);
	}

	public byte[] toByteArray() {

	    return mByteArray;
	}

	private int getFunctionCode() {
		
		try {
			return ((int) mByteArray[0]);

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private void setFunctionCode(int functionCode) {
		
		try {
			mByteArray[0] = (byte)(functionCode & 0x000000FF);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int getDataLen() {
		
		try {
			return ((int) mByteArray[1]);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private void setDataLen(int dataLen) {
		
		try {
			mByteArray[1] = (byte) (dataLen & 0x000000FF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int getSap() {
		
		try {
			return ((int) mByteArray[2]);
		
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private void setSap(int sap) {
		
		try {
			mByteArray[2] = (byte) (sap & 0x000000FF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int getDa() {
		
		try {
			return ((int) mByteArray[3]);
		
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private void setDa(int da) {
		
		try {
			mByteArray[3] = (byte) (da & 0x000000FF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	private MethodId getMethodId() {
		
		try {
			int val = mByteArray[5];
			return MethodId.lookup(val & 0x0F);

		} catch (Exception e) {
			e.printStackTrace();
			return MethodId.UNDEFINED;
		}
	}

	private int getMsgId() {
		
		try {
			int result = ((mByteArray[4] & 0xFF) << 8);
			result += (mByteArray[5] & 0xFF);
			return result;
		
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	private void setMsgId(int msgId) {
		
		try {
			mByteArray[4] = (byte) ((msgId >> 8) & 0x000000FF);
			mByteArray[5] = (byte) (msgId & 0x000000FF);	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int getSecLevel() {
		
		try {
			return ((int) mByteArray[6]);
		
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private void setSecLevel(int secLevel) {
		
		try {
			mByteArray[6] = (byte) (secLevel & 0x000000FF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ErrorCode getErrorCode() {
		
		try {
			return ErrorCode.lookup(mByteArray[8] & 0xFF);

		} catch (Exception e) {
			e.printStackTrace();
			return ErrorCode.UNDEFINED;
		}
	}
	
	private void setErrorCode(ErrorCode errorCode) {
		
		try {
			mByteArray[8] = (byte) (errorCode.getValue() & 0x000000FF);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public byte[] getUserData() {
		
		byte[] result = new byte[mByteArray.length - HEADER_LEN];
		System.arraycopy(mByteArray, HEADER_LEN, result, 0, result.length);
		return result;
	}
}
