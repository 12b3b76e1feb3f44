package com.pelderen.lib.com;

import com.pelderen.lib.usb.Endpoint;
import com.pelderen.lib.usb.LibUsb;
import com.pelderen.lib.usb.UsbInputStream;
import com.pelderen.lib.usb.UsbOutputStream;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * USB link: the device is a LibUsb.DeviceInterface, whose IN and OUT endpoints carry the bytes.
 */
public class CommUsb implements Comm {
	private Pointer mHandle;
	private int mIface;
	private UsbInputStream mInputStream;
	private UsbOutputStream mOutputStream;

	public CommUsb() {
	}

	@Override
	public void connect(Object device) throws IOException {
		LibUsb.DeviceInterface deviceInterface = (LibUsb.DeviceInterface) device;
		PointerByReference refHandle = new PointerByReference();
		int r = LibUsb.libusb_open(deviceInterface.getDevice(), refHandle);
		if (r != 0) {
			throw new IOException("libusb_open error " + LibUsb.Result.getCodeString(r));
		}
		mHandle = refHandle.getValue();
		mIface = deviceInterface.getIface();
		r = LibUsb.libusb_claim_interface(mHandle, mIface);
		if (r != 0) {
			LibUsb.libusb_close(mHandle);
			throw new IOException("libusb_claim_interface error " + LibUsb.Result.getCodeString(r));
		}
		for (Endpoint ep : deviceInterface.getEndPoints()) {
			if (ep.isOut()) {
				mOutputStream = new UsbOutputStream(mHandle, ep);
			} else {
				mInputStream = new UsbInputStream(mHandle, ep);
			}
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

	@Override
	public void close() throws IOException {
		mInputStream.close();
		mOutputStream.close();
		LibUsb.libusb_release_interface(mHandle, mIface);
		LibUsb.libusb_close(mHandle);
	}
}
