/*
 * Stand-in for a NEF210 (two-channel electronic fuse) reached over Modbus TCP, for the NEF210 tool and the
 * Modbus library. It is a Modbus slave on 127.0.0.1 whose registers are the fields of the project's own table
 * (com/ixnorel/lib/resources/tables/Nef210ModbusTable.csv); it answers functions 01, 02, 03, 04, 0F, 10, 08
 * (diagnostic counters), 2B/0E (identification, read from its firmware image) and 2B/4D (the Ixnorel
 * bootloader: reset, read info, erase, write, validate, start), keeps a log ring in input registers from
 * 0xE000 and simulates both channels (currents move, an overload trips a channel, ON/OFF and rearm act).
 * For the rest of the Modbus library it also keeps a clock (holding registers 0x10-0x13, IEC time, and 2B/0F get
 * time, 2B/10 set time), an event table in input registers from 0xD000 (count, most recent event number, then
 * rows of 12 registers in a ring of 32) and the file service of function 125 (Nef210Files).
 *
 * Run: java -cp target/classes:$(cat target/classpath.txt) stubs.nef210.Nef210 [port]   (default 50210)
 */
package stubs.nef210;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.model.Firmware;
import com.ixnorel.lib.modbus.model.ModbusDateAndTime;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusIdentification;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;
import com.pelderen.lib.Converter;
import com.pelderen.lib.Crc16;
import com.pelderen.lib.Offset;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

public class Nef210 {
	public static final int DEFAULT_PORT = 50210;
	static final int LOG_START = 0xE000, LOG_MAX = 50, LOG_REGS = 10;
	static final int REG_SERIAL = 32, REG_ERASE_LOGS = 48, REG_SERIAL_KEY = 50, REG_ERASE_COUNTERS = 51;
	static final int REG_RTC = 0x10, EVENTS_START = 0xD000, EVENTS_MAX = 32, EVENT_REGS = 12;

	private final ServerSocket mServer;
	private final ModbusTableLoader mTable;
	private final boolean[] mCoils = new boolean[65536], mDiscIn = new boolean[65536];
	private final int[] mInRegs = new int[65536], mHoldRegs = new int[65536];
	private final BitSet mDefCoils = new BitSet(), mDefDiscIn = new BitSet(), mDefInRegs = new BitSet(), mDefHoldRegs = new BitSet();
	private final int[] mDiag = new int[0x13];

	/* Firmware: the flash image of the application and the bootloader's own identification */
	private final Firmware mMainFw;
	private final ModbusIdentification mBootId;
	private final byte[] mFlash;
	private ModbusIdentification mAppId;
	private boolean mIsBootloader = false;

	/* Simulation state per channel (0 = A, 1 = B) */
	private final boolean[] mTrip = new boolean[2], mActive = new boolean[2];
	private final double[] mOverMs = new double[2];
	private final long mStartMs = System.currentTimeMillis();
	private double mEnergyWh = 0, mCounterStartS = 0;
	private final List<int[]> mLogs = new ArrayList<>();
	private int mLogIdx = 0;
	private long mClockOffsetMs = 0;
	private int mEventNumber = 0, mEventCount = 0;
	private final Nef210Files mFiles = new Nef210Files();

	public Nef210(int port) throws IOException {
		mServer = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		mTable = new ModbusTableLoader(Nef210.class.getClassLoader().getResourceAsStream("com/ixnorel/lib/resources/tables/Nef210ModbusTable.csv"));
		for (ModbusField f : mTable.getFields()) {
			if (f.getFieldType() != ModbusField.FIELD_TYPE.FIELD) continue;
			BitSet def = bank(f.getModbusType());
			if (def != null) def.set(f.getAddress(), f.getAddress() + f.getUserType().getRegisterCount());
		}
		mDefHoldRegs.set(REG_SERIAL, REG_ERASE_COUNTERS + 1);
		mDefInRegs.set(LOG_START, LOG_START + (LOG_MAX + 1) * LOG_REGS + 100);
		mDefHoldRegs.set(REG_RTC, REG_RTC + 4);
		mDefInRegs.set(EVENTS_START, EVENTS_START + 2 + EVENTS_MAX * EVENT_REGS);

		IxnorelTypes.Device dev = IxnorelTypes.Device.NEF210;
		mMainFw = dev.getMainFw().getFw();
		mBootId = dev.getBootFw().getIdentification();
		mFlash = new byte[(int) mMainFw.getFwLenMax()];
		Arrays.fill(mFlash, (byte) 0xFF);
		System.arraycopy(mMainFw.getFwArray(), 0, mFlash, 0, mMainFw.getFwArray().length);
		Converter.setU16(mMainFw.getFwValidationKey(), mFlash, mFlash.length - 2);
		mAppId = new ModbusIdentification(mFlash, (int) mMainFw.getFwInfoOffset(), mMainFw.getFwStartAddress());

		setSerial("NEF210-000001");
		put("Current rating CH A", 1); put("Current rating CH B", 1);
		put("Output state CH A enable", 1); put("Output state CH B enable", 1);
		put("Power-on delay", 100);
		int[] date = new ModbusDateAndTime(new Date(mStartMs - 86400000L * 200)).toBigEndianUint16Array();
		System.arraycopy(date, 0, mInRegs, addr("Manufacturing date"), date.length);
		System.arraycopy(new ModbusDateAndTime(new Date(mStartMs)).toBigEndianUint16Array(), 0, mHoldRegs, addr("Service date"), 4);
		tick(0);
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/** Starts accepting connections and simulating, on daemon threads. */
	public Nef210 start() {
		Thread accept = new Thread(() -> {
			while (!mServer.isClosed()) {
				try {
					Socket s = mServer.accept();
					Thread t = new Thread(() -> serve(s), "NEF210 connection");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "NEF210 accept");
		accept.setDaemon(true);
		accept.start();
		Thread sim = new Thread(() -> {
			while (!mServer.isClosed()) {
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				tick(100);
			}
		}, "NEF210 simulation");
		sim.setDaemon(true);
		sim.start();
		return this;
	}

	public void close() throws IOException {
		mServer.close();
	}

	/* ---------------------------------------------------------------- TCP framing */

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				int tid = in.readUnsignedShort();
				int pid = in.readUnsignedShort();
				int len = in.readUnsignedShort();
				if (pid != 0 || len < 2 || len > 254) {
					synchronized (this) { mDiag[0x0B]++; mDiag[0x0C]++; }
					in.skip(in.available());
					continue;
				}
				int unit = in.readUnsignedByte();
				byte[] pdu = new byte[len - 1];
				in.readFully(pdu);
				byte[] reply = handle(pdu);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.write(tid >> 8); bos.write(tid);
				bos.write(0); bos.write(0);
				bos.write((reply.length + 1) >> 8); bos.write(reply.length + 1);
				bos.write(unit);
				bos.write(reply);
				out.write(bos.toByteArray());
				out.flush();
			}
		} catch (IOException e) {
			// connection closed by the master
		}
	}

	/* ---------------------------------------------------------------- PDU handling */

	private static class Ex extends Exception {
		private static final long serialVersionUID = 1L;
		final int mCode;
		Ex(int code) { mCode = code; }
	}

	/** Answers a Modbus PDU (function code first) with the reply PDU. */
	public synchronized byte[] handle(byte[] pdu) {
		mDiag[0x0B]++;
		mDiag[0x0E]++;
		int fn = pdu[0] & 0xFF;
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(fn);
		try {
			switch (fn) {
			case 0x01: case 0x02: readBits(pdu, fn == 0x01 ? mCoils : mDiscIn, fn == 0x01 ? mDefCoils : mDefDiscIn, r); break;
			case 0x03: case 0x04: readRegs(pdu, fn == 0x03 ? mHoldRegs : mInRegs, fn == 0x03 ? mDefHoldRegs : mDefInRegs, r); break;
			case 0x0F: writeCoils(pdu, r); break;
			case 0x10: writeRegs(pdu, r); break;
			case 0x08: diagnostic(pdu, r); break;
			case 0x2B: mei(pdu, r); break;
			case 0x7D:
				if (pdu[1] != 0x0A) throw new Ex(0x01);
				return mFiles.handle(pdu);
			default: throw new Ex(0x01);
			}
			return r.toByteArray();
		} catch (Ex e) {
			mDiag[0x0D]++;
			return new byte[] { (byte) (fn | 0x80), (byte) e.mCode };
		} catch (ArrayIndexOutOfBoundsException e) {
			mDiag[0x0D]++;
			return new byte[] { (byte) (fn | 0x80), 0x03 };
		}
	}

	private static int u16(byte[] b, int off) {
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	private static void check(BitSet def, int start, int count, int max) throws Ex {
		if (count < 1 || count > max) throw new Ex(0x03);
		if (start + count > 65536 || def.get(start, start + count).cardinality() != count) throw new Ex(0x02);
	}

	private void readBits(byte[] pdu, boolean[] bits, BitSet def, ByteArrayOutputStream r) throws Ex {
		int start = u16(pdu, 1), count = u16(pdu, 3);
		check(def, start, count, 2000);
		byte[] data = new byte[(count + 7) / 8];
		for (int i = 0; i < count; i++) {
			if (bits[start + i]) data[i / 8] |= 1 << (i % 8);
		}
		r.write(data.length);
		r.writeBytes(data);
	}

	private void readRegs(byte[] pdu, int[] regs, BitSet def, ByteArrayOutputStream r) throws Ex {
		int start = u16(pdu, 1), count = u16(pdu, 3);
		check(def, start, count, 125);
		System.arraycopy(clock().toBigEndianUint16Array(), 0, mHoldRegs, REG_RTC, 4);
		r.write(count * 2);
		for (int i = 0; i < count; i++) {
			r.write(regs[start + i] >> 8);
			r.write(regs[start + i]);
		}
	}

	private void writeCoils(byte[] pdu, ByteArrayOutputStream r) throws Ex {
		int start = u16(pdu, 1), count = u16(pdu, 3);
		check(mDefCoils, start, count, 1968);
		if ((pdu[5] & 0xFF) != (count + 7) / 8) throw new Ex(0x03);
		for (int i = 0; i < count; i++) {
			boolean value = (pdu[6 + i / 8] & (1 << (i % 8))) != 0;
			int a = start + i;
			if (a == addr("Rearm Channel A") || a == addr("Rearm Channel B")) {
				if (value) rearm(a == addr("Rearm Channel A") ? 0 : 1);
			} else {
				mCoils[a] = value;
			}
		}
		r.writeBytes(Arrays.copyOfRange(pdu, 1, 5));
	}

	private void writeRegs(byte[] pdu, ByteArrayOutputStream r) throws Ex {
		int start = u16(pdu, 1), count = u16(pdu, 3);
		check(mDefHoldRegs, start, count, 123);
		if ((pdu[5] & 0xFF) != count * 2) throw new Ex(0x03);
		int[] values = new int[count];
		for (int i = 0; i < count; i++) values[i] = u16(pdu, 6 + 2 * i);
		if (start < REG_SERIAL + 16 && start + count > REG_SERIAL && mHoldRegs[REG_SERIAL_KEY] != 0x5BE1) throw new Ex(0x02);
		/* Values out of a field's range are refused, checked on a copy of the registers */
		int[] copy = mHoldRegs.clone();
		System.arraycopy(values, 0, copy, start, count);
		for (ModbusField f : mTable.getFields()) {
			if (f.getFieldType() != ModbusField.FIELD_TYPE.FIELD || f.getModbusType() != ModbusField.MODBUS_TYPE.HOLD_REG) continue;
			if (f.getAddress() < start || f.getAddress() >= start + count) continue;
			ModbusField.USER_TYPE t = f.getUserType();
			int[] regs = Arrays.copyOfRange(copy, f.getAddress(), f.getAddress() + t.getRegisterCount());
			if (t == ModbusField.USER_TYPE.S16 || t == ModbusField.USER_TYPE.S32) regs[0] = (short) regs[0];
			f.setUserValueFromRegister(regs, new Offset());
			if (t == ModbusField.USER_TYPE.STRING_MAP && f.getUserValueAsString().isEmpty()) throw new Ex(0x03);
			if ((t == ModbusField.USER_TYPE.U16 || t == ModbusField.USER_TYPE.S16 || t == ModbusField.USER_TYPE.U32 || t == ModbusField.USER_TYPE.S32)
					&& f.getMinUserValue() < f.getMaxUserValue()
					&& (f.getUserValueAsDouble() < f.getMinUserValue() - 1e-9 || f.getUserValueAsDouble() > f.getMaxUserValue() + 1e-9)) throw new Ex(0x03);
		}
		System.arraycopy(values, 0, mHoldRegs, start, count);
		if (start <= REG_RTC && start + count >= REG_RTC + 4) {
			setClock(new ModbusDateAndTime(Arrays.copyOfRange(mHoldRegs, REG_RTC, REG_RTC + 4)));
		}
		if (mHoldRegs[REG_ERASE_LOGS] == 17340) {
			mLogs.clear();
			writeLogs();
		}
		if (mHoldRegs[REG_ERASE_COUNTERS] == 0xD19C) {
			mEnergyWh = 0;
			mCounterStartS = (System.currentTimeMillis() - mStartMs) / 1000.0;
		}
		mHoldRegs[REG_ERASE_LOGS] = 0;
		mHoldRegs[REG_ERASE_COUNTERS] = 0;
		r.writeBytes(Arrays.copyOfRange(pdu, 1, 5));
	}

	private void diagnostic(byte[] pdu, ByteArrayOutputStream r) throws Ex {
		int sub = u16(pdu, 1);
		int data;
		if (sub == 0x00) {
			data = u16(pdu, 3);
		} else if (sub == 0x0A) {
			Arrays.fill(mDiag, 0);
			data = 0;
		} else if (sub >= 0x0B && sub <= 0x12) {
			data = mDiag[sub] & 0xFFFF;
		} else {
			throw new Ex(0x01);
		}
		r.write(sub >> 8); r.write(sub);
		r.write(data >> 8); r.write(data);
	}

	private void mei(byte[] pdu, ByteArrayOutputStream r) throws Ex {
		int type = pdu[1] & 0xFF;
		r.write(type);
		if (type == 0x0E) {
			if ((pdu[2] & 0xFF) != 0x04) throw new Ex(0x03);
			int id = pdu[3] & 0xFF;
			String value = identification(id);
			if (value == null) throw new Ex(0x02);
			byte[] b = value.getBytes();
			r.writeBytes(new byte[] { 0x04, (byte) 0x84, 0, 0, 1, (byte) id, (byte) b.length });
			r.writeBytes(b);
		} else if (type == 0x0F || type == 0x10) {
			if (type == 0x10) setClock(new ModbusDateAndTime(Arrays.copyOfRange(pdu, 3, 11)));
			r.write(0);
			r.writeBytes(clock().toByteArray());
		} else if (type == 0x4D) {
			if ((pdu[2] & 0xFF) != 1) throw new Ex(0x03);
			bootloader(pdu, r);
		} else {
			throw new Ex(0x01);
		}
	}

	private String identification(int id) {
		ModbusIdentification i = mAppId;
		switch (id) {
		case 0: return i.getVendorName();
		case 1: return i.getProductCode();
		case 2: return i.getMajorMinorRevision();
		case 3: return i.getVendorUrl();
		case 4: return i.getProductName();
		case 5: return i.getModelName();
		case 6: return i.getUserApplicationName();
		case 128: return i.getFirmwareSubrevision();
		case 129: return getSerial();
		case 130: return i.getDate();
		case 131: return i.getTime();
		default: return null;
		}
	}

	private void bootloader(byte[] pdu, ByteArrayOutputStream r) throws Ex {
		int cmd = pdu[3] & 0xFF;
		r.write(1);
		r.write(cmd);
		if (cmd != 0 && cmd != 1 && !mIsBootloader) throw new Ex(0x01);
		switch (cmd) {
		case 0: /* reset: into the bootloader */
			if (u16(pdu, 4) != 0x1A5D) throw new Ex(0x03);
			mIsBootloader = true;
			r.writeBytes(Arrays.copyOfRange(pdu, 4, 6));
			break;
		case 1: /* read info */
			int id = IxnorelTypes.Device.NEF210.getBootloaderId();
			r.write(id >> 8); r.write(id);
			for (String s : new String[] { mBootId.getMajorMinorRevision(), mBootId.getDate(), mBootId.getTime() }) {
				r.writeBytes(s.getBytes());
				r.write(0);
			}
			break;
		case 2: /* erase */
			if (u16(pdu, 4) != 0x6F9E) throw new Ex(0x03);
			Arrays.fill(mFlash, (byte) 0xFF);
			r.writeBytes(Arrays.copyOfRange(pdu, 4, 6));
			break;
		case 3: /* write */
			long a = ((long) u16(pdu, 4) << 16 | u16(pdu, 6)) - mMainFw.getFwStartAddress();
			int len = (u16(pdu, 8) << 16) | u16(pdu, 10);
			if (a < 0 || a + len > mFlash.length - 2 || pdu.length != 12 + len) throw new Ex(0x02);
			System.arraycopy(pdu, 12, mFlash, (int) a, len);
			r.writeBytes(Arrays.copyOfRange(pdu, 4, 12));
			break;
		case 4: /* validate: the key is the CRC of what was written */
			Crc16 crc = new Crc16();
			crc.update(mFlash, 0, mFlash.length - 2);
			if (crc.getValue() != u16(pdu, 4)) throw new Ex(0x03);
			Converter.setU16(crc.getValue(), mFlash, mFlash.length - 2);
			r.writeBytes(Arrays.copyOfRange(pdu, 4, 6));
			System.out.println("NEF210: firmware validated, key " + String.format("0x%04X", crc.getValue()));
			break;
		case 5: /* start user code: only a validated image starts */
			Crc16 check = new Crc16();
			check.update(mFlash, 0, mFlash.length - 2);
			if (check.getValue() != Converter.getU16(mFlash, mFlash.length - 2)) throw new Ex(0x04);
			mAppId = new ModbusIdentification(mFlash, (int) mMainFw.getFwInfoOffset(), mMainFw.getFwStartAddress());
			mIsBootloader = false;
			System.out.println("NEF210: started " + mAppId.getUserApplicationName() + " " + mAppId.getVersionAndBuildTimeString());
			break;
		default:
			throw new Ex(0x01);
		}
	}

	/* ---------------------------------------------------------------- registers by table name */

	private BitSet bank(ModbusField.MODBUS_TYPE type) {
		switch (type) {
		case COIL: return mDefCoils;
		case DISC_IN: return mDefDiscIn;
		case IN_REG: return mDefInRegs;
		case HOLD_REG: return mDefHoldRegs;
		default: return null;
		}
	}

	private int addr(String name) {
		return mTable.getFieldFromName(name).getAddress();
	}

	/** Stores a value given in the field's user unit into the field's registers. */
	private void put(String name, double value) {
		ModbusField f = mTable.getFieldFromName(name);
		f.setUserValue(value);
		switch (f.getModbusType()) {
		case COIL: case DISC_IN:
			boolean[] bits = f.getBoolRegistersFromUserValue();
			System.arraycopy(bits, 0, f.getModbusType() == ModbusField.MODBUS_TYPE.COIL ? mCoils : mDiscIn, f.getAddress(), bits.length);
			break;
		default:
			int[] regs = f.getIntRegistersFromUserValue();
			for (int i = 0; i < regs.length; i++) {
				(f.getModbusType() == ModbusField.MODBUS_TYPE.IN_REG ? mInRegs : mHoldRegs)[f.getAddress() + i] = regs[i] & 0xFFFF;
			}
		}
	}

	/** Reads a holding/input register field in its user unit. */
	private double get(String name) {
		ModbusField f = mTable.getFieldFromName(name);
		int[] regs = Arrays.copyOfRange(f.getModbusType() == ModbusField.MODBUS_TYPE.IN_REG ? mInRegs : mHoldRegs, f.getAddress(), f.getAddress() + f.getUserType().getRegisterCount());
		regs[0] = (short) regs[0];
		f.setUserValueFromRegister(regs, new Offset());
		return f.getUserValueAsDouble();
	}

	private void setSerial(String serial) {
		for (int i = 0; i < 16; i++) {
			int lo = 2 * i < serial.length() ? serial.charAt(2 * i) : 0;
			int hi = 2 * i + 1 < serial.length() ? serial.charAt(2 * i + 1) : 0;
			mHoldRegs[REG_SERIAL + i] = (hi << 8) | lo;
		}
	}

	private String getSerial() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			int c = (mHoldRegs[REG_SERIAL + i / 2] >> (8 * (i % 2))) & 0xFF;
			if (c == 0) break;
			sb.append((char) c);
		}
		return sb.toString();
	}

	/* ---------------------------------------------------------------- clock, simulation, logs and events */

	private ModbusDateAndTime clock() {
		return new ModbusDateAndTime(new Date(System.currentTimeMillis() + mClockOffsetMs));
	}

	private void setClock(ModbusDateAndTime time) {
		mClockOffsetMs = time.getDate().getTime() - System.currentTimeMillis();
	}

	private static final String[] CH = { "A", "B" };

	/** Rating in amperes, read from the string the table maps the rating register to ("2A"...). */
	private double rating(int ch) {
		ModbusField f = mTable.getFieldFromName("Current rating CH " + CH[ch]);
		f.setUserValue(mHoldRegs[f.getAddress()]);
		String s = f.getUserValueAsString();
		return Double.parseDouble(s.substring(s.indexOf(':') + 1).replace("A", ""));
	}

	synchronized void tick(int dtMs) {
		double t = (System.currentTimeMillis() - mStartMs) / 1000.0;
		double uin = 24.0 + 0.1 * Math.sin(t / 3);
		put("Input voltage", uin);
		double total = 0;
		for (int ch = 0; ch < 2; ch++) {
			String c = CH[ch];
			boolean enable = mHoldRegs[addr("Output state CH " + c + " enable")] != 0;
			boolean active = enable && !mTrip[ch];
			/* The load of channel B peaks above 2A: at the 2A rating it overloads and trips */
			double load = ch == 0 ? 1.2 + 0.4 * Math.sin(2 * Math.PI * t / 20) : 1.4 - 0.8 * Math.cos(2 * Math.PI * t / 30);
			double current = active ? load : 0;
			double rating = rating(ch);
			if (active && current > rating) {
				mOverMs[ch] += dtMs;
				double limitMs = mHoldRegs[addr("Time-current characteristic CH " + c)] == 0 ? 200 : 2000;
				if (mOverMs[ch] >= limitMs) {
					mTrip[ch] = true;
					log("Fuse CH " + c + " trip", 1, (float) current);
					active = false;
					current = 0;
				}
			} else {
				mOverMs[ch] = 0;
			}
			if (active != mActive[ch] || dtMs == 0) {
				mActive[ch] = active;
				log("Activated CH " + c, active ? 1 : 0, (float) current);
			}
			put("Output current CH " + c, current);
			put("Output voltage CH " + c, active ? uin - 0.05 * current : 0);
			put("Activated CH " + c, active ? 1 : 0);
			put("Fuse CH " + c + " trip", mTrip[ch] ? 1 : 0);
			put("Overload CH " + c, mTrip[ch] ? 1 : 0);
			put("Current CH " + c + " > 90%", active && current > 0.9 * rating ? 1 : 0);
			total += current;
		}
		mEnergyWh += uin * total * dtMs / 3600000.0;
		put("Internal temperature", 25 + 2 * total + get("Temperature offset"));
		put("Operating time", Math.floor(t - mCounterStartS));
		put("Energy", mEnergyWh);
	}

	private void rearm(int ch) {
		if (mTrip[ch]) {
			mTrip[ch] = false;
			mOverMs[ch] = 0;
			log("Fuse CH " + CH[ch] + " trip", 0, 0);
		}
	}

	/** Adds a record to the ring: idx, identifier (the field's address), date and time, value1, value2. */
	private void log(String name, float value1, float value2) {
		byte[] b = new byte[LOG_REGS * 2];
		mLogIdx = (mLogIdx + 1) & 0xFFFF;
		int id = addr(name);
		b[0] = (byte) (mLogIdx >> 8); b[1] = (byte) mLogIdx;
		b[2] = (byte) (id >> 8); b[3] = (byte) id;
		clock().setArrayFromFields(b, 4);
		Converter.setFloat(value1, b, 12);
		Converter.setFloat(value2, b, 16);
		int[] rec = new int[LOG_REGS];
		for (int i = 0; i < LOG_REGS; i++) rec[i] = ((b[2 * i] & 0xFF) << 8) | (b[2 * i + 1] & 0xFF);
		mLogs.add(0, rec);
		if (mLogs.size() > LOG_MAX) mLogs.remove(LOG_MAX);
		writeLogs();
		event(mTable.getFieldFromName(name), (int) value1, Math.round(value2 * 1000));
	}

	/** Adds a row to the event table: number, date, data type, identifier, values 1-4 (value 4 the state), description. */
	private void event(ModbusField field, int state, int milli) {
		mEventNumber = mEventNumber % 0xFFFF + 1;
		mEventCount = Math.min(mEventCount + 1, EVENTS_MAX);
		int type = field.getModbusType() == ModbusField.MODBUS_TYPE.DISC_IN ? 0x06 : field.getModbusType() == ModbusField.MODBUS_TYPE.COIL ? 0x04
				: field.getModbusType() == ModbusField.MODBUS_TYPE.IN_REG ? 0x12 : 0x10;
		int row = EVENTS_START + 2 + ((mEventNumber - 1) % EVENTS_MAX) * EVENT_REGS;
		mInRegs[row] = mEventNumber;
		System.arraycopy(clock().toBigEndianUint16Array(), 0, mInRegs, row + 1, 4);
		int[] rest = { type, field.getAddress(), milli & 0xFFFF, 0, 0, state, 1 };
		System.arraycopy(rest, 0, mInRegs, row + 5, rest.length);
		mInRegs[EVENTS_START] = mEventCount;
		mInRegs[EVENTS_START + 1] = mEventNumber;
	}

	/** Newest record first, one empty record ending the ring. */
	private void writeLogs() {
		Arrays.fill(mInRegs, LOG_START, LOG_START + (LOG_MAX + 1) * LOG_REGS, 0);
		for (int i = 0; i < mLogs.size(); i++) System.arraycopy(mLogs.get(i), 0, mInRegs, LOG_START + i * LOG_REGS, LOG_REGS);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		Nef210 nef = new Nef210(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
		System.out.println("NEF210 stand-in (Modbus TCP) listening on 127.0.0.1:" + nef.getPort());
		Thread.currentThread().join();
	}
}
