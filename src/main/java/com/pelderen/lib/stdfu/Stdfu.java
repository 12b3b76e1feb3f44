/*
 * Drives a USB DFU-class device through libusb. connect opens a device, selects configuration 1,
 * claims an interface and stores the handle in mCurrentHandle, which getStatus, getState,
 * clrStatus and the dnload transfer methods all use. Those methods issue class requests on the
 * control endpoint. Each DNLOAD payload is a command byte, optionally followed by a 32-bit
 * address. The nested enums map protocol integers to names through a lookup that returns UNDEFINED
 * for unknown values, and StatusStruct decodes the six-byte status reply. main runs a clear, erase
 * and set-pointer sequence against the first matching device.
 */
package com.pelderen.lib.stdfu;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;
import com.pelderen.lib.usb.LibUsb;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.TreeMap;

public class Stdfu {
	
	/**
	 * Each constant sets only the top byte of its 32-bit value, for example OPEN is 0x0A000000,
	 * which is 10 shifted left by 24 bits.
	 */
	public enum Request {
		GET_DEVICE_DESCRIPTOR(0x02000000),
		GET_DFU_DESCRIPTOR(0x03000000),
		GET_STRING_DESCRIPTOR(0x04000000),
		GET_NB_OF_CONFIGURATIONS(0x05000000),
		GET_CONFIGURATION_DESCRIPTOR(0x06000000),
		GET_NB_OF_INTERFACES(0x07000000),
		GET_NB_OF_ALTERNATES(0x08000000),
		GET_INTERFACE_DESCRIPTOR(0x09000000),
		OPEN(0x0A000000),
		CLOSE(0x0B000000),
		DETACH(0x0C000000),
		DOWNLOAD(0x0D000000),
		UPLOAD(0x0E000000),
		GET_STATUS(0x0F000000),
		CLR_STATUS(0x10000000),
		GET_STATE(0x11000000),
		ABORT(0x12000000),
		SELECT_ALTERNATE(0x13000000),
		AWAITINGPNPUNPLUGEVENT(0x14000000),
		AWAITINGPNPPLUGEVENT(0x15000000),
		IDENTIFYINGDEVICE(0x16000000),

		UNDEFINED(-1);
		
		private final int mValue;
		/**
		 * The static block fills this map after every constant exists. An enum constructor cannot
		 * touch a non-constant static field, so the constructor cannot register values here.
		 */
		private static TreeMap<Integer, Request> mMap = new TreeMap<Integer, Request>();

		private Request(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Returns UNDEFINED for any value with no constant, for example lookup(0x01000000).
		 * lookup(-1) also yields UNDEFINED, because that constant is itself in the map.
		 */
		public static Request lookup(int value) {
			Request element = mMap.get(value);
			if (element == null)
				return UNDEFINED;
			else
				return element;
		}

		static {
			for (Request element : Request.values())
				mMap.put(element.getValue(), element);
		}
	};

	/**
	 * These values are sent as the bRequest byte of control transfers. DNLOAD (1), GETSTATUS (3),
	 * CLRSTATUS (4) and GETSTATE (5) are used below.
	 */
	public enum Cmd {
		DETACH(0),
		DNLOAD(1),
		UPLOAD(2),
		GETSTATUS(3),
		CLRSTATUS(4),
		GETSTATE(5),
		ABORT(6),

		UNDEFINED(-1);
		
		private final int mValue;
		private static TreeMap<Integer, Cmd> mMap = new TreeMap<Integer, Cmd>();

		private Cmd(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		public static Cmd lookup(int value) {
			Cmd element = mMap.get(value);
			if (element == null)
				return UNDEFINED;
			else
				return element;
		}

		static {
			for (Cmd element : Cmd.values())
				mMap.put(element.getValue(), element);
		}
	};

	/**
	 * Decoded from the first byte of a GETSTATUS reply by StatusStruct. Any byte value not listed
	 * becomes UNDEFINED.
	 */
	public enum Status {
		OK(0x00),
		ERR_TARGET(0x01),
		ERR_FILE(0x02),
		ERR_WRITE(0x03),
		ERR_ERASE(0x04),
		ERR_CHECK_ERASE(0x05),
		ERR_PROG(0x06),
		ERR_VERIFY(0x07),
		ERR_ADDRESS(0x08),
		ERR_NOTDONE(0x09),
		ERR_FIRMWARE(0x0A),
		ERR_VENDOR(0x0B),
		ERR_USBR(0x0C),
		ERR_POR(0x0D),
		ERR_UNKNOWN(0x0E),
		ERR_STALLEDPKT(0x0F),

		UNDEFINED(-1);
		
		private final int mValue;
		private static TreeMap<Integer, Status> mMap = new TreeMap<Integer, Status>();

		private Status(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		public static Status lookup(int value) {
			Status element = mMap.get(value);
			if (element == null)
				return UNDEFINED;
			else
				return element;
		}

		static {
			for (Status element : Status.values())
				mMap.put(element.getValue(), element);
		}
	};

	/**
	 * Codes start at STDFU_ERROR_OFFSET, so NOERROR equals the offset itself and each following
	 * error adds one, for example MEMORY is 0x12340000 + 1.
	 */
	public enum Error {
		NOERROR(0x12340000),
		MEMORY(0x12340001),
		BADPARAMETER(0x12340002),
		NOTIMPLEMENTED(0x12340003),
		ENUMFINISHED(0x12340004),
		OPENDRIVERERROR(0x12340005),
		ERRORDESCRIPTORBUILDING(0x12340006),
		PIPECREATIONERROR(0x12340007),
		PIPERESETERROR(0x12340008),
		PIPEABORTERROR(0x12340009),
		STRINGDESCRIPTORERROR(0x1234000A),
		DRIVERISCLOSED(0x1234000B),
		VENDOR_RQ_PB(0x1234000C),
		ERRORWHILEREADING(0x1234000D),
		ERRORBEFOREREADING(0x1234000E),
		ERRORWHILEWRITING(0x1234000F),
		ERRORBEFOREWRITING(0x12340010),
		DEVICERESETERROR(0x12340011),
		CANTUSEUNPLUGEVENT(0x12340012),
		INCORRECTBUFFERSIZE(0x12340013),
		DESCRIPTORNOTFOUND(0x12340014),
		PIPESARECLOSED(0x12340015),
		PIPESAREOPEN(0x12340016),
		TIMEOUTWAITINGFORRESET(0x12340017),

		UNDEFINED(-1);
		
		private final int mValue;
		private static TreeMap<Integer, Error> mMap = new TreeMap<Integer, Error>();

		private Error(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		public static Error lookup(int value) {
			Error element = mMap.get(value);
			if (element == null)
				return UNDEFINED;
			else
				return element;
		}

		static {
			for (Error element : Error.values())
				mMap.put(element.getValue(), element);
		}
	};

	/**
	 * Decoded from the fifth byte of a GETSTATUS reply and from the single byte of a GETSTATE
	 * reply.
	 */
	public enum State {
		IDLE(0x00),
		DETACH(0x01),
		DFU_IDLE(0x02),
		DFU_DOWNLOAD_SYNC(0x03),
		DFU_DOWNLOAD_BUSY(0x04),
		DFU_DOWNLOAD_IDLE(0x05),
		DFU_MANIFEST_SYNC(0x06),
		DFU_MANIFEST(0x07),
		DFU_MANIFEST_WAIT_RESET(0x08),
		DFU_UPLOAD_IDLE(0x09),
		DFU_ERROR(0x0A),

		UNDEFINED(-1);
		
		private final int mValue;
		private static TreeMap<Integer, State> mMap = new TreeMap<Integer, State>();

		private State(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		public static State lookup(int value) {
			State element = mMap.get(value);
			if (element == null)
				return UNDEFINED;
			else
				return element;
		}

		static {
			for (State element : State.values())
				mMap.put(element.getValue(), element);
		}
	};

	static final int STDFU_ERROR_OFFSET = 0x12340000;
	
	/**
	 * lookup matches only exact values, so a combined mask such as 3 (download and upload capable)
	 * returns UNDEFINED rather than two flags.
	 */
	public enum Attribute {
		ATTR_DNLOAD_CAPABLE(1),
		ATTR_UPLOAD_CAPABLE(2),
		ATTR_MANIFESTATION_TOLERANT(4),
		ATTR_WILL_DETACH(8),
		ATTR_ST_CAN_ACCELERATE(0x80A),

		UNDEFINED(-1);
		
		private final int mValue;
		private static TreeMap<Integer, Attribute> mMap = new TreeMap<Integer, Attribute>();

		private Attribute(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		public static Attribute lookup(int value) {
			Attribute element = mMap.get(value);
			if (element == null)
				return UNDEFINED;
			else
				return element;
		}

		static {
			for (Attribute element : Attribute.values())
				mMap.put(element.getValue(), element);
		}
	};


	/**
	 * Holds one GETSTATUS reply as decoded fields. It is built straight from the reply buffer at
	 * offset 0.
	 */
	private class StatusStruct extends Structure {
		Status mStatus = Status.UNDEFINED;
		int[] mPollTimeout = new int[3];
		State mState = State.UNDEFINED;
		int mStringId;

		public StatusStruct(byte[] buffer, int offset) {
			setFieldsFromArray(buffer, offset);
		}

		public void setArrayFromFields(byte[] buffer, Offset offset) {
			Converter.setU8(mStatus.getValue(), buffer, offset);
			Converter.setU8(mPollTimeout[0], buffer, offset);
			Converter.setU8(mPollTimeout[1], buffer, offset);
			Converter.setU8(mPollTimeout[2], buffer, offset);
			Converter.setU8(mState.getValue(), buffer, offset);
			Converter.setU8(mStringId, buffer, offset);
		}

		/**
		 * Read order is status, three poll-timeout bytes kept separate rather than combined,
		 * state, then string index. That totals the six bytes getArrayLength reports, and
		 * setArrayFromFields writes them back in the same order.
		 */
		public void setFieldsFromArray(byte[] buffer, Offset offset) {
			mStatus = Status.lookup(Converter.getU8(buffer, offset));
			mPollTimeout[0] = Converter.getU8(buffer, offset);
			mPollTimeout[1] = Converter.getU8(buffer, offset);
			mPollTimeout[2] = Converter.getU8(buffer, offset);
			mState = State.lookup(Converter.getU8(buffer, offset));
			mStringId = Converter.getU8(buffer, offset);
		}

		public int getArrayLength() {
			return 6;
		}

		@Override
		public String toString() {
			String str = "";
			str += "Status="+mStatus+", State="+mState;
			return str;
		}
		
	}
	/**
	 * Null until connect succeeds and again after close. Each transfer method passes it to libusb
	 * as it stands.
	 */
	Pointer mCurrentHandle;

	/**
	 * Steps run in a fixed order: open, then select configuration 1, then claim the interface from
	 * deviceInterface. Each nonzero libusb result becomes an IOException carrying the libusb code
	 * string.
	 */
	public void connect(LibUsb.DeviceInterface deviceInterface) throws IOException {
		PointerByReference refHandle = new PointerByReference();
		int r = LibUsb.libusb_open(deviceInterface.getDevice(), refHandle);
		if (r != 0) {
			throw new IOException("libusb_open error: "+LibUsb.Result.getCodeString(r));
		}
		// The configuration is set before the interface is claimed. On either failure the
		// just-opened handle is closed here, because mCurrentHandle has not yet been assigned and
		// nothing else holds it.
		r = LibUsb.libusb_set_configuration(refHandle.getValue(), 1);
		if (r != 0) {
			LibUsb.libusb_close(refHandle.getValue());
			throw new IOException("libusb_set_configuration error: "+LibUsb.Result.getCodeString(r));
		}
		r = LibUsb.libusb_claim_interface(refHandle.getValue(), deviceInterface.getIface());
		if (r != 0) {
			LibUsb.libusb_close(refHandle.getValue());
			throw new IOException("libusb_claim_interface error: "+LibUsb.Result.getCodeString(r));
		}
		// Assigned only after all three calls succeed, so a failed connect leaves the field's
		// previous value as it was.
		mCurrentHandle = refHandle.getValue();
	}

	public void close() throws IOException {
		LibUsb.libusb_close(mCurrentHandle);
		// Cleared after closing so the field no longer refers to a closed handle.
		mCurrentHandle = null;
	}

	public StatusStruct getStatus() throws IOException {
		byte[] buffer = new byte[6];
		// By USB's bmRequestType layout, 0xa1 is a device-to-host class request addressed to an
		// interface. wValue and wIndex are both 0, and the timeout is 500 ms.
		int r = LibUsb.libusb_control_transfer(mCurrentHandle, (byte) 0xa1, (byte) Cmd.GETSTATUS.getValue(), (short) 0, (short) 0,
				ByteBuffer.wrap(buffer), (short) buffer.length, 500);
		// A short reply and a negative libusb error code are handled alike: any result other than
		// exactly six bytes throws.
		if (r != buffer.length) {
			throw new IOException("Control transfer error");
		}
		return new StatusStruct(buffer, 0);
	}

	public State getState() throws IOException {
		byte[] buffer = new byte[1];
		int r = LibUsb.libusb_control_transfer(mCurrentHandle, (byte) 0xa1, (byte) Cmd.GETSTATE.getValue(), (short) 0, (short) 0,
				ByteBuffer.wrap(buffer), (short) buffer.length, 500);
		if (r != buffer.length) {
			throw new IOException("Control transfer error");
		}
		// buffer[0] is a signed byte, so a reply above 0x7F sign-extends to a negative int and
		// maps to UNDEFINED. Every defined state is below that.
		return State.lookup(buffer[0]);
	}

	public void clrStatus() throws IOException {
		byte[] buffer = new byte[0];
		// 0x21 is the host-to-device form of the same class/interface request type. With no data
		// stage, success means r is 0.
		int r = LibUsb.libusb_control_transfer(mCurrentHandle, (byte) 0x21, (byte) Cmd.CLRSTATUS.getValue(), (short) 0, (short) 0,
				ByteBuffer.wrap(buffer), (short) buffer.length, 500);
		if (r != buffer.length) {
			throw new IOException("Control transfer error");
		}
	}

	public void dnloadWriteMemory() throws IOException {
	}

	public void dnloadSetWritePointer(long address) throws IOException {
		// command byte followed by the 32-bit address
		byte[] buffer = new byte[5];
		// This command byte differs from the one in dnloadErase. The address follows at index 1,
		// making five bytes, for example 0x08000000 fills buffer[1] through buffer[4].
		buffer[0] = 0x21;
		Converter.setU32(address, buffer, 1);
		int r = LibUsb.libusb_control_transfer(mCurrentHandle, (byte) 0x21, (byte) Cmd.DNLOAD.getValue(), (short) 0, (short) 0,
				ByteBuffer.wrap(buffer), (short) buffer.length, 500);
		if (r != buffer.length) {
			throw new IOException("Control transfer error");
		}
	}

	/**
	 * Uses the same command byte as dnloadErase but sends no address, so the payload is one byte
	 * instead of five.
	 */
	public void dnloadMassErase() throws IOException {
		byte[] buffer = new byte[1];
		buffer[0] = 0x41;
		int r = LibUsb.libusb_control_transfer(mCurrentHandle, (byte) 0x21, (byte) Cmd.DNLOAD.getValue(), (short) 0, (short) 0,
				ByteBuffer.wrap(buffer), (short) buffer.length, 500);
		if (r != buffer.length) {
			throw new IOException("Control transfer error");
		}
	}

	public void dnloadErase(long address) throws IOException {
		// command byte followed by the 32-bit address
		byte[] buffer = new byte[5];
		buffer[0] = 0x41;
		Converter.setU32(address, buffer, 1);
		// Same request as dnloadSetWritePointer. Only the first payload byte differs, so the
		// address encoding is shared through Converter.setU32 at index 1.
		int r = LibUsb.libusb_control_transfer(mCurrentHandle, (byte) 0x21, (byte) Cmd.DNLOAD.getValue(), (short) 0, (short) 0,
				ByteBuffer.wrap(buffer), (short) buffer.length, 500);
		if (r != buffer.length) {
			throw new IOException("Control transfer error");
		}
	}


	public void dnloadReadUnprotect() {
	}

	public void dnloadLeaveDfu() {

	}

	public static void main(String[] args) {
		// Only the first matching interface is used. When none is found, main returns without
		// printing anything.
		List<LibUsb.DeviceInterface> deviceInterfaces = LibUsb.discoverByVidPid(0x0483, 0xdf11);
		if (deviceInterfaces.size() <= 0) {
			return;
		}
		Stdfu stdfu = null;
		try {
			stdfu = new Stdfu();

			stdfu.connect(deviceInterfaces.get(0));

			// Clears any pending error status first. After each DNLOAD command the status is then
			// read and printed twice.
			stdfu.clrStatus();
			StatusStruct status = stdfu.getStatus();
			System.out.println(status);
			stdfu.dnloadMassErase();
			status = stdfu.getStatus();
			System.out.println(status);
			status = stdfu.getStatus();
			System.out.println(status);
			stdfu.dnloadErase(0x08000000L);
			status = stdfu.getStatus();
			System.out.println(status);
			status = stdfu.getStatus();
			System.out.println(status);
			stdfu.dnloadSetWritePointer(0x08000000L);
			status = stdfu.getStatus();
			System.out.println(status);
			status = stdfu.getStatus();
			System.out.println(status);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Printed both after a completed sequence and after an exception.
		System.out.println(deviceInterfaces);
	}

}
