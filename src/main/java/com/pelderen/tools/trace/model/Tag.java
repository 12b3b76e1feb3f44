/*
 * Pairs a cycle count with a task handle and maps them to and from an 8-byte array, cycles first.
 * The no-argument constructor leaves both fields zero so they can be filled through the setters.
 */
package com.pelderen.tools.trace.model;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;

public class Tag extends Structure
{
	long mCycles = 0;
	long mTaskHandle = 0;

	@Override
	public int getArrayLength()
	{
		// Eight bytes, 4 each for the cycle count and the task handle.
		return 8;
	}

	public Tag()
	{}

	public Tag(byte[] byteArray)
	{
		setFieldsFromArray(byteArray, 0);
	}

	public Tag(byte[] byteArray, Offset offset)
	{
		setFieldsFromArray(byteArray, offset);
	}

	@Override
	public void setArrayFromFields(byte[] byteArray, Offset offset)
	{
		Converter.setU32(mCycles, byteArray, offset);
		Converter.setU32(mTaskHandle, byteArray, offset);
	}

	@Override
	public void setFieldsFromArray(byte[] byteArray, Offset offset)
	{
		// Same field order as setArrayFromFields, so the two must change together.
		mCycles = Converter.getU32(byteArray, offset);
		mTaskHandle = Converter.getU32(byteArray, offset);
	}

	public long getCycles()
	{
		return mCycles;
	}

	public void setCycles(long cycles)
	{
		this.mCycles = cycles;
	}

	public long getHandle()
	{
		return mTaskHandle;
	}

	public void setTaskHandle(long handle)
	{
		this.mTaskHandle = handle;
	}

	@Override
	public String toString()
	{
		return "Cycles: " + mCycles + ", Task handle: " + mTaskHandle;
	}
}
