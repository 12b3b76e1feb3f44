/*
 * Keeps a static registry of tasks keyed by handle, together with system-wide cycle counters. Each
 * constructed Task registers itself, and taskIncrementCycles adds to the task's and the system's
 * total and current counters at once. That lets resetCurrentCounters start a new measuring window
 * while the totals keep growing, and resetAll empties the registry and zeroes the system counters.
 */
package com.pelderen.tools.trace.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Keeps information related to a task. */
public class Task
{
	/**
	 * A TreeMap, so the entry set and getTaskList come in ascending handle order.
	 */
	private static TreeMap<Long, Task> sMap = new TreeMap<>();
	private static long sSystemTotalCycles = 0;
	private static long sSystemCurrentCycles = 0;

	private final long mHandle;
	private String mName;
	private long mTaskTotalCycles;
	private long mTaskCurrentCycles;
	private int mStackSize;
	private int mFreeStackSize;

	/**
	 * Returns a task with a given handle, if it doesn't exists, returns null.
	 * 
	 * @param handle
	 */
	public static Task getTaskFromHandle(long handle)
	{
		return sMap.get(handle);
	}

	public Task(long handle)
	{
		mHandle = handle;
		// The default name is the handle as 8 uppercase hex digits, e.g. 0x1A2B gives 00001A2B.
		// Registering replaces any earlier task with the same handle.
		mName = String.format("%08X", handle);
		sMap.put(handle, this);
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public long getHandle()
	{
		return mHandle;
	}

	public void resetCurrentCounter()
	{
		mTaskCurrentCycles = 0;
	}

	public static void resetAll()
	{
		sSystemTotalCycles = 0;
		sSystemCurrentCycles = 0;
		sMap.clear();
	}

	public void taskIncrementCycles(long increment)
	{
		sSystemTotalCycles += increment;
		sSystemCurrentCycles += increment;
		mTaskTotalCycles += increment;
		mTaskCurrentCycles += increment;
	}

	public static void resetCurrentCounters()
	{
		sSystemCurrentCycles = 0;
		for (Map.Entry<Long, Task> entry : sMap.entrySet())
		{
			entry.getValue().resetCurrentCounter();
		}

	}

	public static Set<Map.Entry<Long, Task>> getEntySet()
	{
		// Returns the map's live view, so later additions and removals show through it.
		return sMap.entrySet();
	}

	public static List<Task> getTaskList()
	{
		List<Task> taskList = new ArrayList<>();

		for (Map.Entry<Long, Task> entry : sMap.entrySet())
		{
			taskList.add(entry.getValue());
		}

		return taskList;
	}

	public static long getSystemTotalCycles()
	{
		return sSystemTotalCycles;
	}

	public static long getSystemCurrentCycles()
	{
		return sSystemCurrentCycles;
	}

	public long getTaskTotalCycles()
	{
		return mTaskTotalCycles;
	}

	public long getTaskCurrentCycles()
	{
		return mTaskCurrentCycles;
	}

	public int getStackSize()
	{
		return mStackSize;
	}

	public void setStackSize(int stackSize)
	{
		mStackSize = stackSize;
	}

	public int getFreeStackSize()
	{
		return mFreeStackSize;
	}

	public void setFreeStackSize(int freeStackSize)
	{
		mFreeStackSize = freeStackSize;
	}

	@Override
	public String toString()
	{
		// E.g. a task named idle with handle 0x1A2B prints idle [0x00001A2B].
		return String.format("%s [0x%08X]", mName, mHandle);
	}
}
