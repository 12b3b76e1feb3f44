package com.pelderen.tools.trace.model;

import java.util.TreeMap;

/**
 * Command Enum for the Trace module.
 */
public enum Cmd
{
	KEEP_ALIVE(0x21),
	TASK_INFO(0x22),
	TRACE_TAGS(0x23),
	CLOCK_FREQUENCY(0x24),
	/**
	 * Notify the Trace socket that buffer has overflow. Some tags will be lost.
	 */
	BUFFER_FULL(0x25),
	/** Heap information. */
	HEAP_INFO(0x26),
	UNDEFINED(0xFFFF);

	private final int mValue;
	private static TreeMap<Integer, Cmd> mMap = new TreeMap<>();
	static
	{
		for (Cmd cmd : Cmd.values())
			mMap.put(cmd.getValue(), cmd);
	}

	private Cmd(int value)
	{
		mValue = value;
	}

	public int getValue()
	{
		return mValue;
	}

	/**
	 * Returns a Cmd with the given value, or UNDEFINED if there is none.
	 * 
	 * @param value
	 */
	public static Cmd lookup(int value)
	{
		Cmd result = mMap.get(value);
		if (result == null)
			result = UNDEFINED;
		return result;
	}
}
