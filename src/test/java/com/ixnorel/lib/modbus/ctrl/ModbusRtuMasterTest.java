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
import com.pelderen.lib.Crc16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.List;

import org.junit.jupiter.api.Test;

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
}
