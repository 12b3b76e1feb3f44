package com.pelderen.tools.trace.ctrl;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.com.Comm;
import com.pelderen.lib.com.CommTcp;
import com.pelderen.lib.com.CommUsb;
import com.pelderen.lib.com.CommWebsocket;
import com.pelderen.lib.com.Pkt;
import com.pelderen.lib.com.PktDissector;
import com.pelderen.tools.trace.model.Cmd;
import com.pelderen.tools.trace.model.HeapInfo;
import com.pelderen.tools.trace.model.Tag;
import com.pelderen.tools.trace.model.Task;
import com.pelderen.tools.trace.model.TaskInfo;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class CtrlTrace
{
	public enum COM_TYPE
	{
		COM_TCP,
		COM_USB,
		COM_WEBSOCKET
	}

	public interface ICtrlTrace
	{
		void onConnection(boolean connected);

		void onDisconection();

		void onBufferFullError();

		void onClockFrequencyRecv(long freq);

		void onTaskCyclesUpdated(Task task);

		void onTagReceived(Tag tag);

		void onNewTaskFound(Task task);

		void onTaskInfoReceived(TaskInfo taskInfo);

		void onHeapInfoReceived(HeapInfo heapInfo);
	}

	private int mStackRefreshMillis = 2000;
	private long mNextStackRefreshMillis;
	CopyOnWriteArrayList<ICtrlTrace> mListeners = new CopyOnWriteArrayList<>();
	private Comm mCom;

	public void addListener(ICtrlTrace listener)
	{
		if (mListeners.indexOf(listener) == -1)
			mListeners.add(listener);
	}

	public void removeListener(ICtrlTrace listener)
	{
		mListeners.remove(listener);
	}

	// Connects to a device, and then start thread to receive the traces.
	// The comType parameter indicates the type of the device.
	// The device parameter is the device to connect. Depending on the comType, it can
	// be just an ip address, an USB device, or a WebSockets url
	public void connect(COM_TYPE comType, Object device)
	{
		Task.resetAll();
		// Connect and receive in a new thread to avoid blocking the GUI
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				switch (comType)
				{
				case COM_TCP:
					mCom = new CommTcp(53000);
					break;

				case COM_USB:
					mCom = new CommUsb();
					break;

				case COM_WEBSOCKET:
					mCom = new CommWebsocket("embTrace");
					break;

				default:
					// UnknownType!!!
					return;
				}

				try
				{
					mCom.connect(device);
					for (ICtrlTrace listener : mListeners)
						listener.onConnection(true);
				}
				catch (IOException e1)
				{
					for (ICtrlTrace listener : mListeners)
						listener.onConnection(false);
					return;
				}

				try
				{
					PktDissector pktDissector = new PktDissector();
					Cmd cmd;

					Task lastTask = null;
					long lastCycles = 0;
					mNextStackRefreshMillis = System.currentTimeMillis();
					while (true)
					{
						long currentMillis = System.currentTimeMillis();
						if (currentMillis >= mNextStackRefreshMillis)
						{
							// Send keep alive periodically.
							mCom.getOutputStream().write(new Pkt(Cmd.KEEP_ALIVE.getValue()).toByteArray());
							mNextStackRefreshMillis = currentMillis + mStackRefreshMillis;
						}

						Pkt pkt = pktDissector.dissectPkt(mCom.getInputStream());
						cmd = Cmd.lookup(pkt.getCmd());
						switch (cmd)
						{
						// New tasks information
						case TASK_INFO:
						{
							TaskInfo taskInfo = new TaskInfo(pkt.getData(), new Offset(0));
							Task task = Task.getTaskFromHandle(taskInfo.getHandle());
							if (task == null)
							{
								task = new Task(taskInfo.getHandle());
								for (ICtrlTrace listener : mListeners)
									listener.onNewTaskFound(task);
							}
							task.setName(taskInfo.getName());
							for (ICtrlTrace listener : mListeners)
								listener.onTaskInfoReceived(taskInfo);
						}
							break;

						// Trace informations
						case TRACE_TAGS:
						{
							// Calculate he number of tags stored.
							int tagsCount = pkt.getDataLen() / (new Tag().getArrayLength());
							byte[] data = pkt.getData();
							Offset offset = new Offset();
							for (int tags = tagsCount; tags > 0; tags--)
							{
								// Get the received tag for upper layers.
								Tag tag = new Tag(data, offset);
								// Search if the task is in the list of task.
								Task task = Task.getTaskFromHandle(tag.getHandle());
								if (task == null)
								{
									// The task was not in the list, so add it to the list.
									if ((tag.getHandle() < 0x20000000L) ||
											(tag.getHandle() > 0x2000A000L))
									{
										System.out.println("Task handle out of range");
									}
									task = new Task(tag.getHandle());
									// Notify listeners of the new task.
									for (ICtrlTrace listener : mListeners)
										listener.onNewTaskFound(task);
								}
								if (lastTask != null)
								{
									// Increase the number of ticks for the previous task.
									// Calculate the number of ticks to increment.
									long increment = (tag.getCycles() - lastCycles);
									if (increment < 0)
									{
										// Overflow arrived
										increment = (1l << 32) + increment;
									}
									lastTask.taskIncrementCycles(increment);
									// Notify listeners of the updated task cycles.
									for (ICtrlTrace listener : mListeners)
										listener.onTaskCyclesUpdated(lastTask);
								}
								lastCycles = tag.getCycles();
								lastTask = task;
								// Notify listeners of the received tag.
								for (ICtrlTrace listener : mListeners)
									listener.onTagReceived(tag);
							}
						}
							break;

						// Clock information
						case CLOCK_FREQUENCY:
						{
							long freq = Converter.getU32(pkt.getData(), 0);
							for (ICtrlTrace listener : mListeners)
								listener.onClockFrequencyRecv(freq);
						}
							break;

						// Trace buffer has overflow
						case BUFFER_FULL:
							for (ICtrlTrace listener : mListeners)
								listener.onBufferFullError();
							break;

						// Heap information
						case HEAP_INFO:
							for (ICtrlTrace listener : mListeners)
								listener.onHeapInfoReceived(new HeapInfo(pkt.getData()));
							break;

						default:
							break;
						}
					}
				}
				catch (IOException e)
				{
					for (ICtrlTrace listener : mListeners)
						listener.onDisconection();
					System.out.println("CtrlTrace finished");
				}
			}
		}, "Trace").start();
	}

	public void disconnect()
	{
		try
		{
			mCom.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
