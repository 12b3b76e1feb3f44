/*
 * Stand-in for the embKernel trace stream of a board (part of the board stand-in, see Board):
 * TCP 53000, behind the USB trace interface too. It answers each KEEP_ALIVE with the clock frequency
 * and, from the first one on, keeps sending the context switches of the simulated Rtos (TRACE_TAGS),
 * TASK_INFO and HEAP_INFO every second, BUFFER_FULL when tags were dropped; it stops without a
 * KEEP_ALIVE for 10 s.
 */
package stubs.board;

import com.pelderen.lib.Converter;
import com.pelderen.lib.com.Pkt;
import com.pelderen.lib.com.PktDissector;
import com.pelderen.tools.trace.model.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TraceService extends Service {
	static final int KEEP_ALIVE = 0x21;
	static final int TASK_INFO = 0x22;
	static final int TRACE_TAGS = 0x23;
	static final int CLOCK_FREQUENCY = 0x24;
	static final int BUFFER_FULL = 0x25;
	static final int HEAP_INFO = 0x26;
	static final int TAGS_PER_PKT = 128;

	private final Rtos mRtos;

	public TraceService(int port, Rtos rtos) {
		super("Trace", port);
		mRtos = rtos;
	}

	@Override
	public void serve(final InputStream in, final OutputStream out) throws IOException {
		final long[] lastKeepAlive = { 0 };
		final boolean[] closed = { false };
		final byte[] freq = new byte[4];
		Converter.setU32(mRtos.getFrequency(), freq, 0);
		new Thread(() -> {
			PktDissector dissector = new PktDissector();
			try {
				while (true) {
					if (dissector.dissectPkt(in).getCmd() == KEEP_ALIVE) {
						send(out, new Pkt(CLOCK_FREQUENCY, freq));
						lastKeepAlive[0] = System.currentTimeMillis();
					}
				}
			} catch (IOException e) {
				closed[0] = true;
			}
		}, "Trace keep alive").start();

		Rtos.TraceBuffer buffer = null;
		try {
			long nextInfo = 0;
			while (!closed[0]) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
				long now = System.currentTimeMillis();
				if (lastKeepAlive[0] == 0)
					continue;
				if (buffer == null)
					buffer = mRtos.addTraceBuffer(1024);
				if (now - lastKeepAlive[0] > 10000) {
					Log.log("no keep alive for 10 s: trace stopped");
					return;
				}
				if (now >= nextInfo) {
					for (byte[] taskInfo : mRtos.getTaskInfos())
						send(out, new Pkt(TASK_INFO, taskInfo));
					send(out, new Pkt(HEAP_INFO, mRtos.getHeapInfo().toByteArray()));
					nextInfo = now + 1000;
				}
				if (buffer.takeOverflow()) {
					Log.log("trace buffer full: tags dropped");
					send(out, new Pkt(BUFFER_FULL));
				}
				long[] tags = buffer.take();
				Tag tag = new Tag();
				for (int i = 0; i < tags.length; i += 2 * TAGS_PER_PKT) {
					int count = Math.min(TAGS_PER_PKT, (tags.length - i) / 2);
					byte[] data = new byte[count * tag.getArrayLength()];
					for (int j = 0; j < count; j++) {
						tag.setCycles(tags[i + 2 * j]);
						tag.setTaskHandle(tags[i + 2 * j + 1]);
						tag.setArrayFromFields(data, j * tag.getArrayLength());
					}
					send(out, new Pkt(TRACE_TAGS, data));
				}
			}
		} finally {
			mRtos.removeTraceBuffer(buffer);
		}
	}

	private static void send(OutputStream out, Pkt pkt) throws IOException {
		synchronized (out) {
			out.write(pkt.toByteArray());
		}
	}
}
