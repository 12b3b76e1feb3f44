/*
 * Stand-in for the file service of a NEF210 (Modbus function 125 = 0x7D, sub-function 0x0A), part of the NEF210
 * stand-in (stubs.nef210.Nef210). It keeps a few small files in memory and serves OPEN_READ_ONLY, OPEN_OR_CREATE,
 * READ, WRITE, SEEK, CLOSE and DELETE with the error codes of ModbusFunction125Pkt.ErrorCode.
 *
 * Query after the function code: sub-function, length, priority, SAP, DA, message id (2: SSAP, CID, method id),
 * security level, role, password (4), data.
 * Reply: 0x7D, 0x0A, length, DA, message id (2), security level, role, error code, data.
 */
package stubs.nef210;

import com.ixnorel.lib.modbus.ctrl.ModbusFunction125Pkt.ErrorCode;
import com.ixnorel.lib.modbus.ctrl.ModbusFunction125Pkt.MethodId;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

class Nef210Files {
	/** Replies carry at most this many data bytes (the master reads the length as a signed byte). */
	static final int MAX_DATA = 100;

	private final Map<String, byte[]> mFiles = new TreeMap<>();
	private final Map<Integer, Object[]> mHandles = new HashMap<>(); // handle -> {name, position, writable}
	private int mNextHandle = 1;

	Nef210Files() {
		mFiles.put("readme.txt", ("NEF210 stand-in file service.\n"
				+ "This text is kept in the stand-in's memory and read through Modbus function 125 (0x7D/0x0A),\n"
				+ "in chunks of at most " + MAX_DATA + " bytes.\n").getBytes(StandardCharsets.US_ASCII));
		mFiles.put("version.txt", "NEF210 stand-in 1.0\n".getBytes(StandardCharsets.US_ASCII));
	}

	private static class Error extends Exception {
		private static final long serialVersionUID = 1L;
		final ErrorCode mCode;
		Error(ErrorCode code) { mCode = code; }
	}

	synchronized byte[] handle(byte[] pdu) {
		int msgId = ((pdu[6] & 0xFF) << 8) | (pdu[7] & 0xFF);
		byte[] data = Arrays.copyOfRange(pdu, 14, 3 + (pdu[2] & 0xFF));
		byte[] out;
		ErrorCode error = ErrorCode.NO_ERROR;
		try {
			out = method(MethodId.lookup(msgId & 0x0F), data);
		} catch (Error e) {
			error = e.mCode;
			out = new byte[0];
		} catch (ArrayIndexOutOfBoundsException e) {
			error = ErrorCode.BAD_INPUT_ARG;
			out = new byte[0];
		}
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(0x7D);
		r.write(0x0A);
		r.write(6 + out.length);
		r.write(pdu[4]);
		r.write(msgId >> 8);
		r.write(msgId);
		r.write(pdu[8]);
		r.write(pdu[9]);
		r.write(error.getValue());
		r.writeBytes(out);
		return r.toByteArray();
	}

	private static String name(byte[] data) {
		int end = 0;
		while (end < data.length && data[end] != 0) end++;
		return new String(data, 0, end, StandardCharsets.US_ASCII);
	}

	private Object[] handleOf(byte[] data) throws Error {
		Object[] h = mHandles.get(data[0] & 0xFF);
		if (h == null) throw new Error(ErrorCode.BAD_INPUT_ARG);
		return h;
	}

	private byte[] open(String name, boolean writable) {
		int handle = mNextHandle++ & 0xFF;
		mHandles.put(handle, new Object[] { name, 0, writable });
		int size = mFiles.get(name).length;
		return new byte[] { (byte) handle, (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size };
	}

	private byte[] method(MethodId method, byte[] data) throws Error {
		switch (method) {
		case OPEN_READ_ONLY: {
			String name = name(data);
			if (!mFiles.containsKey(name)) throw new Error(ErrorCode.NOT_EXIST);
			return open(name, false);
		}
		case OPEN_OR_CREATE: {
			String name = name(data);
			if (name.isEmpty()) throw new Error(ErrorCode.BAD_INPUT_ARG);
			mFiles.putIfAbsent(name, new byte[0]);
			return open(name, true);
		}
		case READ: {
			Object[] h = handleOf(data);
			byte[] content = mFiles.get(h[0]);
			int pos = (Integer) h[1];
			int len = Math.min(Math.min(((data[1] & 0xFF) << 8) | (data[2] & 0xFF), MAX_DATA), Math.max(0, content.length - pos));
			h[1] = pos + len;
			return Arrays.copyOfRange(content, pos, pos + len);
		}
		case WRITE: {
			Object[] h = handleOf(data);
			if (!(Boolean) h[2]) throw new Error(ErrorCode.ASKED_RIGHT);
			byte[] content = mFiles.get(h[0]);
			int pos = (Integer) h[1];
			byte[] grown = Arrays.copyOf(content, Math.max(content.length, pos + data.length - 1));
			System.arraycopy(data, 1, grown, pos, data.length - 1);
			mFiles.put((String) h[0], grown);
			h[1] = pos + data.length - 1;
			return new byte[] { (byte) ((data.length - 1) >> 8), (byte) (data.length - 1) };
		}
		case SEEK: {
			Object[] h = handleOf(data);
			int pos = ((data[1] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
			if (pos < 0 || pos > mFiles.get(h[0]).length) throw new Error(ErrorCode.BAD_INPUT_ARG);
			h[1] = pos;
			return new byte[0];
		}
		case CLOSE:
			handleOf(data);
			mHandles.remove(data[0] & 0xFF);
			return new byte[0];
		case DELETE:
			if (mFiles.remove(name(data)) == null) throw new Error(ErrorCode.NOT_EXIST);
			return new byte[0];
		default:
			throw new Error(ErrorCode.NOT_IPLEMENTED);
		}
	}
}
