/*
 * Turns a libusb interrupt or bulk IN endpoint into a blocking InputStream. The constructor first
 * drains data already queued on the device, then starts a thread that repeatedly transfers packets
 * and writes them into a BlockingCircularByteBuffer. read only takes bytes from that buffer. close
 * clears mIsOpen, closes the buffer and waits for the thread to set mIsTaskFinished.
 */
package com.pelderen.lib.usb;

import com.pelderen.lib.BlockingCircularByteBuffer;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class UsbInputStream extends InputStream {
	Endpoint mEp;
	Pointer mHandle;
	BlockingCircularByteBuffer mBuffer;
	/**
	 * Cleared by close; the receive thread checks it before each transfer, so it stops within one
	 * 1000 ms timeout.
	 */
	volatile boolean mIsOpen;
	/**
	 * Set by the receive thread as its last step; close polls it.
	 */
	volatile boolean mIsTaskFinished;

	public UsbInputStream(Pointer handle, Endpoint ep) {
		mHandle = handle;
		mEp = ep;
		mBuffer = new BlockingCircularByteBuffer();
		mIsOpen = true;
		mIsTaskFinished = false;
		byte[] buffer = new byte[mEp.getMaxSize()];
		//clear input buffer
		int len = 0;
		// Reads with a 1 ms timeout until transfer returns a negative libusb code, such as a
		// timeout once nothing is left; results of 0 or more keep draining.
		while ((len = transfer(ByteBuffer.wrap(buffer), buffer.length, 1)) >= 0) {
		}

		//start receive task
		Thread recvTask = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[mEp.getMaxSize()];
				int len = 0;
				while (mIsOpen) {
					len = transfer(ByteBuffer.wrap(buffer), buffer.length, 1000);
					// A timeout is the normal idle case and loops; any other failure closes the
					// buffer so blocked readers see end of stream, then ends the thread.
					if (len < 0 && len != LibUsb.Result.LIBUSB_SUCCESS && len != LibUsb.Result.LIBUSB_ERROR_TIMEOUT) {
						System.out.println("UsbInputStream transfer error " + LibUsb.Result.getCodeString(len));
						mBuffer.close();
						break;
					}
					try {
						if (len > 0) {
							mBuffer.write(buffer, 0, len);
						}
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}
				mIsTaskFinished = true;
				System.out.println("UsbInputStream task exit");
			}
		}, "UsbInputStream");
		recvTask.start();
	}

	@Override
	public void close() throws IOException {
		mIsOpen = false;
		mBuffer.close();
		//wait until the receive task has finished
		boolean interrupted = false;
		// Polls every 10 ms; an interrupt is remembered and restored afterwards so the wait still
		// completes.
		while (!mIsTaskFinished) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public int read() throws IOException {
		if (!mIsOpen) {
			throw new IOException("Stream closed");
		}
		byte[] buffer = new byte[1];
		int result = read(buffer, 0, 1);
		if (result < 1) {
			return -1;
		}
		return buffer[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (!mIsOpen) {
			throw new IOException("Stream closed");
		}
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}
		//read at most one packet
		if (len > mEp.getMaxSize()) {
			len = mEp.getMaxSize();
		}
		int result = mBuffer.read(b, off, len);
		if (result < 1) {
			return -1;
		}
		return result;
	}

	/**
	 * A failed call that still moved bytes, such as a timeout after part of a packet, returns that
	 * count; only a failure with nothing moved returns the negative code.
	 */
	private int transfer(ByteBuffer buffer, int len, int timeoutMs) {
		int result = 0;
		int transfered = 0;
		switch (mEp.getType()) {
		case Endpoint.TYPE_INT: // interrupt endpoint
			IntByReference refTransfered = new IntByReference();
			result = LibUsb.libusb_interrupt_transfer(mHandle,
					(byte) mEp.getNum(), buffer, len, refTransfered, timeoutMs);
			transfered = refTransfered.getValue();
			break;
		case Endpoint.TYPE_BULK: // bulk endpoint
			refTransfered = new IntByReference();
			result = LibUsb.libusb_bulk_transfer(mHandle, (byte) mEp.getNum(),
					buffer, len, refTransfered, timeoutMs);
			transfered = refTransfered.getValue();
			break;
		default:
			result = LibUsb.Result.LIBUSB_ERROR_NOT_SUPPORTED;
		}
		if (result < 0 && transfered <= 0) {
			return result;
		} else {
			return transfered;
		}
	}
}
