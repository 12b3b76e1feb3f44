/*
 * Stand-in for jd2xx.JD2XX, the Java binding of FTDI's D2XX driver (no registry serves it): the members
 * that Stm32SerialBootloader and the bench example call. The "FTDI cable" is a loopback TCP link to the
 * STM32 ROM-bootloader stand-in (stubs.stm32.Stm32RomBootloader) at 127.0.0.1 and the port named by the
 * system property jd2xx.port (default 53100). The link speaks telnet COM-PORT-OPTION (RFC 2217): data
 * bytes 0xFF are doubled and the DTR (nRST) and RTS (BOOT0) changes travel with the data, so the
 * stand-in enters and leaves its bootloader as the chip on the cable would.
 */
package jd2xx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class JD2XX {

	private static final int IAC = 255, WILL = 251, WONT = 252, DO = 253, DONT = 254, SB = 250, SE = 240;
	private static final int COM_PORT_OPTION = 44, SET_CONTROL = 5;
	private static final int DTR_ON = 8, DTR_OFF = 9, RTS_ON = 11, RTS_OFF = 12;

	private Socket mSocket;
	private InputStream mIn;
	private OutputStream mOut;

	private static int port() {
		return Integer.getInteger("jd2xx.port", 53100);
	}

	/** The one cable of this machine: the link to the bootloader stand-in. */
	public Object[] listDevicesByDescription() throws IOException {
		return new String[] { "STM32 bootloader cable (tcp 127.0.0.1:" + port() + ")" };
	}

	public void open(int index) throws IOException {
		if (index != 0) {
			throw new IOException("device not found");
		}
		mSocket = new Socket(InetAddress.getLoopbackAddress(), port());
		mSocket.setTcpNoDelay(true);
		mIn = mSocket.getInputStream();
		mOut = mSocket.getOutputStream();
		mOut.write(new byte[] { (byte) IAC, (byte) WILL, COM_PORT_OPTION });
		mOut.flush();
	}

	public void close() throws IOException {
		mSocket.close();
	}

	/** The CBUS pins are not wired to the chip on this cable: nothing to pass on. */
	public void setBitMode(int mask, int mode) throws IOException {
	}

	/** A loopback link has no baud rate or framing to set. */
	public void setBaudRate(int baudRate) throws IOException {
	}

	public void setDataCharacteristics(int wordLength, int stopBits, int parity) throws IOException {
	}

	/** Mask bit 0 purges the receive side (bit 1, transmit, has nothing buffered here). */
	public void purge(int mask) throws IOException {
		if ((mask & 1) != 0) {
			while (mIn.available() > 0) {
				mIn.skip(mIn.available());
			}
		}
	}

	public void setTimeouts(int readTimeout, int writeTimeout) throws IOException {
		mSocket.setSoTimeout(readTimeout);
	}

	public void setRts() throws IOException {
		control(RTS_ON);
	}

	public void clrRts() throws IOException {
		control(RTS_OFF);
	}

	public void setDtr() throws IOException {
		control(DTR_ON);
	}

	public void clrDtr() throws IOException {
		control(DTR_OFF);
	}

	private void control(int value) throws IOException {
		mOut.write(new byte[] { (byte) IAC, (byte) SB, COM_PORT_OPTION, SET_CONTROL, (byte) value, (byte) IAC, (byte) SE });
		mOut.flush();
	}

	public int write(int b) throws IOException {
		return write(new byte[] { (byte) b });
	}

	public int write(byte[] bytes) throws IOException {
		for (byte b : bytes) {
			mOut.write(b);
			if ((b & 0xFF) == IAC) {
				mOut.write(IAC);
			}
		}
		mOut.flush();
		return bytes.length;
	}

	/** The next byte received, or -1 when none came within the read timeout. */
	public int read() throws IOException {
		try {
			while (true) {
				int b = mIn.read();
				if (b != IAC) {
					return b;
				}
				int c = mIn.read();
				if (c == IAC) {
					return IAC;
				} else if (c == WILL || c == WONT || c == DO || c == DONT) {
					mIn.read();
				} else if (c == SB) {
					while (mIn.read() != SE) {
						/* up to IAC SE */
					}
				}
			}
		} catch (SocketTimeoutException e) {
			return -1;
		}
	}
}
