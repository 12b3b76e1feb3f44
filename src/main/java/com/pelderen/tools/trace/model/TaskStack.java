/*
 * Holds a task handle with its stack size and free stack space, and converts them to and from a
 * 12-byte array in that field order. The constructors decode straight from bytes, and the setters
 * let a value be built up before setArrayFromFields writes it.
 */
package com.pelderen.tools.trace.model;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;

/**
 * Structure that keeps stack information about a task.
 */
public class TaskStack extends Structure
{
	/** Task handle. */
	private long mTaskHandle = 0;
	/** Stack size. */
	private long mStackSize = 0;
	/** Free stack space. */
	private long mFreeStackSize = 0;

	@Override
	public int getArrayLength()
	{
		// Three fields of 4 bytes each, so update this alongside the read and write methods.
		return 12;
	}

	public TaskStack(byte[] byteArray)
	{
		setFieldsFromArray(byteArray, 0);
	}

	public TaskStack(byte[] byteArray, Offset offset)
	{
		setFieldsFromArray(byteArray, offset);
	}

	@Override
	public void setArrayFromFields(byte[] byteArray, Offset offset)
	{
		Converter.setU32(mTaskHandle, byteArray, offset);
		Converter.setU32(mStackSize, byteArray, offset);
		Converter.setU32(mFreeStackSize, byteArray, offset);
	}

	@Override
	public void setFieldsFromArray(byte[] byteArray, Offset offset)
	{
		// The read order must match the write order above, or the fields shift into each other's
		// places.
		mTaskHandle = Converter.getU32(byteArray, offset);
		mStackSize = Converter.getU32(byteArray, offset);
		mFreeStackSize = Converter.getU32(byteArray, offset);
	}

	public long getTaskHandle()
	{
		return mTaskHandle;
	}

	public void setTaskHandle(long taskHandle)
	{
		this.mTaskHandle = taskHandle;
	}

	public long getStackSize()
	{
		return mStackSize;
	}

	public void setStackSize(long stackSize)
	{
		this.mStackSize = stackSize;
	}

	public long getFreeStackSize()
	{
		return mFreeStackSize;
	}

	public void setFreeStackSize(long freeStackSize)
	{
		this.mFreeStackSize = freeStackSize;
	}
}
