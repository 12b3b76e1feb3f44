/*
 * Stand-in for the embKernel RTOS running on a board (part of the board stand-in, see Board):
 * a few tasks released periodically with a varying amount of work, scheduled by priority in
 * simulated CPU cycles that follow the wall clock; every context switch is a trace tag
 * (cycles, handle of the task switched in). The tasks allocate and free heap blocks.
 */
package stubs.board;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.tools.trace.model.HeapInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class Rtos {
	static final int HEAP_SIZE = 32768;
	static final int BLOCK_OVERHEAD = 8;

	private class Task {
		final String mName;
		final long mHandle;
		final int mPriority;
		final int mStackSize;
		final long mPeriod;
		final double mWorkUs;
		final double mDriftS;
		final boolean mAllocates;
		long mNextRelease;
		long mRemaining;
		int mStackUsed;

		Task(String name, int priority, int stackSize, int periodMs, double workUs, double driftS, boolean allocates) {
			mName = name;
			mHandle = 0x20000400L + 0x600L * mTasks.size();
			mPriority = priority;
			mStackSize = stackSize;
			mPeriod = mFreq * periodMs / 1000;
			mWorkUs = workUs;
			mDriftS = driftS;
			mAllocates = allocates;
			mNextRelease = mPeriod / 3;
			mStackUsed = stackSize / 4;
			mTasks.add(this);
		}

		// the work of this release: it drifts slowly, and the deeper the work the more stack
		void release() {
			double load = 1 + 0.7 * Math.sin(2 * Math.PI * mNow / mFreq / mDriftS);
			double work = mWorkUs * load * (0.8 + 0.4 * mRandom.nextDouble());
			mRemaining += (long) (work * mFreq / 1000000);
			mStackUsed = (int) (mStackSize * (0.2 + 0.3 * load / 1.7 + 0.1 * mRandom.nextDouble())) & ~3;
			if (mAllocates && mRandom.nextInt(16) == 0)
				malloc(32 + mRandom.nextInt(480), mNow + (long) (mFreq * (0.2 + 1.8 * mRandom.nextDouble())));
			mNextRelease += mPeriod;
		}

		/** TaskInfo layout: handle, stack size, free stack (U32), name (32 bytes). */
		byte[] toTaskInfo() {
			byte[] data = new byte[12 + 32];
			Offset off = new Offset();
			Converter.setU32(mHandle, data, off);
			Converter.setU32(mStackSize, data, off);
			Converter.setU32(mStackSize - mStackUsed, data, off);
			Converter.setString(mName, data, off, 32);
			return data;
		}
	}

	/** The trace tags kept for one trace client; when it is full, tags are dropped. */
	public static class TraceBuffer {
		private final long[] mTags;
		private int mCount;
		private boolean mOverflow;

		TraceBuffer(int capacity) {
			mTags = new long[2 * capacity];
		}

		synchronized void add(long cycles, long handle) {
			if (mCount * 2 == mTags.length) {
				mOverflow = true;
				return;
			}
			mTags[2 * mCount] = cycles;
			mTags[2 * mCount + 1] = handle;
			mCount++;
		}

		/** Takes the tags kept: cycles and handle in turn. */
		synchronized long[] take() {
			long[] tags = java.util.Arrays.copyOf(mTags, 2 * mCount);
			mCount = 0;
			return tags;
		}

		/** Whether tags were dropped since the last call. */
		synchronized boolean takeOverflow() {
			boolean overflow = mOverflow;
			mOverflow = false;
			return overflow;
		}
	}

	private final long mFreq;
	private final List<Task> mTasks = new ArrayList<>();
	private final Task mIdle;
	private final Random mRandom = new Random();
	private final List<long[]> mBlocks = new ArrayList<>();
	private final CopyOnWriteArrayList<TraceBuffer> mBuffers = new CopyOnWriteArrayList<>();
	private final long mStartNanos = System.nanoTime();
	private Task mCurrent;
	private long mNow;
	private long mBusy;

	/**
	 * @param freq the CPU clock
	 * @param netTask the name of the task that runs the board's link (tcpip, usb)
	 */
	public Rtos(long freq, String netTask) {
		mFreq = freq;
		mIdle = new Task("IDLE", 0, 256, 1000, 0, 1, false);
		new Task("main", 1, 1024, 10, 900, 17, false);
		new Task("leds", 2, 512, 100, 300, 5, false);
		new Task("logger", 2, 768, 50, 400, 23, false);
		new Task("trace", 3, 1024, 20, 700, 11, true);
		new Task(netTask, 4, 2048, 5, 600, 7, true);
		mTasks.remove(mIdle);
	}

	public void start() {
		new Thread(() -> {
			long nextMonitor = System.currentTimeMillis() + 1000;
			while (true) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
				run((System.nanoTime() - mStartNanos) / 1000 * (mFreq / 1000000));
				if (System.currentTimeMillis() >= nextMonitor) {
					monitor();
					nextMonitor += 1000;
				}
			}
		}, "Rtos").start();
	}

	/** Schedules the tasks until the given cycle count. */
	synchronized void run(long until) {
		while (mNow < until) {
			for (Task t : mTasks)
				while (t.mNextRelease <= mNow)
					t.release();
			for (Iterator<long[]> it = mBlocks.iterator(); it.hasNext();)
				if (it.next()[1] <= mNow)
					it.remove();
			Task run = mIdle;
			for (Task t : mTasks)
				if (t.mRemaining > 0 && t.mPriority > run.mPriority)
					run = t;
			if (run != mCurrent) {
				mCurrent = run;
				for (TraceBuffer buffer : mBuffers)
					buffer.add(mNow & 0xFFFFFFFFL, run.mHandle);
			}
			long next = until;
			for (Task t : mTasks)
				next = Math.min(next, t.mNextRelease);
			if (run != mIdle) {
				next = Math.min(next, mNow + run.mRemaining);
				run.mRemaining -= next - mNow;
				mBusy += next - mNow;
			}
			mNow = next;
		}
	}

	private void malloc(int size, long freeAt) {
		if (getHeapFree() < size + BLOCK_OVERHEAD) {
			Log.log("malloc of " + size + " bytes failed");
			return;
		}
		mBlocks.add(new long[] { size, freeAt });
	}

	private int getHeapFree() {
		int used = 0;
		for (long[] block : mBlocks)
			used += block[0] + BLOCK_OVERHEAD;
		return HEAP_SIZE - used;
	}

	private synchronized void monitor() {
		long seconds = mNow / mFreq;
		Log.log(String.format("cpu load %.1f%%, heap %d of %d bytes free in %d blocks", 100.0 * mBusy / mFreq,
				getHeapFree(), HEAP_SIZE, mBlocks.size()));
		mBusy = 0;
		if (seconds % 5 == 0) {
			Task t = mTasks.get((int) (seconds / 5 % mTasks.size()));
			Log.log("task " + t.mName + " uses " + t.mStackUsed + " of " + t.mStackSize + " bytes of stack");
		}
	}

	public long getFrequency() {
		return mFreq;
	}

	public TraceBuffer addTraceBuffer(int capacity) {
		TraceBuffer buffer = new TraceBuffer(capacity);
		mBuffers.add(buffer);
		return buffer;
	}

	public void removeTraceBuffer(TraceBuffer buffer) {
		mBuffers.remove(buffer);
	}

	/** TASK_INFO data of every task, the idle task first. */
	public synchronized List<byte[]> getTaskInfos() {
		List<byte[]> infos = new ArrayList<>();
		infos.add(mIdle.toTaskInfo());
		for (Task t : mTasks)
			infos.add(t.toTaskInfo());
		return infos;
	}

	public synchronized HeapInfo getHeapInfo() {
		HeapInfo heapInfo = new HeapInfo(new byte[12]);
		heapInfo.setTotalSize(HEAP_SIZE);
		heapInfo.setFreeSize(getHeapFree());
		heapInfo.setBlocksCount(mBlocks.size());
		return heapInfo;
	}
}
