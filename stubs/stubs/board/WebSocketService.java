/*
 * Stand-in for the WebSocket service of an embKernel board (part of the board stand-in, see Board),
 * built on the project's own WebServer on 127.0.0.1:53080: it serves the files of the folder the
 * stand-in runs in to HTTP GETs, and takes the WebSocket connections asking for the subprotocol
 * "embTrace" or "embLog". They get the same byte streams as the board's trace (TCP 53000) and logger
 * (TCP 53001): each is piped both ways to a TCP connection to that service of this board.
 */
package stubs.board;

import com.pelderen.lib.web.WebServer;
import com.pelderen.lib.web.WebSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WebSocketService implements WebServer.IWebSocket {
	private static final int TRACE_PORT = 53000;
	private static final int LOGGER_PORT = 53001;
	private final int mPort;
	private final WebServer mServer;

	public WebSocketService(int port) {
		mPort = port;
		mServer = new WebServer(port);
	}

	public void start() throws IOException {
		mServer.addListener(this);
		// WebServer.start() listens on every interface: hand it a server socket on 127.0.0.1 only
		try {
			Field f = WebServer.class.getDeclaredField("mServerSocket");
			f.setAccessible(true);
			f.set(mServer, new ServerSocket(mPort, 50, InetAddress.getLoopbackAddress()));
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
		new Thread(mServer, "Http server").start();
		System.out.println("WebSocket listening on 127.0.0.1:" + mPort);
	}

	@Override
	public boolean onWebSocketConnection(WebSocket socket) {
		int port;
		if (socket.getProtocol().equals("embTrace")) {
			port = TRACE_PORT;
		} else if (socket.getProtocol().equals("embLog")) {
			port = LOGGER_PORT;
		} else {
			Log.log("WebSocket: subprotocol '" + socket.getProtocol() + "' refused");
			return false;
		}
		try {
			Socket tcp = new Socket(InetAddress.getLoopbackAddress(), port);
			pipe(socket.getInputStream(), tcp.getOutputStream(), socket, tcp);
			pipe(tcp.getInputStream(), socket.getOutputStream(), socket, tcp);
		} catch (IOException e) {
			Log.log("WebSocket " + socket.getProtocol() + ": " + e.getMessage());
			return false;
		}
		Log.log("WebSocket " + socket.getProtocol() + " connected to TCP " + port);
		return true;
	}

	/**
	 * Copies in to out until either end closes, then closes both connections.
	 */
	private static void pipe(InputStream in, OutputStream out, WebSocket socket, Socket tcp) {
		new Thread(() -> {
			byte[] buffer = new byte[4096];
			int len;
			try {
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} catch (IOException e) {
			}
			socket.close();
			try {
				tcp.close();
			} catch (IOException e) {
			}
		}, "WebSocket pipe").start();
	}
}
