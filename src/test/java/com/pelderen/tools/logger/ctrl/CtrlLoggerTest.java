package com.pelderen.tools.logger.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CtrlLoggerTest {

	@Test
	void linesFromTheBoardBecomeLogsAndTheEndOfTheStreamADisconnection() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		CtrlLogger ctrl = new CtrlLogger();
		ctrl.addListener(new CtrlLogger.ICtrlLogger() {
			public void onLogReceived(String function, String line, String message) {
				events.add(function + "|" + line + "|" + message);
			}

			public void onDisconection() {
				events.add("disconnected");
			}

			public void onConnection(boolean result) {
				events.add("connected " + result);
			}
		});
		// the logger's port, on a loopback address of its own so that a running board stand-in does not matter
		try (ServerSocket board = new ServerSocket(53001, 1, InetAddress.getByName("127.0.0.2"))) {
			ctrl.connect(CtrlLogger.COM_TYPE.COM_TCP, "127.0.0.2");
			try (Socket s = board.accept(); OutputStream out = s.getOutputStream()) {
				out.write("main/42/board started\nnot a log line\nleds/7/LED 3 on\n".getBytes(StandardCharsets.US_ASCII));
			}
			assertEquals("connected true", events.poll(5, TimeUnit.SECONDS));
			assertEquals("main|42|board started", events.poll(5, TimeUnit.SECONDS));
			assertEquals("leds|7|LED 3 on", events.poll(5, TimeUnit.SECONDS));
			assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
		}
	}
}
