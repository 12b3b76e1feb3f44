package com.pelderen.lib;

public abstract class Structure {

	abstract public void setArrayFromFields(byte[] array, Offset offset); 
	
	abstract public int getArrayLength();
	
	public void setArrayFromFields(byte[] array, int offset) {
		setArrayFromFields(array, new Offset(offset));
    }
	
	abstract public void setFieldsFromArray(byte[] array, Offset offset) ;
	
	public void setFieldsFromArray(byte[] array, int offset) {
		setFieldsFromArray(array, new Offset(offset));
    }
   
	/** 
	 * Sets the fields of this object from an array where each cell holds
	 * a 16-bit value, high byte first.
	 */
	public void setFieldsFromBigEndianUint16Array(int[] ushortArray, int offset) {
		byte[] byteArray = new byte[this.getArrayLength()];
		for (int i = 0; i < byteArray.length; i++) {
			if (i % 2 == 0) {
				byteArray[i] = (byte)(ushortArray[offset + i/2]>>8);
			} else {
				byteArray[i] = (byte)ushortArray[offset + i/2];
			}
		}
		this.setFieldsFromArray(byteArray,0);
	}
	
	/** 
	 * Sets the fields of this object from an array where each cell holds
	 * a 16-bit value, low byte first.
	 */
	public void setFieldsFromLittleEndianUint16Array(int[] ushortArray, int offset) {
		byte[] byteArray = new byte[this.getArrayLength()];
		for (int i = 0; i < byteArray.length; i++) {
			if (i % 2 == 0) {
				byteArray[i] = (byte)ushortArray[offset + i/2];
			} else  {
				byteArray[i] = (byte)(ushortArray[offset + i/2]>>8);
			}
		}
		this.setFieldsFromArray(byteArray,0);
	}
	
	//Utilities for converting this object to an Array representation
	public byte[] toByteArray()
	{
		byte[] array = new byte[getArrayLength()];
		setArrayFromFields(array, 0);
		return array;
	}
	
	public int[] toBigEndianUint16Array()
	{
		byte[] tArray = new byte[getArrayLength()];  //temporary array
		setArrayFromFields(tArray, 0);

		int i = 0, j = 0;
		int[] array = new int[(tArray.length+1)/2];
		while (j < array.length)
		{
			array[j] = 0;
			array[j] += (tArray[i++] & 0xff) << 8;
			if (i < tArray.length)
				array[j] += (tArray[i++] & 0xff);
			j++;
		}
		return array;
	}
	
	public int[] toLittleEndianUint16Array()
	{
		byte[] tArray = new byte[getArrayLength()]; //temporary array
		setArrayFromFields(tArray, 0);

		int i = 0, j = 0;
		int[] array = new int[(tArray.length+1)/2];
		while (j < array.length)
		{
			array[j] = 0;
			array[j] += tArray[i++] & 0xff;
			if (i < tArray.length)
				array[j] += (tArray[i++] & 0xff) << 8;
			j++;
		}
		return array;
	}
}
