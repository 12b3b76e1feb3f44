/*
 * Adapts a JSSC serial port to the ASerialPort model and exposes it two ways: byte-level
 * readBytes/writeBytes calls, and InputStream/OutputStream wrappers that route through them so
 * listeners see all traffic. When the class loads, one background thread starts and polls the
 * system for port names every second. It asks Devcon first when present, otherwise JSSC, keeps the
 * shared static name list in step and tells sPortListListeners when the list changes. Each
 * constructor blocks until that thread finishes its first scan. Line parameters set before open
 * are stored and applied when open runs.
 */
package com.ixnorel.lib.common.serial.ctrl;

import com.pelderen.lib.NativeSystemInfo;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.serial.model.ASerialPort;
import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.serial.model.StopBits;
import com.ixnorel.lib.devcon.Devcon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

public class SerialPortJssc extends ASerialPort {
	/***************************************************************************
	 * Constants
	 **************************************************************************/
	private final static Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

	/**
	 * extractComPortString keeps the last match on Windows, so "USB Serial (COM12)" yields
	 * "COM12".
	 */
	public final static Pattern PATTERN_COM_PORT = Pattern.compile("COM\\d*");
	/**
	 * The greedy ".*" spans from the first "(" to the last ")"; on Linux the parentheses are
	 * stripped and the rest trimmed, so "device (/dev/ttyUSB0)" yields "/dev/ttyUSB0".
	 */
	public final static Pattern PATTERN_TTY_PORT = Pattern.compile("\\(.*\\)");

	/***************************************************************************
	 * Serial port info
	 **************************************************************************/
	String mSerialPortFullName = null;
	/**
	 * This is the name actually handed to JSSC; open derives it from the full description.
	 */
	String mSerialPortComName = null;

	SerialPort mSerialPort = null;

	/**
	 * These defaults apply if setParams is never called before open.
	 */
	Baudrate mBaudrate = Baudrate.BAUDRATE_38400;
	DataBits mDataBits = DataBits.DATABITS_8;
	StopBits mStopBits = StopBits.STOPBITS_1;
	Parity mParity = Parity.PARITY_NONE;

	// Streams
	private InputStream mInputStream = new InputStream() {
		@Override
		public int read() throws IOException {
			// Delegates to the bulk read, which blocks until at least one byte arrives, so -1
			// comes back only if that read returns a count other than 1.
			byte[] b = new byte[1];
			int count = read(b, 0, 1);
			if (count == 1) {
				return b[0] & 0xFF;
			}
			return -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			try {
				// Wait for one byte at least, then take what has arrived
				byte[] buffer = readBytes(Math.min(len, Math.max(1, mSerialPort.getInputBufferBytesCount())), Integer.MAX_VALUE);
				// len is clamped to what readBytes really returned, so the copy never runs past
				// the buffer. For example, a request for 64 with 10 bytes buffered reads and
				// returns 10.
				if (len > buffer.length) {
					len = buffer.length;
				}
				System.arraycopy(buffer, 0, b, off, len);
				return len;
			} catch (SerialPortException | jssc.SerialPortException e) {
				// Both the model and the JSSC exception become an IOException carrying only the
				// message, as the stream contract requires.
				throw new IOException(e.getMessage());
			}
		}
	};
	private OutputStream mOutputStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) (b & 0xFF) }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			try {
				// A whole-array write is passed straight through; a slice is copied first because
				// writeBytes takes a full array.
				if (off == 0 && len == b.length) {
					writeBytes(b);
				} else {
					byte[] buffer = new byte[len];
					System.arraycopy(b, off, buffer, 0, len);
					writeBytes(buffer);
				}
			} catch (SerialPortException e) {
				throw new IOException(e.getMessage());
			}
		}
	};

	/**
	 * CopyOnWriteArrayList iterators work on a snapshot, so the removal loop below can remove
	 * entries mid-iteration, and readers of getPortNames never see a
	 * ConcurrentModificationException.
	 */
	static List<String> sSerialPortNames = new CopyOnWriteArrayList<String>();
	/**
	 * Released once, after the first poll pass, so constructors never see an unscanned list.
	 */
	static CountDownLatch sLatch = new CountDownLatch(1);
	static {
		new Thread(new Runnable() {

			@Override
			public void run() {

				while (true) {
					List<String> names = null;

					// Try with devcon exe
					if (Devcon.exists()) {
						try {
							names = Devcon.getPortNames();
						} catch (Exception e) {
						}

					}

					// If Devcon is absent, throws, or returns null or an empty list, the scan
					// falls back to JSSC.
					if (names == null) {
						names = new ArrayList<String>();
					}

					// Try with JSSC
					if (names.size() <= 0) {
						// Reset name list
						names = new ArrayList<String>();

						// Update port name list
						for (String name : SerialPortList.getPortNames()) {
							names.add(name);
						}
					}

					// Add missing names
					boolean hasNameChanged = false;
					// New names are appended in scan order and logged; names already known are
					// left in place.
					for (String name : names) {
						if (!sSerialPortNames.contains(name)) {
							LOGGER.info("Found port name: " + name);
							sSerialPortNames.add(name);
							hasNameChanged = true;
						}
					}

					// Remove missing names
					Iterator<String> porNameIterator = sSerialPortNames.iterator();
					while (porNameIterator.hasNext()) {
						String name = porNameIterator.next();
						// Names absent from this scan are dropped, so a port that disappears
						// leaves the list within about a second.
						if (!names.contains(name)) {
							sSerialPortNames.remove(name);
							hasNameChanged = true;
						}
					}

					if (hasNameChanged) {
						// Listeners receive the live shared list rather than a copy.
						for (PortListListener listener : sPortListListeners) {
							listener.onPortListUpdated(sSerialPortNames);
						}
					}

					// Only the first pass counts down; later passes find the count at zero.
					if (sLatch.getCount() > 0) {
						sLatch.countDown();
					}

					QuietWrapper.sleep(1000);
				}

			}
		}, "JSSC update ports").start();
	}

	public SerialPortJssc() {
		super();

		LOGGER.info("Init SerialPortJssc");

		try {
			// If interrupted, the stack trace is printed and construction finishes without waiting
			// any longer.
			sLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** Extracts the system port name from a full port description */
	public String extractComPortString(String fullName) {

		if (fullName == null) {
			return fullName;
		}

		// On any other OS, or when nothing matches, the full name is returned unchanged.
		if (NativeSystemInfo.getOsType() == NativeSystemInfo.OsType.WINDOWS) {
			String comPortString = fullName;
			Matcher matcher = PATTERN_COM_PORT.matcher(fullName);
			while (matcher.find()) {
				comPortString = matcher.group();
			}
			return comPortString;

		} else if (NativeSystemInfo.getOsType() == NativeSystemInfo.OsType.LINUX) {
			String ttyPortString = fullName;
			Matcher matcher = PATTERN_TTY_PORT.matcher(fullName);
			while (matcher.find()) {
				ttyPortString = matcher.group();
				ttyPortString = ttyPortString.substring(1, ttyPortString.length() - 1).trim();
			}
			return ttyPortString;
		}

		return fullName;
	}

	private void applyParams() throws SerialPortException {
		// When the port is closed this does nothing; the stored values wait for open.
		if (isOpen()) {
			try {
				mSerialPort.setParams(mBaudrate.getValue(), mDataBits.getValue(), mStopBits.getValue(),
						mParity.getValue());
			} catch (jssc.SerialPortException e) {
				throw new SerialPortException(e.getPortName(), e.getMethodName(), e.getExceptionType());
			}
		}
	}

	public String getFullName() {
		return mSerialPortFullName;
	}

	@Override
	public boolean isOpen() {
		if (mSerialPort == null) {
			return false;
		}

		return mSerialPort.isOpened();
	}

	@Override
	public void purgeRxBuffer() {
		try {
			// Each read waits 1 ms for one byte. The loop ends when a read throws on timeout,
			// which is swallowed, or after 2048 bytes, each printed as it is discarded.
			for (int i = 0; i < 2 * 1024; i++) {
				byte[] b = mSerialPort.readBytes(1, 1);
				System.out.println(String.format("Found dirty byte 0x%02X, retry #%d", (b[0] & 0xFF), i));
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void open(String fullName) throws SerialPortException {
		mSerialPortFullName = fullName;
		mSerialPortComName = extractComPortString(fullName);
		mSerialPort = new SerialPort(mSerialPortComName);
		try {
			mSerialPort.openPort();
			applyParams();
			// Once the parameters are applied, both driver buffers are cleared. Then up to 1000
			// bytes are read with a 10 ms timeout purely to drain stray input; the expected
			// timeout is ignored and anything received is dropped.
			mSerialPort.purgePort(SerialPort.PURGE_RXCLEAR | SerialPort.PURGE_TXCLEAR);
			try {
				mSerialPort.readBytes(1000, 10);
			} catch (SerialPortTimeoutException e) {
			}
		} catch (jssc.SerialPortException e) {
			throw new SerialPortException(e.getPortName(), e.getMethodName(), e.getExceptionType());
		}
	}

	@Override
	public void setParams(Baudrate baudrate, DataBits dataBits, StopBits stopBits, Parity parity)
			throws SerialPortException {
		mBaudrate = baudrate;
		mDataBits = dataBits;
		mStopBits = stopBits;
		mParity = parity;

		applyParams();
	}

	@Override
	public void close() throws SerialPortException {
		try {
			mSerialPort.closePort();
			// The field is cleared on both success and failure, so isOpen reports false
			// afterwards.
			mSerialPort = null;
		} catch (jssc.SerialPortException e) {
			mSerialPort = null;
			throw new SerialPortException(e.getPortName(), e.getMethodName(), e.getExceptionType());
		}
	}

	@Override
	public byte readByte(int timeout) throws SerialPortException {
		byte[] b = readBytes(1, timeout);
		return b[0];
	}

	@Override
	public byte[] readBytes(int len, int timeout) throws SerialPortException {
		try {
			// Listeners see each chunk before it returns to the caller. A JSSC timeout becomes a
			// model exception carrying its message.
			byte[] bytes = mSerialPort.readBytes(len, timeout);
			for (Listener listener : mListeners) {
				listener.onBytesRead(bytes);
			}
			return bytes;
		} catch (jssc.SerialPortException e) {
			throw new SerialPortException(e.getPortName(), e.getMethodName(), e.getExceptionType());
		} catch (SerialPortTimeoutException e) {
			throw new SerialPortException(e.getPortName(), e.getMethodName(), e.getMessage());
		} catch (Exception e) {
			throw new SerialPortException(mSerialPort.getPortName(), "readBytes", e.getMessage());
		}
	}

	@Override
	public void writeBytes(byte[] bytes) throws SerialPortException {
		try {
			// Listeners are notified only after the write succeeds.
			mSerialPort.writeBytes(bytes);
		} catch (jssc.SerialPortException e) {
			throw new SerialPortException(e.getPortName(), e.getMethodName(), e.getExceptionType());
		} catch (Exception e) {
			throw new SerialPortException(mSerialPort.getPortName(), "readBytes", e.getMessage());
		}

		for (Listener listener : mListeners) {
			listener.onBytesWritten(bytes);
		}
	}

	@Override
	public String getPortName() {

		if (mSerialPort == null) {
			// An empty string signals that no port is open.
			return "";
		}

		return mSerialPort.getPortName();
	}

	@Override
	public List<String> getPortNames() {
		// The live shared list kept by the polling thread is returned.
		return sSerialPortNames;
	}

	@Override
	public void resetPort(String comPortName) {

		// Without Devcon this is a no-op.
		if (Devcon.exists()) {
			Devcon.restartPort(comPortName);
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
}
