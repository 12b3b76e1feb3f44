package com.pelderen.lib.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The server end of one WebSocket connection (RFC 6455) on a socket whose
 * upgrade has been answered: reads the masked frames of the client, sends
 * unmasked frames, answers ping and close. Reading the input stream reads the
 * frames; the control frames are answered while reading.
 */
public class WebSocketServer implements WebSocket {
	private static final int OPCODE_CONTINUATION = 0x0;
	private static final int OPCODE_TEXT = 0x1;
	private static final int OPCODE_BINARY = 0x2;
	private static final int OPCODE_CLOSE = 0x8;
	private static final int OPCODE_PING = 0x9;
	private static final int OPCODE_PONG = 0xA;

	Socket mSocket;
	String mProtocol;
	InputStream mSocketIns;
	OutputStream mSocketOuts;
	InputStream mIns;
	OutputStream mOuts;
	boolean mIsCloseSent;
	boolean mIsEnd;
	// payload bytes of the current data frame still to read
	long mRemaining;
	byte[] mMask = new byte[4];
	boolean mIsMasked;
	int mMaskIndex;

	public WebSocketServer(Socket s, String protocol) throws IOException {
		mSocket = s;
		mProtocol = protocol;
		mSocketIns = s.getInputStream();
		mSocketOuts = s.getOutputStream();
		mIns = new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] buffer = new byte[1];
				if (read(buffer, 0, 1) < 1) {
					return -1;
				}
				return buffer[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return readPayload(b, off, len);
			}

			@Override
			public void close() throws IOException {
				WebSocketServer.this.close();
			}
		};
		mOuts = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				sendFrame(OPCODE_BINARY, b, off, len);
			}

			@Override
			public void close() throws IOException {
				WebSocketServer.this.close();
			}
		};
	}

	@Override
	public String getProtocol() {
		return mProtocol;
	}

	@Override
	public InputStream getInputStream() {
		return mIns;
	}

	@Override
	public OutputStream getOutputStream() {
		return mOuts;
	}

	@Override
	public void close() {
		try {
			// status 1000: normal closure
			sendFrame(OPCODE_CLOSE, new byte[] { 0x03, (byte) 0xE8 }, 0, 2);
		} catch (IOException e) {
		}
		try {
			mSocket.close();
		} catch (IOException e) {
		}
	}

	private int readPayload(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		while (mRemaining == 0) {
			if (mIsEnd || !readFrameHeader()) {
				mIsEnd = true;
				return -1;
			}
		}
		int r = mSocketIns.read(b, off, (int) Math.min(len, mRemaining));
		if (r < 0) {
			mIsEnd = true;
			return -1;
		}
		if (mIsMasked) {
			for (int i = 0; i < r; i++) {
				b[off + i] ^= mMask[mMaskIndex++ & 3];
			}
		}
		mRemaining -= r;
		return r;
	}

	/**
	 * Read frame headers until a data frame comes, answering the control
	 * frames on the way.
	 *
	 * @return false at the end of the connection
	 */
	private boolean readFrameHeader() throws IOException {
		while (true) {
			int b0 = mSocketIns.read();
			int b1 = mSocketIns.read();
			if (b1 < 0) {
				return false;
			}
			int opcode = b0 & 0x0F;
			long len = b1 & 0x7F;
			if (len == 126) {
				len = readNumber(2);
			} else if (len == 127) {
				len = readNumber(8);
			}
			mIsMasked = (b1 & 0x80) != 0;
			mMaskIndex = 0;
			if (mIsMasked && !readFully(mMask, 0, 4)) {
				return false;
			}
			switch (opcode) {
			case OPCODE_CONTINUATION:
			case OPCODE_TEXT:
			case OPCODE_BINARY:
				mRemaining = len;
				return true;
			}
			// control frame: its payload is at most 125 bytes, else the connection fails
			if (len > 125) {
				mSocket.close();
				return false;
			}
			byte[] payload = new byte[(int) len];
			if (!readFully(payload, 0, payload.length)) {
				return false;
			}
			for (int i = 0; mIsMasked && i < payload.length; i++) {
				payload[i] ^= mMask[i & 3];
			}
			if (opcode == OPCODE_PING) {
				sendFrame(OPCODE_PONG, payload, 0, payload.length);
			} else if (opcode == OPCODE_CLOSE) {
				// answer with the status code the client sent
				if (!mIsCloseSent) {
					sendFrame(OPCODE_CLOSE, payload, 0, Math.min(payload.length, 2));
				}
				mSocket.close();
				return false;
			}
		}
	}

	private long readNumber(int bytes) throws IOException {
		long n = 0;
		for (int i = 0; i < bytes; i++) {
			int b = mSocketIns.read();
			if (b < 0) {
				throw new IOException("WebSocket frame header cut off");
			}
			n = (n << 8) | b;
		}
		return n;
	}

	private boolean readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int r = mSocketIns.read(b, off, len);
			if (r < 0) {
				return false;
			}
			off += r;
			len -= r;
		}
		return true;
	}

	private synchronized void sendFrame(int opcode, byte[] b, int off, int len)
			throws IOException {
		if (mIsCloseSent) {
			throw new IOException("WebSocket closed");
		}
		mIsCloseSent = opcode == OPCODE_CLOSE;
		byte[] frame = new byte[10 + len];
		int pos = 0;
		// FIN, one frame per message
		frame[pos++] = (byte) (0x80 | opcode);
		if (len < 126) {
			frame[pos++] = (byte) len;
		} else if (len < 0x10000) {
			frame[pos++] = 126;
			frame[pos++] = (byte) (len >> 8);
			frame[pos++] = (byte) len;
		} else {
			frame[pos++] = 127;
			for (int i = 7; i >= 0; i--) {
				frame[pos++] = (byte) ((long) len >> (8 * i));
			}
		}
		System.arraycopy(b, off, frame, pos, len);
		mSocketOuts.write(frame, 0, pos + len);
		mSocketOuts.flush();
	}
}
