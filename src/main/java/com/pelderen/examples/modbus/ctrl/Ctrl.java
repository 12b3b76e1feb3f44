package com.pelderen.examples.modbus.ctrl;

import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.ctrl.ModbusEvents;
import com.ixnorel.lib.modbus.ctrl.ModbusFunction125Pkt.MethodId;
import com.ixnorel.lib.modbus.ctrl.ModbusFunction125PktQuery;
import com.ixnorel.lib.modbus.ctrl.ModbusFunction125PktReply;
import com.ixnorel.lib.modbus.model.ModbusDateAndTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A ModbusCtrl that also reaches the device's event table, its clock and its file service (function 125).
 */
public class Ctrl extends ModbusCtrl {

	/** The event table of the device: 32 rows from input register 0xD000 */
	public static final int EVENTS_MAX = 32;
	public static final int EVENTS_START = 0xD000;
	private static final int TIMEOUT_MS = 1000;

	public Ctrl() {
		super(new SerialPortJssc());
		mModbus.setEvents(new ModbusEvents(EVENTS_MAX, EVENTS_START));
	}

	public void addEventListener(ModbusEvents.IModbusEvents listener) {
		mModbus.addEventListener(listener);
	}

	public void refreshEvents() throws IOException, SerialPortException {
		mModbus.refreshEvents(mSerialPort, mSlaveId);
	}

	public void resetEvents() {
		mModbus.resetEvents();
	}

	public ModbusDateAndTime getTime() throws IOException, SerialPortException {
		return mModbus.getTime(mSerialPort, mSlaveId);
	}

	/** Sets the device clock to the time of this computer. */
	public ModbusDateAndTime setTime() throws IOException, SerialPortException {
		return mModbus.setTime(mSerialPort, mSlaveId);
	}

	/** Reads a whole file of the device: open, read until an empty chunk, close. */
	public String readFile(String name) throws IOException, SerialPortException {
		ModbusFunction125PktReply reply = send(new ModbusFunction125PktQuery(0, 0, MethodId.OPEN_READ_ONLY, name));
		byte handle = reply.getUserData()[0];
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try {
			while (true) {
				byte[] chunk = send(new ModbusFunction125PktQuery(0, 0, MethodId.READ, new byte[] { handle, 0, 100 })).getUserData();
				if (chunk.length == 0) {
					break;
				}
				content.write(chunk);
			}
		} finally {
			send(new ModbusFunction125PktQuery(0, 0, MethodId.CLOSE, new byte[] { handle }));
		}
		return content.toString("US-ASCII");
	}

	private ModbusFunction125PktReply send(ModbusFunction125PktQuery query) throws IOException, SerialPortException {
		return mModbus.sendPkt125(mSerialPort, mSlaveId, query, TIMEOUT_MS);
	}
}
