package com.ixnorel.lib.common.serial.ctrl;

import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.serial.model.ASerialPort;
import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.serial.model.StopBits;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SerialPortOverTcp extends ASerialPort {

	private Socket mSocket;

	/**
	 * setConnetionsListFilePath replaces this path for all later static calls.
	 */
	private static String sConnectionListFilePath = System.getProperty("user.home")
			+ "/Ixnorel/serial_over_tcp_connections.txt";
	private Connection mConnection;

	public static class Connection {

		// tcp://203.0.113.45:23 [SV]
		private String mRemoteHost = "";
		private int mRemotePort = 0;
		private String mName = "";

		/**
		 * A string that fails the checks leaves host "", port 0 and name "".
		 */
		public Connection(String connectionString) {
			super();
			parseConnectionString(connectionString);

		}

		public Connection(String remoteHost, int remotePort, String name) {
			super();
			this.mRemoteHost = remoteHost;
			this.mRemotePort = remotePort;
			this.mName = name;
		}

		public void parseConnectionString(String connectionString) {

			if (!connectionString.startsWith("tcp://")) {
				return;
			}

			String[] rest = connectionString.trim().substring("tcp://".length()).split(":");

			if (rest.length < 2) {
				return;
			}

			mRemoteHost = rest[0];
			rest = rest[1].split(" ", 2);

			mRemotePort = Integer.parseInt(rest[0]);

			if (rest.length < 2) {
				return;
			}

			mName = rest[1].replaceAll("\\[|\\]", "");
		}

		public String getRemoteHost() {
			return mRemoteHost;
		}

		public void setRemoteHost(String mRemoteHost) {
			this.mRemoteHost = mRemoteHost;
		}

		public int getRemotePort() {
			return mRemotePort;
		}

		public void setRemotePort(int mRemotePort) {
			this.mRemotePort = mRemotePort;
		}

		public String getName() {
			return mName;
		}

		public void setName(String mName) {
			this.mName = mName;
		}

		/**
		 * This is the inverse of parseConnectionString for names without brackets.
		 */
		public String toConnectionString() {
			return "tcp://" + mRemoteHost + ":" + mRemotePort + " [" + mName + "]";
		}

		@Override
		public String toString() {
			return toConnectionString();
		}

	}

	public static void setConnetionsListFilePath(String filePath) {
		sConnectionListFilePath = filePath;

	}

	public static void addConnection(String host, int port, String name) {
		addConnection(new Connection(host, port, name));
	}

	public static void addConnection(Connection connection) {

		try {
			// Parent directories are created before appending a CRLF-terminated line. Errors are
			// printed, not thrown.
			new File(sConnectionListFilePath).getParentFile().mkdirs();
			FileWriter writer = new FileWriter(sConnectionListFilePath, true);
			writer.write(connection.toConnectionString() + "\r\n");
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void removeConnection(Connection connection) {

		// The whole file must be read before the FileWriter below truncates it. Every line
		// matching case-insensitively is dropped, duplicates included.
		List<String> connections = listConectionsStrings();

		try {
			FileWriter writer = new FileWriter(sConnectionListFilePath, false);

			String connectionToRemove = connection.toConnectionString();
			for (String connectionString : connections) {
				if (connectionToRemove.compareToIgnoreCase(connectionString) == 0) {
					continue;
				}

				writer.write(connectionString + "\r\n");
			}
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void removeConnection(String host, int port, String name) {
		removeConnection(new Connection(host, port, name));
	}

	public static List<String> listConectionsStrings() {
		List<String> connections = new ArrayList<String>();
		try {
			// A missing or unreadable file yields an empty list. Lines are trimmed, and blank ones
			// are kept.
			BufferedReader reader = new BufferedReader(new FileReader(sConnectionListFilePath));
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}

				line = line.trim();
				connections.add(line);
			}
			reader.close();
		} catch (Exception e) {
		}

		return connections;
	}

	public static List<Connection> listConections() {
		List<String> strings = listConectionsStrings();
		List<Connection> connections = new ArrayList<SerialPortOverTcp.Connection>();

		for (String string : strings) {
			connections.add(new Connection(string));
		}

		return connections;
	}

	@Override
	public boolean isOpen() {

		if (mSocket == null) {
			return false;
		}

		// isConnected stays true after a socket is closed, so isClosed must also be checked.
		if (mSocket.isConnected() && (!mSocket.isClosed())) {
			return true;
		}

		return false;
	}

	@Override
	public void purgeRxBuffer() {
		try {
			// Only bytes already buffered are discarded; nothing waits for late arrivals.
			while (mSocket.getInputStream().available() > 0) {
				mSocket.getInputStream().skip(mSocket.getInputStream().available());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void open(String connectionString) throws SerialPortException {
		try {
			mConnection = new Connection(connectionString);

			// The Socket constructor connects before returning; any parse or connect failure is
			// rethrown with the connection string.
			mSocket = new Socket(mConnection.getRemoteHost(), mConnection.getRemotePort());
		} catch (Exception e) {
			throw new SerialPortException(connectionString, "open", e.getMessage());
		}
	}

	@Override
	public void setParams(Baudrate baudrate, DataBits dataBits, StopBits stopBits, Parity parity)
			throws SerialPortException {
	}

	@Override
	public void close() throws SerialPortException {
		try {
			mSocket.close();
			// The field is cleared only when close succeeds.
			mSocket = null;
		} catch (Exception e) {
			throw new SerialPortException(String.valueOf(mConnection), "close", e.getMessage());
		}
	}

	@Override
	public byte readByte(int timeout) throws SerialPortException {
		byte[] value = readBytes(1, timeout);
		return value[0];
	}

	@Override
	public byte[] readBytes(int len, int timeout) throws SerialPortException {

		long startTimeMs = System.currentTimeMillis();
		// One second of slack is added, so a 500 ms timeout gives up about 1500 ms after the
		// start.
		long timeoutMs = startTimeMs + timeout + 1000;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		int left = len;

		try {
			while (true) {

				int available = getInputStream().available();

				// Never more than the remaining count is taken, so surplus bytes stay in the
				// stream for the next call.
				if (available > left) {
					available = left;
				}

				if (available > 0) {
					byte[] bytes = new byte[available];
					int n = getInputStream().read(bytes);

					for (int i = 0; i < n; i++) {
						bos.write(bytes[i]);
						left--;
					}

					if (left <= 0) {
						break;
					}
				} else {
					long actualTimeMs = System.currentTimeMillis();
					if (actualTimeMs > timeoutMs) {
						// This throw is caught below and rewrapped with the same message.
						throw new SerialPortException(mConnection.toString(), "readBytes", "Read timeout");
					}
				}

				// A 1 ms pause runs after each pass, with or without data.
				QuietWrapper.sleep(1);
			}
		} catch (Exception e) {
			throw new SerialPortException(mConnection.toString(), "readBytes", e.getMessage());
		}

		return bos.toByteArray();
	}

	@Override
	public void writeBytes(byte[] bytes) throws SerialPortException {
		try {
			getOutputStream().write(bytes);
			// Each write is flushed immediately rather than left buffered.
			getOutputStream().flush();
		} catch (Exception e) {
			throw new SerialPortException(mConnection.toString(), "close", e.getMessage());
		}
	}

	@Override
	public String getPortName() {
		// The port name is the canonical connection string, which can differ from the string
		// passed to open.
		return mConnection.toConnectionString();
	}

	@Override
	public List<String> getPortNames() {
		List<String> names = new ArrayList<String>();
		// Only the current connection is ever reported.
		names.add(getPortName());
		return names;
	}

	@Override
	public void resetPort(String portName) {
		try {
			// Closes, then reopens with the given string. Each failure is printed and does not
			// stop the next step.
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			open(portName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public InputStream getInputStream() {
		try {
			return mSocket.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// null is returned when the socket is closed or unavailable.
		return null;
	}

	@Override
	public OutputStream getOutputStream() {
		try {
			return mSocket.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		return getPortName();
	}

}
