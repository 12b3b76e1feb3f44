/*
 * Serves files over HTTP/1.0 and passes WebSocket upgrades to registered listeners. start opens a
 * ServerSocket and runs the accept loop on its own thread, and each accepted socket gets a thread
 * that calls processHttpRequest. That method reads the request line, then checkWebSocket reads the
 * header and either completes a WebSocket handshake or leaves the request to be answered with a
 * file. Files under mBasePath are looked up as class-loader resources first, then on disk, with
 * /index.html as fallback, and each is read whole into memory before it is sent.
 */
package com.pelderen.lib.web;

import com.pelderen.lib.Converter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebServer implements Runnable {
	public interface IWebSocket {
		boolean onWebSocketConnection(WebSocket socket);
	}

	/**
	 * Copy-on-write, so connection threads can iterate while listeners change; addListener skips
	 * an instance already present.
	 */
	CopyOnWriteArrayList<IWebSocket> mListeners = new CopyOnWriteArrayList<>();

	public void addListener(IWebSocket l) {
		if (mListeners.indexOf(l) == -1) {
			mListeners.add(l);
		}
	}

	public void removeListener(IWebSocket l) {
		mListeners.remove(l);
	}

	public WebServer() {
	}

	public WebServer(int localPort) {
		mLocalPort = localPort;
	}

	public WebServer(String basePath) {
		mBasePath = basePath;
	}

	public WebServer(int localPort, String basePath) {
		mLocalPort = localPort;
		mBasePath = basePath;
	}

	public void start(int localPort) throws IOException {
		mLocalPort = localPort;
		start();
	}

	public void start(int localPort, String basePath) throws IOException {
		mLocalPort = localPort;
		mBasePath = basePath;
		start();
	}

	/**
	 * Binds on the caller's thread, so a bind failure is thrown here; calling start again while
	 * mServerSocket is set throws.
	 */
	public void start() throws IOException {
		if (mServerSocket != null) {
			throw new IOException("Server is already started");
		}
		mServerSocket = new ServerSocket(mLocalPort);
		new Thread(this, "Http server").start();
	}

	/**
	 * Closing the socket makes accept throw in run, whose catch clears mServerSocket; this sleeps
	 * in 1 ms steps until that happens and ignores interrupts.
	 */
	public void stop() {
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			while (mServerSocket != null) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public boolean isStarted() {
		if (mServerSocket != null) {
			return true;
		}
		return false;
	}

	/**
	 * Text after the last dot: "/a/b.min.js" gives "js". No dot gives "", which maps to
	 * Mime.UNKNOWN.
	 */
	private String getExtension(String fileName) {
		int idx = fileName.lastIndexOf(".");
		if (idx == -1) {
			return "";
		} else {
			return fileName.substring(idx + 1);
		}
	}

	private void sendFileHead(String fileName, DataOutputStream dos,
			Date modified, long len) throws IOException {
		// A length of 0 or -1 (no file found, or an empty file) is answered with a 404.
		if (len <= 0) {
			dos.writeBytes(MSG_NOT_FOUND);
			return;
		}
		String mime = Mime.fromExtention(getExtension(fileName)).toString();
		dos.writeBytes(MSG_OK + mime + "\r\n");
		dos.writeBytes("Content-length: " + len);
		dos.writeBytes("\r\n\r\n");
	}

	private void sendFileContent(String fileName, DataOutputStream dos,
			InputStream ins) throws IOException {
		if (ins == null) {
			return;
		}
		int len = 0;
		// Works as a loop to end of data because getFileStream returns a ByteArrayInputStream,
		// whose available() is the remaining byte count.
		while ((len = ins.available()) > 0) {
			byte[] buffer = new byte[512];
			int r = ins.read(buffer);
			dos.write(buffer, 0, r);
		}
	}

	private boolean processHttpRequest(Socket s, BufferedReader in,
			DataOutputStream dos) throws IOException {
		// A request line such as "GET /app.js?v=2 HTTP/1.1" splits into method, path and version.
		String str = in.readLine();
		if (str == null) {
			return false;
		}
		String[] strParts = str.split(" ");
		if (strParts == null) {
			return false;
		}
		if (strParts[0] == null) {
			return false;
		}
		Request req = Request.fromString(strParts[0]);

		String fileName = HOME_PAGE;
		// "/" has length 1 and keeps HOME_PAGE. The query is cut only when '?' is past the first
		// character, so "/app.js?v=2" becomes "/app.js".
		if ((strParts.length >= 2) && (strParts[1].length() > 1)) {
			int idxQuestion = strParts[1].indexOf('?');
			if (idxQuestion > 0) {
				strParts[1] = strParts[1].substring(0, idxQuestion);
			}
			// reject paths leaving the base directory
			if (!strParts[1].contains("..")) {
				fileName = strParts[1];
			}
		}

		// read in header
		if (checkWebSocket(s, in, dos)) {
			// Returning false leaves the socket open, because it now belongs to the WebSocket, or
			// was already closed when no listener accepted it.
			return false;
		}
		Date d = new Date();
		long len = -1;
		InputStream ins = null;
		try {
			// mBasePath is prefixed as is: with the default "./", the path "/app.js" becomes
			// ".//app.js".
			ins = getFileStream(mBasePath + fileName);
		} catch (Exception e) {
		}
		if (ins != null) {
			len = ins.available();
		} else {
			// A missing or unreadable file falls back to the home page, so a 404 is sent only when
			// that is also absent or empty.
			try {
				fileName = HOME_PAGE;
				ins = getFileStream(mBasePath + fileName);
				if (ins != null) {
					len = ins.available();
				}
			} catch (Exception e) {
			}
		}
		switch (req) {
		case GET:
			sendFileHead(fileName, dos, d, len);
			sendFileContent(fileName, dos, ins);
			break;

		case HEAD:
			sendFileHead(fileName, dos, d, len);
			break;

		// POST and unknown methods get no reply before the socket is closed.
		case POST:
		case UNKNOWN:
			break;
		}
		if (ins != null) {
			ins.close();
		}
		return true;
	}

	private InputStream getFileStream(String fileName) throws IOException {
		InputStream ins = null;
		// Keeps only the text after "jar!/" (the +5 skips "jar!" and the slash), turns "%20" into
		// spaces, and loads that as a resource.
		if (fileName.contains("jar!")) {
			fileName = fileName.substring(fileName.lastIndexOf("jar!") + 5);
			fileName = fileName.replaceAll("%20", " ");
			ins = getClass().getClassLoader().getResourceAsStream(
					fileName);
		} else {
			ins = getClass().getClassLoader().getResourceAsStream(
					fileName);
			// After the class path, the file system is tried; a directory yields null, and a
			// missing file throws, which processHttpRequest catches.
			if (ins == null) {
				File file = new File(fileName);
				if (!file.isDirectory()) {
					ins = new FileInputStream(file);
				}
			}
		}
		// read whole: available() is then the size, also for a resource packed in a jar
		return (ins == null) ? null : new ByteArrayInputStream(Converter.getByteArrayFromStream(ins));
	}

	private boolean checkWebSocket(Socket s, BufferedReader in,
			DataOutputStream out) throws IOException {
		String strUpgrade = null;
		String strSecWebSocketKey = null;
		String strSecWebSocketProtocol = "";
		String strSecWebSocketVersion = null;
		// Consumes header lines up to the blank line or end of stream; lines without a colon are
		// skipped.
		while (true) {
			String str = in.readLine();
			if (str != null && str.length() > 0) {
				String[] splits = str.split(":");
				if (splits.length <= 1) {
					continue;
				}
				splits[0] = splits[0].trim();
				splits[1] = splits[1].trim();
				if (splits[0].compareToIgnoreCase("Upgrade") == 0) {
					strUpgrade = splits[1];
				} else if (splits[0]
						.compareToIgnoreCase("Sec-WebSocket-Key") == 0) {
					strSecWebSocketKey = splits[1];
				} else if (splits[0]
						.compareToIgnoreCase("Sec-WebSocket-Protocol") == 0) {
					strSecWebSocketProtocol = splits[1];
				} else if (splits[0]
						.compareToIgnoreCase("Sec-WebSocket-Version") == 0) {
					strSecWebSocketVersion = splits[1];
				}
			} else {
				break;
			}
		}
		// strSecWebSocketProtocol starts as "", so its null check never fails. A plain request
		// lacking Upgrade, key or version returns false here, with its header already consumed.
		if (strUpgrade == null || strSecWebSocketKey == null
				|| strSecWebSocketProtocol == null
				|| strSecWebSocketVersion == null) {
			return false;
		}
		MessageDigest sha1 = null;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
		sha1.reset();
		// The accept value is the Base64 of the SHA-1 of the client key followed by the fixed
		// WebSocket GUID.
		sha1.update(strSecWebSocketKey.getBytes());
		sha1.update("258EAFA5-E914-47DA-95CA-C5AB0DC85B11".getBytes());
		byte[] digest = sha1.digest();

		String strReply = "HTTP/1.1 101 Switching Protocols\r\n"
				+ "Upgrade: websocket\r\n" + "Connection: Upgrade\r\n"
				+ "Sec-WebSocket-Accept: "
				+ Base64.getEncoder().encodeToString(digest) + "\r\n"
				+ (strSecWebSocketProtocol.length() > 0 ? "Sec-WebSocket-Protocol: "
						+ strSecWebSocketProtocol + "\r\n" : "") + "\r\n";
		out.writeBytes(strReply);
		out.flush();

		// The first listener that returns true takes the connection, and later ones are not asked.
		WebSocketServer ws = new WebSocketServer(s, strSecWebSocketProtocol);
		boolean result = false;
		for (IWebSocket l : mListeners) {
			if (l.onWebSocketConnection(ws)) {
				result = true;
				break;
			}
		}
		if (!result) {
			// no listener accepted the connection
			ws.close();
		}
		// Returns true even when no listener accepted, so no file is served on an upgrade request.
		return true;
	}

	private ServerSocket mServerSocket;

	@Override
	public void run() {
		try {
			while (true) {
				// Starts one thread per connection. The loop ends only when something throws, for
				// example accept after stop closes the socket.
				final Socket s = mServerSocket.accept();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// Stays true if an IOException occurs, so the socket is still closed;
						// processHttpRequest returns false only after a WebSocket upgrade.
						boolean closeSocket = true;
						try {
							BufferedReader in = new BufferedReader(new InputStreamReader(
									s.getInputStream()));
							DataOutputStream dos = new DataOutputStream(
									s.getOutputStream());
							// process the request
							closeSocket = processHttpRequest(s, in, dos);
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							if (closeSocket) {
								s.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}, "Http server connection " + s.getInetAddress() + ":"
						+ s.getPort());
				t.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				mServerSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Clearing this lets stop return and allows start to be called again.
			mServerSocket = null;
		}
	}

	private String mBasePath = "./";
	private int mLocalPort = 8080;
	/**
	 * Status line and header prefix; sendFileHead appends the MIME type, Content-length and the
	 * blank line.
	 */
	private static final String MSG_OK = "HTTP/1.0 200 OK\r\n"
			+ "Content-type: ";
	private static final String MSG_NOT_FOUND = "HTTP/1.0 404 Not found\r\n\r\n"
			+ "Not found." + "\r\n";

	private enum Mime {
		UNKNOWN("", "application/unknown"), HTML("html", "text/html"), TXT(
				"txt", "text/plain"), PNG("png", "image/png"), GIF("gif",
						"image/gif"), JPG("jpg", "image/jpeg"), JAR("jar",
								"application/java-archive"), CLASS(
										"class", "application/java-vm"), JNLP(
												"jnlp",
												"application/x-java-jnlp-file"), ICO(
														"ico",
														"image/vnd.microsoft.icon"), CSS(
																"css", "text/css"), PDF(
																		"pdf",
																		"application/pdf"), SVG(
																				"svg",
																				"image/svg+xml"), JS("js",
																						"application/javascript");
		private final String mExtention;
		private final String mType;

		private Mime(String extention, String type) {
			mExtention = extention;
			mType = type;
		}

		/**
		 * Matches the extension case-insensitively, so "PNG" gives image/png; null or unmatched
		 * input gives UNKNOWN.
		 */
		public static Mime fromExtention(String ext) {
			if (ext != null) {
				for (Mime mime : Mime.values()) {
					if (mime.mExtention.compareToIgnoreCase(ext) == 0) {
						return mime;
					}
				}
			}
			return UNKNOWN;
		}

		@Override
		public String toString() {
			return mType;
		}
	}

	private static final String HOME_PAGE = "/index.html";

	private enum Request {
		UNKNOWN, GET, HEAD, POST;
		/**
		 * Compares the method token case-insensitively with the constant names, so "get" maps to
		 * GET; null or anything else gives UNKNOWN.
		 */
		public static Request fromString(String str) {
			if (str != null) {
				for (Request req : Request.values()) {
					if (req.toString().compareToIgnoreCase(str) == 0) {
						return req;
					}
				}
			}
			return UNKNOWN;
		};
	}
}
