/*
 * Flashes a firmware image onto an STM32 over a serial port using the UART bootloader protocol.
 * programmDevice notifies listeners on the caller's thread, then on a worker thread syncs with the
 * bootloader, reads its Get reply, erases either the pages the image covers or the whole flash,
 * and writes 256-byte blocks, reporting progress after each. Each command goes out as a byte
 * followed by its complement, and each step expects the ACK byte; a wrong reply raises
 * SerialPortException, which ends the run with onBootloaderFinished(false, seconds).
 */
package com.ixnorel.lib.common.stm32;

import com.pelderen.lib.Converter;
import com.ixnorel.lib.common.serial.model.ASerialPort;
import com.ixnorel.lib.common.serial.model.SerialPortException;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class Stm32SerialPortBootloader {

    private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    /**
     * Passed to every readByte call as the wait for one reply byte.
     */
    private static final int TIMEOUT = 1000;
    /**
     * Used only to work out how many pages, counted from page 0, the image spans.
     */
    private static final int FLASH_PAGE_SIZE = 1024;

    /* Bootloader Command Codes */
    private static final byte CHAR_START_BOOTLOADER = 127;
    private static final byte CHAR_ACK = 121;
    private static final byte CHAR_NACK = 31;
    private static final byte CMD_GET = 0x00;
    private static final byte CMD_GET_VERSION_AND_PROTECTION_STATUS = 0x01;
    private static final byte CMD_GET_ID = 0x02;
    private static final byte CMD_READ_MEMORY = 0x11;
    private static final byte CMD_GO = 0x21;
    private static final byte CMD_WRITE_MEMORY = 0x31;
    private static final byte CMD_ERASE = 0x43;
    private static final byte CMD_EXTENDED_ERASE = 0x44;
    private static final byte CMD_WRITE_PROTECT = 0x63;
    private static final byte CMD_WRITE_UNPROTECT = 0x73;
    private static final byte CMD_READOUT_PROTECT = -126; // 0x82
    private static final byte CMD_READOUT_UNPROTECT = -110; // 0x92

    public interface Listener {
	public void onBootloaderStarted(long fwLength);

	public void onBootloaderUpdate(long fwLength, long progress);

	public void onBootloaderFinished(boolean success, double duration);
    }

    /**
     * Copy-on-write, so the worker thread iterates a snapshot while callers add or remove
     * listeners.
     */
    CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    public void addListener(Listener listener) {
	// Duplicates, as judged by equals, are ignored.
	if (mListeners.indexOf(listener) == -1) {
	    mListeners.add(listener);
	}
    }

    public void removeListener(Listener listener) {
	mListeners.remove(listener);
    }

    /**
     * Returns at once; only onBootloaderStarted runs before this returns, and the rest happens on
     * the new thread.
     */
    public void programmDevice(final ASerialPort serialPort, final byte[] fw, final boolean massErase) {
	for (Listener listener : mListeners) {
	    listener.onBootloaderStarted(fw.length);
	}

	new Thread(new Runnable() {
	    @Override
	    public void run() {
		byte[] dataBuffer;
		long start = System.currentTimeMillis();
		try {
		    enterBootloader(serialPort);
		    byte[] bootloaderGetArray = getBootloaderInfo(serialPort);

		    // Flash base; each block is written at this address plus its offset into fw.
		    long flashStart = 0x08000000;

		    dataBuffer = new byte[256];
		    int dataOffset = 0;

		    serialPort.purgeRxBuffer();

		    if (!massErase) {
			/* Erase the pages covering the firmware before flashing */
			int numOfPages = (fw.length + FLASH_PAGE_SIZE - 1) / FLASH_PAGE_SIZE;
			// For a 2500-byte image, (2500 + 1023) / 1024 = 3, so pages 0, 1 and 2 are erased.
			int[] pages = new int[numOfPages];
			for (int i = 0; i < numOfPages; i++) {
			    pages[i] = i;
			}
			// The Get reply begins with the version byte and then the command codes, so index 7
			// holds the erase command the bootloader supports; the same byte picks the mass-erase
			// format below.
			if (bootloaderGetArray[7] == CMD_EXTENDED_ERASE) {
			    eraseFlashPagesExtended(serialPort, pages);
			} else {
			    eraseFlashPages(serialPort, pages);
			}
		    } else {
			massEraseFlash(serialPort, bootloaderGetArray[7]);
		    }

		    while (true) {
			/* Read the given firmware in chunks of dataBuffer */
			int len = dataBuffer.length;
			// Clips the last block; for 2500 bytes the block at offset 2304 gets 196 bytes, the
			// rest is padded with 0xFF, and the next pass has len 0 and stops.
			if (dataOffset + len > fw.length) {
			    len = fw.length - dataOffset;
			}
			System.arraycopy(fw, dataOffset, dataBuffer, 0, len);
			Arrays.fill(dataBuffer, len, dataBuffer.length, (byte) 0xFF);

			if (len > 0) {
			    /* Write the read data block to flash */
			    writeFlash(serialPort, flashStart + dataOffset, dataBuffer);

			    dataOffset += len;

			    for (Listener listener : mListeners) {
				listener.onBootloaderUpdate(fw.length, dataOffset);
			    }

			} else {
			    break;
			}
		    }

		    long end = System.currentTimeMillis();
		    // Elapsed wall time in seconds, reported to listeners.
		    double seconds = (double) (end - start) / 1000;

		    for (Listener listener : mListeners) {
			listener.onBootloaderFinished(true, seconds);
		    }

		} catch (SerialPortException e) {
		    e.printStackTrace();
		    long end = System.currentTimeMillis();
		    double seconds = (double) (end - start) / 1000;

		    for (Listener listener : mListeners) {
			listener.onBootloaderFinished(false, seconds);
		    }
		}
	    }
	}).start();

    }

    /**
     * Returns the byte sent so callers can XOR it straight into a checksum.
     */
    private byte writeByte(ASerialPort serialPort, byte value) throws SerialPortException {
	byte data[] = { value };
	serialPort.writeBytes(data);
	return value;
    }

    /**
     * Sends 0x7F up to 10 times; a read exception or a non-ACK reply both lead to another try, and
     * after the tenth the last reply is reported in the exception.
     */
    private void enterBootloader(ASerialPort serialPort) throws SerialPortException {
	/*
	 * Send start-bootloader command until we get an ack or timeout
	 */
	int reply = 0;
	for (int i = 0; i < 10; i++) {
	    // Drops stale input so an old byte is not taken as the reply.
	    serialPort.purgeRxBuffer();
	    writeByte(serialPort, CHAR_START_BOOTLOADER);
	    try {
		reply = serialPort.readByte(TIMEOUT);
		if (reply == CHAR_ACK) {
		    serialPort.purgeRxBuffer();
		    return;
		}
	    } catch (Exception e) {
		continue;
	    }
	}
	throw new SerialPortException(serialPort.getPortName(), "getBootloaderInfo",
		String.format("No ack [0x%02X]", reply));
    }

    /**
     * The reply is ACK, a count N, N+1 data bytes and a closing ACK; the returned payload holds
     * the data bytes plus that ACK.
     */
    private byte[] getBootloaderInfo(ASerialPort serialPort) throws SerialPortException {
	/* Ask for the bootloader information */
	writeByte(serialPort, CMD_GET);
	writeByte(serialPort, (byte) ~CMD_GET);
	int reply = serialPort.readByte(TIMEOUT);

	if (reply != CHAR_ACK) {
	    throw new SerialPortException(serialPort.getPortName(), "getBootloaderInfo",
		    String.format("No ack [0x%02X]", reply));
	}

	int numOfBytes = serialPort.readByte(TIMEOUT);

	// With N = 11 this reads 13 bytes: the version byte, 11 command codes and the trailing ACK.
	numOfBytes += 2; // get number of bytes following; ack byte at end
	byte[] payload = new byte[numOfBytes];

	/* Get the rest of the bootloader info */
	for (int i = 0; i < numOfBytes; i++) {
	    payload[i] = serialPort.readByte(TIMEOUT);
	}

	LOGGER.fine("Bootloader info: " + Converter.u8ArrayToHexString(payload, 0));

	return payload;
    }

    /**
     * eraseCmd comes from the Get reply, so the same code serves both Erase and Extended Erase.
     */
    private void massEraseFlash(ASerialPort serialPort, byte eraseCmd) throws SerialPortException {
	writeByte(serialPort, eraseCmd);
	writeByte(serialPort, (byte) ~(eraseCmd));

	int reply = serialPort.readByte(TIMEOUT);

	if (reply != CHAR_ACK) {
	    /* Maybe we are using Extended Erase? */
	    reply = serialPort.readByte(TIMEOUT);
	    throw new SerialPortException(serialPort.getPortName(), "writeByte",
		    String.format("No ack [0x%02X]", reply));
	}

	/* Global Mass Erase */
	writeByte(serialPort, (byte) 0xFF);
	// Extended Erase takes a two-byte 0xFFFF global code, plain Erase a single 0xFF; the 0x00
	// after it is the checksum.
	if (eraseCmd == CMD_EXTENDED_ERASE) {
	    writeByte(serialPort, (byte) 0xFF);
	}
	writeByte(serialPort, (byte) 0x00);

	reply = serialPort.readByte(TIMEOUT);

	if (reply != CHAR_ACK) {
	    throw new SerialPortException(serialPort.getPortName(), "writeByte",
		    String.format("No ack [0x%02X]", reply));
	}
    }

    private void eraseFlashPages(ASerialPort serialPort, int[] pages) throws SerialPortException {
	writeByte(serialPort, CMD_ERASE);
	writeByte(serialPort, (byte) ~(CMD_ERASE));

	int reply = serialPort.readByte(TIMEOUT);

	if (reply != CHAR_ACK) {
	    throw new SerialPortException(serialPort.getPortName(), "eraseFlashPages",
		    String.format("No ack [0x%02X]", reply));
	}

	// Sends the page count minus one, then one byte per page, with all of them XORed into the
	// checksum; for pages {0,1,2} that is 2, 0, 1, 2 and checksum 2^0^1^2 = 1. Page numbers above
	// 255 are cut to their low byte by the cast.
	byte checksum = writeByte(serialPort, (byte) (pages.length - 1));

	for (int page : pages) {
	    checksum ^= writeByte(serialPort, (byte) page);
	    LOGGER.fine("Erased page # " + page);
	}

	writeByte(serialPort, checksum);

	reply = serialPort.readByte(TIMEOUT);

	if (reply != CHAR_ACK) {
	    throw new SerialPortException(serialPort.getPortName(), "eraseFlashPages",
		    String.format("No ack [0x%02X]", reply));
	}
    }

    private void eraseFlashPagesExtended(ASerialPort serialPort, int[] pages) throws SerialPortException {
	writeByte(serialPort, CMD_EXTENDED_ERASE);
	writeByte(serialPort, (byte) ~(CMD_EXTENDED_ERASE));

	int reply = serialPort.readByte(TIMEOUT);

	if (reply != CHAR_ACK) {
	    throw new SerialPortException(serialPort.getPortName(), "eraseFlashPages",
		    String.format("No ack [0x%02X]", reply));
	}

	/* Send the total number of pages minus one */
	int len = pages.length - 1;
	// Count minus one and each page go out as 16-bit big-endian values; for pages {0,1,2} the
	// bytes are 00 02 00 00 00 01 00 02 and the checksum is 0x01.
	byte checksum = writeByte(serialPort, (byte) ((len >> 8) & 0x000000FF));
	checksum ^= writeByte(serialPort, (byte) (len & 0x000000FF));

	for (int page : pages) {
	    checksum ^= writeByte(serialPort, (byte) ((page >> 8) & 0x000000FF));
	    checksum ^= writeByte(serialPort, (byte) (page & 0x000000FF));
	    LOGGER.fine("Erased page # " + page);
	}
	writeByte(serialPort, checksum);

	reply = serialPort.readByte(TIMEOUT);

	if (reply != CHAR_ACK) {
	    throw new SerialPortException(serialPort.getPortName(), "eraseFlashPages",
		    String.format("No ack [0x%02X]", reply));
	}
    }

    private void writeFlash(ASerialPort serialPort, long address, byte[] data) throws SerialPortException {

	writeByte(serialPort, CMD_WRITE_MEMORY);
	writeByte(serialPort, (byte) ~(CMD_WRITE_MEMORY));

	int reply = serialPort.readByte(TIMEOUT);

	if (reply != CHAR_ACK) {
	    throw new SerialPortException(serialPort.getPortName(), "writeFlash",
		    String.format("No ack [0x%02X]", reply));
	}

	// Address goes out big-endian with an XOR checksum; 0x08000100 gives 08 00 01 00 and checksum
	// 0x09.
	byte[] buffer = { (byte) ((address >> 24) & 0xFF), (byte) ((address >> 16) & 0xFF),
		(byte) ((address >> 8) & 0xFF), (byte) ((address >> 0) & 0xFF), };

	buffer = Arrays.copyOf(buffer, buffer.length + 1);// make room for checksum

	buffer[buffer.length - 1] = (byte) (buffer[0] ^ buffer[1] ^ buffer[2] ^ buffer[3]);

	serialPort.writeBytes(buffer);

	reply = serialPort.readByte(TIMEOUT);

	if (reply != CHAR_ACK) {
	    throw new SerialPortException(serialPort.getPortName(), "writeFlash",
		    String.format("No ack [0x%02X]", reply));
	}

	// The length byte is count minus one, so data must hold 1 to 256 bytes; 256 sends 0xFF, and
	// the checksum covers this byte and all the data.
	byte checksum = writeByte(serialPort, (byte) (data.length - 1));

	for (int i = 0; i < data.length; i++) {
	    checksum ^= writeByte(serialPort, data[i]);
	}

	writeByte(serialPort, checksum);

	reply = serialPort.readByte(TIMEOUT);

	if (reply != CHAR_ACK) {
	    throw new SerialPortException(serialPort.getPortName(), "writeFlash",
		    String.format("No ack [0x%02X]", reply));
	}
    }
}
