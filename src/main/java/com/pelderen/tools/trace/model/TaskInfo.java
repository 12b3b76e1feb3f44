/*
 * Decodes and encodes a fixed-layout task record: three unsigned 32-bit values (handle, stack
 * size, free stack size) followed by a 32-byte name. The read and write methods walk the fields in
 * the same order, so a record written by one can be read back by the other. The trace controller
 * builds one from a TASK_INFO packet's data starting at offset zero.
 */
package com.pelderen.tools.trace.model;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;

/** Task information structure. */
public class TaskInfo extends Structure
{
	long mHandle = 0;
	long mStackSize = 0;
	long mFreeStackSize = 0;
	String mName = "";

	public TaskInfo(byte[] byteArray)
	{
		setFieldsFromArray(byteArray, 0);
	}

	public TaskInfo(byte[] byteArray, Offset offset)
	{
		setFieldsFromArray(byteArray, offset);
	}

	@Override
	public void setFieldsFromArray(byte[] byteArray, Offset offset)
	{
		// The order here must match setArrayFromFields and the sender's layout, or every field
		// after a mismatch is read from the wrong bytes.
		mHandle = Converter.getU32(byteArray, offset);
		mStackSize = Converter.getU32(byteArray, offset);
		mFreeStackSize = Converter.getU32(byteArray, offset);
		mName = Converter.getString(byteArray, offset, 32);
	}

	@Override
	public void setArrayFromFields(byte[] byteArray, Offset offset)
	{
		Converter.setU32(mHandle, byteArray, offset);
		Converter.setU32(mStackSize, byteArray, offset);
		Converter.setU32(mFreeStackSize, byteArray, offset);
		Converter.setString(mName, byteArray, offset, 32);
	}

	@Override
	public int getArrayLength()
	{
		// Three 4-byte values give 12 bytes, plus 32 bytes for the name, for 44 bytes in total.
		return 12 + 32;
	}

	public long getHandle()
	{
		return mHandle;
	}

	public long getStackSize()
	{
		return mStackSize;
	}

	public long getFreeStackSize()
	{
		return mFreeStackSize;
	}

	public String getName()
	{
		return mName;
	}

	@Override
	public String toString()
	{
		String toString = "";

		toString += String.format("Hnakde=0x%08X", mHandle);
		toString += ",Name=" + mName;
		toString += ",Stack size=" + mStackSize;
		toString += ",Stack free=" + mFreeStackSize;

		return toString;
	}
}
