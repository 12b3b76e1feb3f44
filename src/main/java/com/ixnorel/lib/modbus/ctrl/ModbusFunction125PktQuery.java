package com.ixnorel.lib.modbus.ctrl;

public class ModbusFunction125PktQuery extends ModbusFunction125Pkt {

	public static final int HEADER_LEN = 14;
	private byte[] mByteArray;
	
	public ModbusFunction125PktQuery(final int ssap, final int cid, final MethodId mid, final byte[] data) {
		init(ssap, cid, mid, data);
	}
	
	public ModbusFunction125PktQuery(final int ssap, final int cid, final MethodId mid, final String data) {
		byte[] bytes = data.getBytes();
		byte[] array = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, array, 0, bytes.length);
		array[array.length -1] = 0; 
		init(ssap, cid, mid, array);
	}
	
	public ModbusFunction125PktQuery(final byte[] arg) {
		this(arg, 0, arg.length);
	}
	
	public ModbusFunction125PktQuery(final byte[] arg, final int index, final int len) {
		mByteArray = new byte[len];
		System.arraycopy(arg, index, mByteArray, 0, len);
	}
	
	private void init(final int ssap, final int cid, final MethodId mid, final byte[] data) {

		mByteArray = new byte[HEADER_LEN + data.length];
		
		setFunctionCode(0x7D);
		setSubFunctionCode(0x0A);
		setDataLen(HEADER_LEN - 3 + data.length);
		setPriority(0);
		setSap(4);
		setDa(0);
		setMsgId(((ssap & 0x0F) << 12) + ((cid & 0x000000FF) << 4) + (mid.getValue() & 0x0F));
		setSecLevel(0);
		setRole(0);
		setPassword(0);
		System.arraycopy(data, 0, mByteArray, HEADER_LEN, data.length);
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

	private int getSubFunctionCode() {
		
		try {
			return ((int) mByteArray[1]);
		
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private void setSubFunctionCode(int subFunctionCode) {
		
		try {
			mByteArray[1] = (byte) (subFunctionCode & 0x000000FF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int getDataLen() {
		
		try {
			return ((int) mByteArray[2]);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private void setDataLen(int dataLen) {
		
		try {
			mByteArray[2] = (byte) (dataLen & 0x000000FF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int getPriority() {
		
		try {
			return ((int) mByteArray[3]);
		
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private void setPriority(int pri) {
		
		try {
			mByteArray[3] = (byte) (pri & 0x000000FF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int getSap() {
		
		try {
			return ((int) mByteArray[4]);
		
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private void setSap(int sap) {
		
		try {
			mByteArray[4] = (byte) (sap & 0x000000FF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int getDa() {
		
		try {
			return ((int) mByteArray[5]);
		
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private void setDa(int da) {
		
		try {
			mByteArray[5] = (byte) (da & 0x000000FF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	public MethodId getMethodId() {
		
		try {
			int val = mByteArray[7];
			return MethodId.lookup(val & 0x0F);

		} catch (Exception e) {
			e.printStackTrace();
			return MethodId.UNDEFINED;
		}
	}

	private int getMsgId() {
		
		try {
			int result = ((mByteArray[6] & 0xFF) << 8);
			result += (mByteArray[7] & 0xFF);
			return result;
		
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	private void setMsgId(int msgId) {
		
		try {
			mByteArray[6] = (byte) ((msgId >> 8) & 0x000000FF);
			mByteArray[7] = (byte) (msgId & 0x000000FF);	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int getSecLevel() {
		
		try {
			return ((int) mByteArray[8]);
		
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private void setSecLevel(int secLevel) {
		
		try {
			mByteArray[8] = (byte) (secLevel & 0x000000FF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int getRole() {
		
		try {
			return ((int) mByteArray[9]);
		
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private void setRole(int role) {
		
		try {
			mByteArray[9] = (byte) (role & 0x000000FF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private long getPassword() {
		
		try {
			int result = (mByteArray[10] & 0xFF) << 24;
			result += (mByteArray[11] & 0xFF) << 16;
			result += (mByteArray[12] & 0xFF) << 8;
			result += (mByteArray[13] & 0xFF);
			return result;

		} catch (Exception e) {
			e.printStackTrace();
			return -1L;
		}
	}
	
	private void setPassword(long password) {
	
		try {
			mByteArray[10] = (byte) ((password >> 24) & 0x00000000000000FF);
			mByteArray[11] = (byte) ((password >> 16) & 0x00000000000000FF);
			mByteArray[12] = (byte) ((password >> 8) & 0x00000000000000FF);
			mByteArray[13] = (byte) (password & 0x00000000000000FF);
			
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
