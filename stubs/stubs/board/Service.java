/*
 * Stand-in for a network service of an embKernel board (part of the board stand-in, see Board):
 * a TCP server on 127.0.0.1 whose clients are served each in its own thread.
 */
package stubs.board;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class Service {
	private final String mName;
	private final int mPort;

	protected Service(String name, int port) {
		mName = name;
		mPort = port;
	}

	public void start() throws IOException {
		final ServerSocket server = new ServerSocket(mPort, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try {
					final Socket socket = server.accept();
					new Thread(() -> accept(socket), mName + " client").start();
				} catch (IOException e) {
					return;
				}
			}
		}, mName).start();
		System.out.println(mName + " listening on 127.0.0.1:" + mPort);
	}

	private void accept(Socket socket) {
		Log.log(mName + ": client " + socket.getRemoteSocketAddress() + " connected");
		try (Socket s = socket) {
			serve(s.getInputStream(), s.getOutputStream());
		} catch (IOException e) {
		}
		Log.log(mName + ": client " + socket.getRemoteSocketAddress() + " gone");
	}

	/**
	 * Serves one client until its stream ends: also usable over another link (USB, WebSocket).
	 */
	public abstract void serve(InputStream in, OutputStream out) throws IOException;
}
