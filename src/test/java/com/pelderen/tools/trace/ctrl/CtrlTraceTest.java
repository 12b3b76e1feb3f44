package com.pelderen.tools.trace.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.com.Pkt;
import com.pelderen.lib.com.PktDissector;
import com.pelderen.tools.trace.model.HeapInfo;
import com.pelderen.tools.trace.model.Tag;
import com.pelderen.tools.trace.model.Task;
import com.pelderen.tools.trace.model.TaskInfo;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CtrlTraceTest {

	@Test
	void packetsFromTheBoardBecomeTaskTagAndHeapEvents() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		CtrlTrace ctrl = new CtrlTrace();
		ctrl.addListener(new CtrlTrace.ICtrlTrace() {
			public void onConnection(boolean connected) {
				events.add("connected " + connected);
			}

			public void onDisconection() {
				events.add("disconnected");
			}

			public void onBufferFullError() {
				events.add("buffer full");
			}

			public void onClockFrequencyRecv(long freq) {
				events.add("clock " + freq);
			}

			public void onTaskCyclesUpdated(Task task) {
				events.add("cycles " + task.getName() + " " + task.getTaskTotalCycles());
			}

			public void onTagReceived(Tag tag) {
				events.add(String.format("tag %X", tag.getHandle()));
			}

			public void onNewTaskFound(Task task) {
				events.add("new " + task.getName());
			}

			public void onTaskInfoReceived(TaskInfo taskInfo) {
				events.add("info " + Task.getTaskFromHandle(taskInfo.getHandle()).getName() + " "
						+ taskInfo.getFreeStackSize() + "/" + taskInfo.getStackSize());
			}

			public void onHeapInfoReceived(HeapInfo heapInfo) {
				events.add("heap " + heapInfo.getFreeSize() + "/" + heapInfo.getTotalSize() + " " + heapInfo.getBlocksCount());
			}
		});
		// the trace port, on a loopback address of its own so that a running board stand-in does not matter
		try (ServerSocket board = new ServerSocket(53000, 1, InetAddress.getByName("127.0.0.2"))) {
			ctrl.connect(CtrlTrace.COM_TYPE.COM_TCP, "127.0.0.2");
			try (Socket s = board.accept()) {
				assertEquals(0x21, new PktDissector().dissectPkt(s.getInputStream()).getCmd());
				OutputStream out = s.getOutputStream();
				byte[] info = new byte[44];
				Offset off = new Offset();
				Converter.setU32(0x20000100L, info, off);
				Converter.setU32(512, info, off);
				Converter.setU32(300, info, off);
				Converter.setString("main", info, off, 32);
				out.write(new Pkt(0x22, info).toByteArray());
				out.write(new Pkt(0x24, new byte[] { 0, (byte) 0xA3, (byte) 0xE1, 0x11 }).toByteArray());
				// main runs, IDLE comes in, main again after the 32-bit cycle counter wrapped
				byte[] tags = new byte[24];
				off = new Offset();
				for (long[] tag : new long[][] { { 0xFFFFFE00L, 0x20000100L }, { 0xFFFFFF00L, 0x20000200L }, { 0x100, 0x20000100L } }) {
					Converter.setU32(tag[0], tags, off);
					Converter.setU32(tag[1], tags, off);
				}
				out.write(new Pkt(0x23, tags).toByteArray());
				out.write(new Pkt(0x26, new byte[] { 0, (byte) 0x80, 0, 0, 0x10, 0x27, 0, 0, 7, 0, 0, 0 }).toByteArray());
				out.write(new Pkt(0x25).toByteArray());
			}
			for (String expected : new String[] { "connected true", "new 20000100", "info main 300/512", "clock 300000000",
					"tag 20000100", "new 20000200", "cycles main 256", "tag 20000200", "cycles 20000200 512", "tag 20000100",
					"heap 10000/32768 7", "buffer full", "disconnected" })
				assertEquals(expected, events.poll(5, TimeUnit.SECONDS));
		}
	}
}
