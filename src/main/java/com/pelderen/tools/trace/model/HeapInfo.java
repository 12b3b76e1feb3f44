/*
 * Holds a heap snapshot of total size, free size and block count, and converts it to and from a
 * byte array through the Structure read and write methods. Both constructors fill the fields
 * straight from bytes, and the setters let a value be built up before it is written back.
 */
package com.pelderen.tools.trace.model;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;

/** structure of a heap information. */
public class HeapInfo extends Structure
{
	long mTotalSize = 0;
	long mFreeSize = 0;
	long mBlocksCount = 0;

	public HeapInfo(byte[] byteArray)
	{
		setFieldsFromArray(byteArray, 0);
	}

	public HeapInfo(byte[] byteArray, Offset offset)
	{
		setFieldsFromArray(byteArray, offset);
	}

	@Override
	public int getArrayLength()
	{
		// Twelve bytes, 4 for each of the three fields handled below, so this must change along
		// with the field list.
		return 12;
	}

	@Override
	public void setFieldsFromArray(byte[] byteArray, Offset offset)
	{
		// These reads share one Offset and follow the write order in setArrayFromFields exactly,
		// and reordering either one breaks the byte layout.
		mTotalSize = Converter.getU32(byteArray, offset);
		mFreeSize = Converter.getU32(byteArray, offset);
		mBlocksCount = Converter.getU32(byteArray, offset);
	}

	@Override
	public void setArrayFromFields(byte[] byteArray, Offset offset)
	{
		Converter.setU32(mTotalSize, byteArray, offset);
		Converter.setU32(mFreeSize, byteArray, offset);
		Converter.setU32(mBlocksCount, byteArray, offset);
	}

	public long getTotalSize()
	{
		return mTotalSize;
	}

	public void setTotalSize(long totalSize)
	{
		this.mTotalSize = totalSize;
	}

	public long getFreeSize()
	{
		return mFreeSize;
	}

	public void setFreeSize(long freeSize)
	{
		this.mFreeSize = freeSize;
	}

	public long getBlocksCount()
	{
		return mBlocksCount;
	}

	public void setBlocksCount(long blocksCount)
	{
		this.mBlocksCount = blocksCount;
	}

	@Override
	public String toString()
	{
		String toString = "Heap: ";

		toString += "Total size=" + mTotalSize;
		toString += ",Free size=" + mFreeSize;
		toString += ",blocks count=" + mBlocksCount;

		return toString;
	}
}
