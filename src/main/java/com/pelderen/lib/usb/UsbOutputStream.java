/*
 * Sends bytes to a libusb interrupt or bulk OUT endpoint as an OutputStream. Each write runs a
 * synchronous transfer with a 10 s timeout on the caller's thread, with no buffering. close only
 * clears the open flag, after which writes throw; it does not release the handle.
 */
package com.pelderen.lib.usb;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class UsbOutputStream extends OutputStream {
	int mMaxPacketSize;
	Endpoint mEp;
	boolean mIsOpen;
	int mType;
	Pointer mHandle;

	public UsbOutputStream(Pointer handle, Endpoint ep) {
		mHandle = handle;
		mEp = ep;
		mIsOpen = true;
	}

	@Override
	public void close() throws IOException {
		mIsOpen = false;
	}

	@Override
	public void write(int b) throws IOException {
		if (!mIsOpen) {
			throw new IOException("Stream closed");
		}
		byte[] buffer = new byte[1];
		buffer[0] = (byte) b;
		write(buffer, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (!mIsOpen) {
			throw new IOException("Stream closed");
		}
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0)
				|| ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		int result = transfer(ByteBuffer.wrap(b, off, len), len, 10000);
		// A negative result means nothing was sent and becomes an IOException carrying the libusb
		// code name.
		if (result < 0) {
			throw new IOException("UsbOutputStream transfer error "
					+ LibUsb.Result.getCodeString(result));
		}
		// For example, writing 100 bytes where the first transfer sends 64 calls write again with
		// off + 64 and 36.
		if (result < len) {
			// a transfer may send less than asked: the rest goes in the next one
			write(b, off + result, len - result);
		}

	}

	/**
	 * A failure that still moved bytes reports the count, so only a failure with nothing sent
	 * returns the negative code; endpoint types other than interrupt and bulk get
	 * LIBUSB_ERROR_NOT_SUPPORTED.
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
