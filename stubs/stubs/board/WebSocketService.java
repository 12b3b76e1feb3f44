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

/**
 * Stands in for the WebSocket service of an embKernel board (the web server on the board): on
 * 127.0.0.1:53080 the project's own WebServer serves the files of the folder the stand-in runs in to
 * HTTP GETs, and takes the WebSocket connections asking for the subprotocol "embTrace" or "embLog".
 * They get the same byte streams as the board's TCP trace (53000) and logger (53001) services: each
 * is piped both ways to a TCP connection to that service of this board.
 */
public class WebSocketService implements WebServer.IWebSocket {
	public static final int PORT = 53080;
	private static final int TRACE_PORT = 53000;
	private static final int LOGGER_PORT = 53001;

	private final WebServer mServer = new WebServer(PORT);

	public void start() throws IOException {
		mServer.addListener(this);
		// WebServer.start() listens on every interface: hand it a server socket on 127.0.0.1 only
		try {
			Field f = WebServer.class.getDeclaredField("mServerSocket");
			f.setAccessible(true);
			f.set(mServer, new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress()));
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
		new Thread(mServer, "Http server").start();
	}

	@Override
	public boolean onWebSocketConnection(WebSocket socket) {
		int port;
		if (socket.getProtocol().equals("embTrace")) {
			port = TRACE_PORT;
		} else if (socket.getProtocol().equals("embLog")) {
			port = LOGGER_PORT;
		} else {
			return false;
		}
		try {
			Socket tcp = new Socket(InetAddress.getLoopbackAddress(), port);
			pipe(socket.getInputStream(), tcp.getOutputStream(), socket, tcp);
			pipe(tcp.getInputStream(), socket.getOutputStream(), socket, tcp);
		} catch (IOException e) {
			System.out.println("WebSocket " + socket.getProtocol() + ": " + e.getMessage());
			return false;
		}
		System.out.println("WebSocket " + socket.getProtocol() + " connected to TCP " + port);
		return true;
	}

	/**
	 * Copy in to out until either end closes, then close both connections.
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
