package com.ixnorel.lib.modbus.ctrl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixnorel.lib.common.serial.model.ASerialPort;
import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.serial.model.StopBits;
import com.ixnorel.lib.modbus.model.ModbusDateAndTime;
import com.pelderen.lib.Crc16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.nef210.Nef210;

class ModbusRtuMasterTest {

	/** A port that keeps what the master writes and answers with the bytes the test queued. */
	static class ScriptedPort extends ASerialPort {
		final ByteArrayOutputStream mWritten = new ByteArrayOutputStream();
		final ArrayDeque<Byte> mReply = new ArrayDeque<>();

		void reply(int... bytes) {
			for (int b : bytes) mReply.add((byte) b);
		}

		void replyWithCrc(int... bytes) {
			byte[] b = new byte[bytes.length];
			for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
			int crc = new Crc16().update(b, 0, b.length);
			reply(bytes);
			reply(crc & 0xFF, crc >> 8);
		}

		@Override public boolean isOpen() { return true; }
		@Override public void open(String portName) {}
		@Override public void setParams(Baudrate b, DataBits d, StopBits s, Parity p) {}
		@Override public void purgeRxBuffer() {}
		@Override public void close() {}
		@Override public byte readByte(int timeOut) throws SerialPortException {
			if (mReply.isEmpty()) throw new SerialPortException("scripted", "readByte", "Read timeout");
			return mReply.poll();
		}
		@Override public byte[] readBytes(int count, int timeOut) throws SerialPortException {
			byte[] b = new byte[count];
			for (int i = 0; i < count; i++) b[i] = readByte(timeOut);
			return b;
		}
		@Override public void writeBytes(byte[] buffer) { mWritten.writeBytes(buffer); }
		@Override public String getPortName() { return "scripted"; }
		@Override public List<String> getPortNames() { return List.of(); }
		@Override public void resetPort(String portName) {}
		@Override public InputStream getInputStream() { return null; }
		@Override public OutputStream getOutputStream() { return null; }
	}

	@Test
	void rtuFrameCarriesCrcAndRepliesAreChecked() throws Exception {
		ModbusRtuMaster master = new ModbusRtuMaster();
		ScriptedPort port = new ScriptedPort();
		port.replyWithCrc(0x01, 0x03, 0x04, 0x12, 0x34, 0xFF, 0xFE);
		int[] regs = master.readHoldingRegisters(port, 1, 0, 2);
		assertArrayEquals(new int[] { 0x1234, -2 }, regs);
		/* The textbook frame "read 10 holding registers from 0" ends with CRC C5 CD */
		port.mWritten.reset();
		port.replyWithCrc(0x01, 0x03, 0x14, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10);
		assertEquals(10, master.readHoldingRegisters(port, 1, 0, 10)[9]);
		assertArrayEquals(new byte[] { 0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, (byte) 0xC5, (byte) 0xCD }, port.mWritten.toByteArray());

		port.reply(0x01, 0x03, 0x02, 0x00, 0x01, 0x00, 0x00);
		assertEquals("Reply checksum error", assertThrows(IOException.class, () -> master.readHoldingRegisters(port, 1, 0, 1)).getMessage());
		port.replyWithCrc(0x01, 0x83, 0x02);
		assertEquals("Error reply ILLEGAL_DATA_ADDRESS", assertThrows(IOException.class, () -> master.readHoldingRegisters(port, 1, 0, 1)).getMessage());
	}

	@Test
	void tcpFrameHasMbapHeaderAndNoCrc() throws Exception {
		ModbusRtuMaster master = new ModbusRtuMaster();
		master.setIsTcp(true);
		ScriptedPort port = new ScriptedPort();
		port.reply(0x00, 0x00, 0x00, 0x00, 0x00, 0x07, 0x11, 0x04, 0x04, 0x00, 0x2A, 0x80, 0x00);
		assertArrayEquals(new int[] { 42, -32768 }, master.readInputRegisters(port, 0x11, 0x0200, 2));
		port.reply(0x00, 0x01, 0x00, 0x00, 0x00, 0x06, 0x11, 0x10, 0x01, 0x06, 0x00, 0x01);
		master.writeHoldingRegisters(port, 0x11, 0x0106, 1, new int[] { 2 });
		assertArrayEquals(new byte[] {
				0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x11, 0x04, 0x02, 0x00, 0x00, 0x02,
				0x00, 0x01, 0x00, 0x00, 0x00, 0x09, 0x11, 0x10, 0x01, 0x06, 0x00, 0x01, 0x02, 0x00, 0x02 },
				port.mWritten.toByteArray());
	}

	@Test
	void timeTravelsAsReservedYearMonthDayHourMinuteAndMilliseconds() throws Exception {
		ModbusRtuMaster master = new ModbusRtuMaster();
		ScriptedPort port = new ScriptedPort();
		port.replyWithCrc(0x01, 0x2B, 0x0F, 0x00, 0x00, 26, 12, 10, 16, 5, 0x75, 0x31);
		ModbusDateAndTime time = master.getTime(port, 1);
		assertArrayEquals(new int[] { 2026, 12, 10, 16, 5, 30001 },
				new int[] { time.getYear(), time.getMonth(), time.getDay(), time.getHour(), time.getMinutes(), time.getMs() });

		port.mWritten.reset();
		port.replyWithCrc(0x01, 0x2B, 0x10, 0x00, 0x00, 26, 12, 10, 16, 5, 0x75, 0x31);
		master.setTime(port, 1);
		byte[] frame = port.mWritten.toByteArray();
		Calendar now = Calendar.getInstance();
		assertEquals(14, frame.length);
		assertArrayEquals(new byte[] { 0x01, 0x2B, 0x10, 0x00, 0x00, (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1) },
				Arrays.copyOf(frame, 7));
	}

	/** The NEF210 stand-in's PDU handling behind RTU framing. */
	static class RtuPeer extends ScriptedPort {
		final Nef210 mNef;
		RtuPeer(Nef210 nef) { mNef = nef; }
		@Override
		public void writeBytes(byte[] frame) {
			assertEquals(0, new Crc16().update(frame, 0, frame.length));
			byte[] reply = mNef.handle(Arrays.copyOfRange(frame, 1, frame.length - 2));
			int[] bytes = new int[reply.length + 1];
			bytes[0] = frame[0];
			for (int i = 0; i < reply.length; i++) bytes[i + 1] = reply[i] & 0xFF;
			replyWithCrc(bytes);
		}
	}

	@Test
	void function125RoundTripOverRtu() throws Exception {
		Nef210 nef = new Nef210(0);
		try {
			ModbusRtuMaster master = new ModbusRtuMaster();
			RtuPeer port = new RtuPeer(nef);
			ModbusFunction125PktReply reply = master.sendPkt125(port, 1, new ModbusFunction125PktQuery(0, 1, ModbusFunction125Pkt.MethodId.OPEN_OR_CREATE, "notes.txt"), 500);
			byte handle = reply.getUserData()[0];
			master.sendPkt125(port, 1, new ModbusFunction125PktQuery(0, 2, ModbusFunction125Pkt.MethodId.WRITE, new byte[] { handle, 'h', 'i' }), 500);
			master.sendPkt125(port, 1, new ModbusFunction125PktQuery(0, 3, ModbusFunction125Pkt.MethodId.SEEK, new byte[] { handle, 0, 0, 0, 0 }), 500);
			reply = master.sendPkt125(port, 1, new ModbusFunction125PktQuery(0, 4, ModbusFunction125Pkt.MethodId.READ, new byte[] { handle, 0, 100 }), 500);
			assertEquals("hi", new String(reply.getUserData()));
			IOException e = assertThrows(IOException.class, () -> master.sendPkt125(port, 1,
					new ModbusFunction125PktQuery(0, 5, ModbusFunction125Pkt.MethodId.OPEN_READ_ONLY, "missing.txt"), 500));
			assertEquals("Reply  of method OPEN_READ_ONLY contains error code NOT_EXIST", e.getMessage());
		} finally {
			nef.close();
		}
	}
}
