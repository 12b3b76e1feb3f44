/*
 * Stand-in for an STM32 (64 KB flash, 1 KB pages, PID 0x440) in its ROM bootloader on a serial line
 * (AN3155: 0x7F sync, ACK 0x79 / NACK 0x1F; Get, Get Version, Get ID, Read Memory, Go, Write Memory,
 * Erase or Extended Erase, Readout Protect/Unprotect), reached over TCP on 127.0.0.1.
 *
 * A plain connection is a serial line to a board whose BOOT0 is strapped high: at connect the chip is
 * powered up in its bootloader and waits for the sync byte. A connection that starts with the telnet
 * COM-PORT-OPTION offer (RFC 2217, sent by the jd2xx.JD2XX stand-in) also carries the FTDI lines:
 * DTR off holds nRST low, DTR on releases it, and the chip then boots its bootloader if RTS is off
 * (BOOT0 high) or runs its application if RTS is on. The flash image is kept in a file.
 *
 * Run: java stubs.stm32.Stm32RomBootloader [port=53100] [flash-file] [--extended-erase]
 */
package stubs.stm32;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

public class Stm32RomBootloader {

	public static final int DEFAULT_PORT = 53100;
	public static final long FLASH_START = 0x08000000L;
	public static final int FLASH_SIZE = 64 * 1024;
	public static final int PAGE_SIZE = 1024;

	private static final int ACK = 0x79;
	private static final int NACK = 0x1F;
	private static final int VERSION = 0x31;
	private static final int PID = 0x440;

	/* Telnet / RFC 2217 */
	private static final int IAC = 255, WILL = 251, WONT = 252, DO = 253, DONT = 254, SB = 250, SE = 240;
	private static final int COM_PORT_OPTION = 44, SET_CONTROL = 5;
	private static final int DTR_ON = 8, DTR_OFF = 9, RTS_ON = 11, RTS_OFF = 12;

	private enum Mode { RESET, APPLICATION, WAIT_SYNC, BOOTLOADER }

	/** Thrown out of a read when nRST goes low in the middle of a command. */
	private static class ResetException extends IOException {
		private static final long serialVersionUID = 1L;
	}

	private final ServerSocket mServer;
	private final File mFlashFile;
	private final boolean mExtendedErase;
	private final byte[] mFlash = new byte[FLASH_SIZE];
	private boolean mReadoutProtected = false;
	private volatile Socket mSocket;

	/* State of the chip on the current connection */
	private Mode mMode;
	private boolean mLines; // the connection carries the FTDI lines
	private boolean mRts = true;
	private InputStream mIn;
	private OutputStream mOut;

	public Stm32RomBootloader(int port, File flashFile, boolean extendedErase) throws IOException {
		mFlashFile = flashFile;
		mExtendedErase = extendedErase;
		Arrays.fill(mFlash, (byte) 0xFF);
		if (flashFile.exists()) {
			byte[] image = Files.readAllBytes(flashFile.toPath());
			System.arraycopy(image, 0, mFlash, 0, Math.min(image.length, FLASH_SIZE));
		}
		mServer = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public byte[] getFlash() {
		return mFlash;
	}

	public void start() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "STM32 ROM bootloader");
		thread.setDaemon(true);
		thread.start();
	}

	public void close() throws IOException {
		mServer.close();
		Socket socket = mSocket;
		if (socket != null) {
			socket.close();
		}
	}

	private void serve() {
		while (!mServer.isClosed()) {
			try (Socket socket = mServer.accept()) {
				mSocket = socket;
				socket.setTcpNoDelay(true);
				PushbackInputStream in = new PushbackInputStream(socket.getInputStream());
				int first = in.read();
				if (first < 0) {
					continue;
				}
				in.unread(first);
				mIn = in;
				mOut = new BufferedOutputStream(socket.getOutputStream());
				mLines = (first == IAC);
				mRts = true;
				mMode = mLines ? Mode.APPLICATION : Mode.WAIT_SYNC;
				log("connection " + (mLines ? "with FTDI lines" : "(BOOT0 strapped high)") + ", chip in " + mMode);
				session();
			} catch (IOException e) {
				/* connection lost or server closed */
			}
			log("connection closed");
		}
	}

	private void session() throws IOException {
		while (true) {
			try {
				int b = read();
				if (mMode == Mode.WAIT_SYNC) {
					if (b == 0x7F) {
						mMode = Mode.BOOTLOADER;
						send(ACK);
					}
				} else if (mMode == Mode.BOOTLOADER) {
					int complement = read();
					if ((complement ^ b) != 0xFF) {
						send(NACK);
					} else {
						command(b);
					}
				}
				/* in reset or running its application the chip does not answer on this line */
			} catch (ResetException e) {
				/* the command is dropped with the reset */
			}
		}
	}

	private void command(int cmd) throws IOException {
		switch (cmd) {
		case 0x00: // Get
			send(ACK, 11, VERSION, 0x00, 0x01, 0x02, 0x11, 0x21, 0x31, mExtendedErase ? 0x44 : 0x43, 0x63, 0x73, 0x82, 0x92, ACK);
			break;
		case 0x01: // Get Version and Read Protection Status
			send(ACK, VERSION, 0x00, 0x00, ACK);
			break;
		case 0x02: // Get ID
			send(ACK, 1, PID >> 8, PID & 0xFF, ACK);
			break;
		case 0x11: // Read Memory
			readMemory();
			break;
		case 0x21: // Go
			go();
			break;
		case 0x31: // Write Memory
			writeMemory();
			break;
		case 0x43: // Erase
			if (mExtendedErase || mReadoutProtected) {
				send(NACK);
			} else {
				erase();
			}
			break;
		case 0x44: // Extended Erase
			if (!mExtendedErase || mReadoutProtected) {
				send(NACK);
			} else {
				extendedErase();
			}
			break;
		case 0x82: // Readout Protect
			send(ACK);
			mReadoutProtected = true;
			send(ACK);
			log("readout protection set");
			systemReset();
			break;
		case 0x92: // Readout Unprotect: mass erase, then clear the protection
			send(ACK);
			Arrays.fill(mFlash, (byte) 0xFF);
			mReadoutProtected = false;
			save();
			send(ACK);
			log("readout protection removed, flash erased");
			systemReset();
			break;
		default: // Write Protect/Unprotect: option bytes are not modelled
			send(NACK);
		}
	}

	/**
	 * Answers a memory command (NACK under readout protection), then reads the 4 address bytes and their
	 * XOR; returns the flash offset, or -1 after a NACK.
	 */
	private int address(int len) throws IOException {
		if (mReadoutProtected) {
			send(NACK);
			return -1;
		}
		send(ACK);
		long addr = 0;
		int xor = 0;
		for (int i = 0; i < 4; i++) {
			int b = read();
			addr = (addr << 8) | b;
			xor ^= b;
		}
		long offset = addr - FLASH_START;
		if (read() != xor || offset < 0 || offset + len > FLASH_SIZE) {
			send(NACK);
			return -1;
		}
		send(ACK);
		return (int) offset;
	}

	private void readMemory() throws IOException {
		int offset = address(1);
		if (offset < 0) {
			return;
		}
		int n = read();
		if ((read() ^ n) != 0xFF || offset + n + 1 > FLASH_SIZE) {
			send(NACK);
			return;
		}
		send(ACK);
		for (int i = 0; i <= n; i++) {
			put(mFlash[offset + i] & 0xFF);
		}
		mOut.flush();
	}

	private void go() throws IOException {
		int offset = address(4);
		if (offset >= 0) {
			mMode = Mode.APPLICATION;
			log(String.format("go 0x%08X: application running", FLASH_START + offset));
		}
	}

	private void writeMemory() throws IOException {
		int offset = address(1);
		if (offset < 0) {
			return;
		}
		int n = read();
		int checksum = n;
		byte[] data = new byte[n + 1];
		for (int i = 0; i <= n; i++) {
			data[i] = (byte) read();
			checksum ^= data[i] & 0xFF;
		}
		if (read() != checksum || offset + data.length > FLASH_SIZE) {
			send(NACK);
			return;
		}
		/* flash programming only clears bits */
		for (int i = 0; i < data.length; i++) {
			mFlash[offset + i] &= data[i];
		}
		save();
		send(ACK);
		log(String.format("write 0x%08X, %d bytes", FLASH_START + offset, data.length));
	}

	private void erase() throws IOException {
		send(ACK);
		int n = read();
		if (n == 0xFF) {
			if (read() != 0x00) {
				send(NACK);
				return;
			}
			massErase();
			return;
		}
		int checksum = n;
		int[] pages = new int[n + 1];
		for (int i = 0; i <= n; i++) {
			pages[i] = read();
			checksum ^= pages[i];
		}
		erasePages(pages, read() == checksum);
	}

	private void extendedErase() throws IOException {
		send(ACK);
		int hi = read(), lo = read();
		int n = (hi << 8) | lo;
		if (n >= 0xFFFD) {
			if (read() != (hi ^ lo)) {
				send(NACK);
				return;
			}
			massErase();
			return;
		}
		int checksum = hi ^ lo;
		int[] pages = new int[n + 1];
		for (int i = 0; i <= n; i++) {
			hi = read();
			lo = read();
			pages[i] = (hi << 8) | lo;
			checksum ^= hi ^ lo;
		}
		erasePages(pages, read() == checksum);
	}

	private void massErase() throws IOException {
		Arrays.fill(mFlash, (byte) 0xFF);
		save();
		send(ACK);
		log("mass erase");
	}

	private void erasePages(int[] pages, boolean checksumOk) throws IOException {
		for (int page : pages) {
			checksumOk &= page < FLASH_SIZE / PAGE_SIZE;
		}
		if (!checksumOk) {
			send(NACK);
			return;
		}
		for (int page : pages) {
			Arrays.fill(mFlash, page * PAGE_SIZE, (page + 1) * PAGE_SIZE, (byte) 0xFF);
		}
		save();
		send(ACK);
		log("erase " + pages.length + " page(s) from page " + pages[0]);
	}

	/** After a readout (un)protect the chip resets and samples BOOT0 again. */
	private void systemReset() {
		mMode = (mLines && mRts) ? Mode.APPLICATION : Mode.WAIT_SYNC;
		log("system reset, chip in " + mMode);
	}

	private void save() throws IOException {
		Files.write(mFlashFile.toPath(), mFlash);
	}

	/** Next data byte of the line; telnet commands change the lines on the way. */
	private int read() throws IOException {
		while (true) {
			int b = next();
			if (!mLines || b != IAC) {
				return b;
			}
			int c = next();
			if (c == IAC) {
				return IAC;
			} else if (c == WILL || c == WONT || c == DO || c == DONT) {
				next();
			} else if (c == SB) {
				int option = next(), sub = next(), value = next();
				while (next() != SE) {
					/* up to IAC SE */
				}
				if (option == COM_PORT_OPTION && sub == SET_CONTROL) {
					control(value);
				}
			}
		}
	}

	private int next() throws IOException {
		int b = mIn.read();
		if (b < 0) {
			throw new IOException("closed");
		}
		return b;
	}

	private void control(int value) throws IOException {
		if (value == RTS_ON || value == RTS_OFF) {
			mRts = (value == RTS_ON);
		} else if (value == DTR_OFF && mMode != Mode.RESET) {
			mMode = Mode.RESET;
			log("nRST low");
			throw new ResetException();
		} else if (value == DTR_ON && mMode == Mode.RESET) {
			mMode = mRts ? Mode.APPLICATION : Mode.WAIT_SYNC;
			log("nRST high, BOOT0 " + (mRts ? "low" : "high") + ": chip in " + mMode);
		}
	}

	private void put(int b) throws IOException {
		mOut.write(b);
		if (mLines && b == IAC) {
			mOut.write(IAC);
		}
	}

	private void send(int... bytes) throws IOException {
		for (int b : bytes) {
			put(b);
		}
		mOut.flush();
	}

	private static void log(String text) {
		System.out.println("[stm32] " + text);
	}

	public static void main(String[] args) throws Exception {
		int port = DEFAULT_PORT;
		File flashFile = new File(System.getProperty("java.io.tmpdir"), "stm32-rom-bootloader-flash.bin");
		boolean extendedErase = false;
		for (String arg : args) {
			if (arg.equals("--extended-erase")) {
				extendedErase = true;
			} else if (arg.matches("\\d+")) {
				port = Integer.parseInt(arg);
			} else {
				flashFile = new File(arg);
			}
		}
		Stm32RomBootloader bootloader = new Stm32RomBootloader(port, flashFile, extendedErase);
		log("listening on 127.0.0.1:" + bootloader.getPort() + ", flash image " + flashFile.getAbsolutePath()
				+ (extendedErase ? ", Extended Erase" : ", Erase"));
		bootloader.serve();
	}
}
