package com.pelderen.examples.stm32f4discovery.ctrl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelderen.lib.com.Pkt;
import com.pelderen.lib.com.PktDissector;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CtrlTest {

	@Test
	void readsTheLedsOnConnectionAndSetsThem() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		Ctrl ctrl = new Ctrl();
		ctrl.addListener(new Ctrl.ICtrl() {
			public void onLedStatusReceived(boolean[] leds) {
				events.add(Arrays.toString(leds));
			}

			public void onConnection(boolean result) {
				events.add("connected " + result);
			}

			public void onDisconection() {
				events.add("disconnected");
			}
		});
		// the LED service's port, on a loopback address of its own so that a running board stand-in does not matter
		try (ServerSocket board = new ServerSocket(54000, 1, InetAddress.getByName("127.0.0.2"))) {
			ctrl.connect("127.0.0.2");
			try (Socket s = board.accept()) {
				PktDissector dissector = new PktDissector();
				assertEquals(0x10, dissector.dissectPkt(s.getInputStream()).getCmd());
				s.getOutputStream().write(new Pkt(0x10, new byte[] { 1, 0, 0, 1 }).toByteArray());
				assertEquals("connected true", events.poll(5, TimeUnit.SECONDS));
				assertEquals("[true, false, false, true]", events.poll(5, TimeUnit.SECONDS));

				ctrl.setLeds(new boolean[] { false, true, true, false });
				Pkt set = dissector.dissectPkt(s.getInputStream());
				assertEquals(0x11, set.getCmd());
				assertArrayEquals(new byte[] { 0, 1, 1, 0 }, set.getData());

				ctrl.disconnect();
				assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
			}
		}
	}
}
