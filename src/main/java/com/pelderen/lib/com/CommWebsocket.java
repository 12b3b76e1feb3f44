package com.pelderen.lib.com;

import com.pelderen.lib.BlockingCircularByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

/**
 * WebSocket link asking for a subprotocol ("embTrace", "embLog"): the device is a ws:// address,
 * or just a host or IP address (then ws://HOST/). Binary messages both ways.
 */
public class CommWebsocket implements Comm {
	private String mProtocol;
	private WebSocket mWebSocket;
	private BlockingCircularByteBuffer mBuffer = new BlockingCircularByteBuffer();
	private volatile boolean mIsClosed;

	private InputStream mInputStream = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			if (mIsClosed || mBuffer.read(b, 0, 1) < 1) {
				return -1;
			}
			return b[0] & 0xFF;
		}
	};

	private OutputStream mOutputStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			try {
				mWebSocket.sendBinary(ByteBuffer.wrap(b.clone(), off, len), true).get();
			} catch (InterruptedException | ExecutionException e) {
				throw new IOException(e.getMessage());
			}
		}
	};

	public CommWebsocket(String protocol) {
		mProtocol = protocol;
	}

	@Override
	public void connect(Object device) throws IOException {
		String address = (String) device;
		if (!address.startsWith("ws://") && !address.startsWith("wss://")) {
			address = "ws://" + address + "/";
		}
		try {
			mWebSocket = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols(mProtocol)
					.buildAsync(URI.create(address), new WebSocket.Listener() {
						@Override
						public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
							byte[] bytes = new byte[data.remaining()];
							data.get(bytes);
							onReceived(bytes);
							webSocket.request(1);
							return null;
						}

						@Override
						public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
							onReceived(data.toString().getBytes(StandardCharsets.UTF_8));
							webSocket.request(1);
							return null;
						}

						@Override
						public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
							onEnd();
							return null;
						}

						@Override
						public void onError(WebSocket webSocket, Throwable error) {
							onEnd();
						}
					}).get();
		} catch (InterruptedException | ExecutionException | IllegalArgumentException e) {
			throw new IOException("WebSocket connection to " + address + " failed: " + e.getMessage());
		}
	}

	private void onReceived(byte[] bytes) {
		try {
			mBuffer.write(bytes, 0, bytes.length);
		} catch (IOException e) {
			onEnd();
		}
	}

	private void onEnd() {
		if (!mIsClosed) {
			mIsClosed = true;
			mBuffer.close();
		}
	}

	@Override
	public InputStream getInputStream() {
		return mInputStream;
	}

	@Override
	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	@Override
	public void close() throws IOException {
		mWebSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
		onEnd();
	}
}
