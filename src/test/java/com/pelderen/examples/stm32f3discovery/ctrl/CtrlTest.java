package com.pelderen.examples.stm32f3discovery.ctrl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.com.Pkt;
import com.pelderen.lib.com.PktDissector;
import com.pelderen.lib.usb.LibUsb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class CtrlTest {

	@Test
	void overTheUsbCommInterfaceReadsAndSetsTheLedsAndReadsTheSensors() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		Ctrl ctrl = ctrl(events);
		// the libusb stand-in carries the comm interface to 127.0.0.1:53002: the board's side is this test's
		ServerSocket board;
		try {
			board = new ServerSocket(53002, 1, InetAddress.getLoopbackAddress());
		} catch (BindException e) {
			Assumptions.abort("the board stand-in holds 127.0.0.1:53002");
			return;
		}
		try (ServerSocket b = board) {
			ctrl.connect(LibUsb.discoverByClass(0xFF, 0x66).get(0));
			try (Socket s = board.accept()) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				PktDissector dissector = new PktDissector();
				assertEquals(0x10, dissector.dissectPkt(in).getCmd());
				out.write(new Pkt(0x10, new byte[] { 1, 0, 0, 0, 0, 0, 0, 1 }).toByteArray());
				assertEquals("connected true", events.poll(5, TimeUnit.SECONDS));
				assertEquals("[true, false, false, false, false, false, false, true]", events.poll(5, TimeUnit.SECONDS));

				ctrl.setLeds(new boolean[] { false, true, false, false, false, false, true, false });
				assertArrayEquals(new byte[] { 0, 1, 0, 0, 0, 0, 1, 0 }, expect(dissector, in, 0x11).getData());

				ctrl.getAccXyz();
				expect(dissector, in, 0x12);
				byte[] acc = new byte[12];
				Offset off = new Offset();
				Converter.setFloat(0.25f, acc, off);
				Converter.setFloat(-0.5f, acc, off);
				Converter.setFloat(1f, acc, off);
				out.write(new Pkt(0x12, acc).toByteArray());
				assertEquals("acc 0.25 -0.5 1.0", events.poll(5, TimeUnit.SECONDS));

				ctrl.getAdc();
				expect(dissector, in, 0x13);
				out.write(new Pkt(0x13, new byte[] { (byte) 0xDC, 0x05, 0x64, 0, 0x0A, 0x0B, (byte) 0x86, 0x0B }).toByteArray());
				assertEquals("adc 1500 100 2826 2950", events.poll(5, TimeUnit.SECONDS));

				ctrl.disconnect();
				assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
			}
		}
	}

	@Test
	void theBoardGoingAwayEndsTheUsbLink() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		Ctrl ctrl = ctrl(events);
		try (ServerSocket board = new ServerSocket(53002, 1, InetAddress.getLoopbackAddress())) {
			ctrl.connect(LibUsb.discoverByClass(0xFF, 0x66).get(0));
			try (Socket s = board.accept()) {
				assertEquals(0x10, new PktDissector().dissectPkt(s.getInputStream()).getCmd());
			}
			assertEquals("connected true", events.poll(5, TimeUnit.SECONDS));
			assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
		}
	}

	/** A Ctrl whose events go to the queue as text. */
	private static Ctrl ctrl(BlockingQueue<String> events) {
		Ctrl ctrl = new Ctrl();
		ctrl.addListener(new Ctrl.ICtrl() {
			public void onConnection(boolean result) {
				events.add("connected " + result);
			}

			public void onDisconection() {
				events.add("disconnected");
			}

			public void onLedStatusReceived(boolean[] data) {
				events.add(Arrays.toString(data));
			}

			public void onAccReceived(float xAxis, float yAxis, float zAxis) {
				events.add("acc " + xAxis + " " + yAxis + " " + zAxis);
			}

			public void onAdcReceived(int adc2, int adc3, int adc4, int vdd) {
				events.add("adc " + adc2 + " " + adc3 + " " + adc4 + " " + vdd);
			}
		});
		return ctrl;
	}

	private static Pkt expect(PktDissector dissector, InputStream in, int cmd) throws IOException {
		Pkt pkt = dissector.dissectPkt(in);
		assertEquals(cmd, pkt.getCmd());
		return pkt;
	}
}
