/*
 * Counts down to a deadline held as an absolute System.nanoTime() value; each setter replaces it
 * relative to now, msLeft gives remaining milliseconds (negative once passed) and isElapsed tests
 * whether now has reached it.
 */
package com.pelderen.lib;

public class SimpleTimer
{
	private long mElapseTime = 0;
	
	public SimpleTimer()
	{
		// A deadline of now makes isElapsed true at once.
		mElapseTime = System.nanoTime();
	}
	
	public SimpleTimer(long ms)
	{
		setMs(ms);
	}

	public void setMs(long ms)
	{
		mElapseTime = System.nanoTime() + msToNs(ms);
	}

	public void setSec(long sec)
	{
		mElapseTime = System.nanoTime() + msToNs(sec * 1000);
	}
	
	public void setMin(long min)
	{
		mElapseTime = System.nanoTime() + msToNs(min * 60 * 1000);
	}
	
	public void setHours(long hours)
	{
		mElapseTime = System.nanoTime() + msToNs(hours * 60 * 60 * 1000);
	}
	
	public long msLeft()
	{
		return nsToMs(mElapseTime - System.nanoTime());
	}

	public boolean isElapsed()
	{
		// Comparing the difference against zero keeps the test right even if nanoTime wraps
		// around.
		if ((System.nanoTime() - mElapseTime) >= 0)
			return true;
		return false;
	}

	private long msToNs(long ms)
	{
		return ms * 1000000;
	}

	private long nsToMs(long ns)
	{
		return ns / 1000000;
	}
}
