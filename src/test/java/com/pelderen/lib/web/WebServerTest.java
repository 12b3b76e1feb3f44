package com.pelderen.lib.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelderen.lib.com.CommWebsocket;

import java.io.InputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerTest {
	@TempDir
	Path mDir;
	WebServer mServer;
	int mPort;
	LinkedBlockingQueue<WebSocket> mSockets = new LinkedBlockingQueue<>();

	private void start(boolean take) throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			mPort = s.getLocalPort();
		}
		mServer = new WebServer(mPort, mDir.toString());
		mServer.addListener(ws -> mSockets.add(ws) && take);
		mServer.start();
	}

	@AfterEach
	void stop() {
		mServer.stop();
	}

	private static byte[] bytes(int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = (byte) (i * 7);
		}
		return b;
	}

	@Test
	void framesBothWaysWithCommWebsocketThenClose() throws Exception {
		start(true);
		CommWebsocket comm = new CommWebsocket("embTrace");
		comm.connect("ws://127.0.0.1:" + mPort + "/");
		WebSocket ws = mSockets.poll(5, TimeUnit.SECONDS);
		assertEquals("embTrace", ws.getProtocol());
		InputStream wsIn = ws.getInputStream();
		// 7-bit, 16-bit and 64-bit payload lengths
		for (int len : new int[] { 5, 300, 70000 }) {
			comm.getOutputStream().write(bytes(len));
			assertArrayEquals(bytes(len), wsIn.readNBytes(len));
			ws.getOutputStream().write(bytes(len));
			assertArrayEquals(bytes(len), comm.getInputStream().readNBytes(len));
		}
		comm.close();
		assertEquals(-1, wsIn.read());
	}

	@Test
	void connectionNoListenerTakesIsClosed() throws Exception {
		start(false);
		CommWebsocket comm = new CommWebsocket("embLog");
		comm.connect("127.0.0.1:" + mPort);
		assertEquals(-1, comm.getInputStream().read());
	}

	@Test
	void upgradeWithoutSubprotocol() throws Exception {
		start(true);
		java.net.http.WebSocket client = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + mPort + "/"),
						new java.net.http.WebSocket.Listener() {
						}).get(5, TimeUnit.SECONDS);
		assertEquals("", client.getSubprotocol());
		assertEquals("", mSockets.poll(5, TimeUnit.SECONDS).getProtocol());
		client.abort();
	}

	@Test
	void getServesFileOfItsFolder() throws Exception {
		start(true);
		Files.writeString(mDir.resolve("hello.txt"), "hello board\n");
		HttpClient http = HttpClient.newHttpClient();
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(
				"http://127.0.0.1:" + mPort + "/hello.txt")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode());
		assertEquals("text/plain", r.headers().firstValue("Content-type").get());
		assertEquals("hello board\n", r.body());
	}
}
