package com.pelderen.lib.com;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TCP link: the device is the host name or address text, the port is the service's.
 */
public class CommTcp implements Comm {
	private int mPort;
	private Socket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;

	public CommTcp(int port) {
		mPort = port;
	}

	@Override
	public void connect(Object device) throws IOException {
		mSocket = new Socket((String) device, mPort);
		mInputStream = mSocket.getInputStream();
		mOutputStream = mSocket.getOutputStream();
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
		mSocket.close();
	}
}
