package com.ixnorel.lib.modbus.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp;
import com.ixnorel.lib.modbus.model.Firmware;
import com.ixnorel.lib.modbus.model.ModbusEventRow;
import com.ixnorel.lib.modbus.model.ModbusLogRecord;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.nef210.Nef210;

/** ModbusCtrl against the NEF210 stand-in, started on a free port. */
class ModbusCtrlTest {
	Nef210 mNef;
	ModbusCtrl mCtrl;

	@BeforeEach
	void open() throws IOException {
		mNef = new Nef210(0).start();
		mCtrl = new ModbusCtrl(new SerialPortOverTcp() {
			@Override
			public List<String> getPortNames() {
				return new ArrayList<String>();
			}
		});
		mCtrl.setConfiguration(1, "tcp://127.0.0.1:" + mNef.getPort() + " [NEF210]", null, null, null, null);
		mCtrl.open(IxnorelTypes.Device.NEF210);
		assertTrue(mCtrl.isPortOpen());
	}

	@AfterEach
	void close() throws IOException {
		mCtrl.close();
		mNef.close();
	}

	@Test
	void aRefusedConnectEndsClosedAndTheNextConnectWorks() throws Exception {
		ModbusCtrl ctrl = new ModbusCtrl(new SerialPortJssc());
		List<Boolean> opened = new ArrayList<>();
		ctrl.addListener(new ModbusCtrl.IModbusCtrl() {
			public void onPortOpen(boolean isOpen) { opened.add(isOpen); }
			public void onPortClose() {}
			public void onRxPkt() {}
			public void onTxPkt() {}
		});
		int port;
		try (ServerSocket nothing = new ServerSocket(0)) {
			port = nothing.getLocalPort();
		}
		ctrl.setConfiguration(1, "tcp://127.0.0.1:" + port + " [NOTHING]", null, null, null, null);
		ctrl.open(IxnorelTypes.Device.NEF210);
		assertEquals(List.of(false), opened);
		ctrl.setConfiguration(1, "tcp://127.0.0.1:" + mNef.getPort() + " [NEF210]", null, null, null, null);
		ctrl.open(IxnorelTypes.Device.NEF210);
		assertEquals(List.of(false, true), opened);
		ctrl.close();
	}

	@Test
	void updateWritesTheFirmwareAndTheDeviceValidatesIt() throws Exception {
		Firmware bundled = IxnorelTypes.Device.NEF210.getMainFw().getFw();
		byte[] image = bundled.getFwArray().clone();
		String text = new String(image, "ISO-8859-1");
		image[text.indexOf("1.0\0") + 2] = '7';
		Firmware fw = new Firmware(image, bundled.getFwStartAddress(), bundled.getFwInfoOffset(), bundled.getFwLenMax());

		mCtrl.bootloaderReset();
		assertEquals(IxnorelTypes.Device.NEF210, mCtrl.bootloaderReadInfo().getDevice());
		mCtrl.bootloaderEraseFlash();
		List<Boolean> finished = new ArrayList<>();
		mCtrl.bootloaderWriteFlash(fw.getFwArray(), 0, fw.getFwArray().length, fw.getFwStartAddress(), new ModbusCtrl.IBootloader() {
			public void onStart(int total) {}
			public void onUpdate(int done, int total, int ms) {}
			public void onFinished(boolean isSuccess, int ms) { finished.add(isSuccess); }
		});
		assertEquals(List.of(true), finished);
		assertThrows(IOException.class, () -> mCtrl.bootloaderValidate(bundled.getFwValidationKey()));
		mCtrl.bootloaderValidate(fw.getFwValidationKey());
		mCtrl.bootloaderStartUserCode();
		assertEquals("1.7", mCtrl.readIdentification(2));
	}

	@Test
	void logsAreReadFromTheRingNewestFirstThenOnlyTheNewOnes() throws Exception {
		List<List<ModbusLogRecord>> found = new ArrayList<>();
		mCtrl.addLogsListener(new ModbusLogs.IModbusLogs() {
			public void onLogsLost(int nbLostLogs) {}
			public void onNewLogsFound(List<ModbusLogRecord> logs) { found.add(logs); }
		});
		mCtrl.refreshLogs();
		List<ModbusLogRecord> first = found.get(0);
		assertEquals(1, first.get(first.size() - 1).getIdx());
		assertEquals(first.size(), first.get(0).getIdx());

		mCtrl.writeHoldingRegisters(0x0102, 1, new int[] { 0 });
		Thread.sleep(300);
		mCtrl.refreshLogs();
		assertEquals(2, found.size());
		ModbusLogRecord off = found.get(1).get(0);
		assertEquals(first.size() + 1, off.getIdx());
		assertEquals(0x0302, off.getIdentifier());
		assertEquals(0f, off.getValue1());
	}

	@Test
	void eventsAreReadFromTheTableThenOnlyTheNewOnes() throws Exception {
		List<ModbusEventRow> found = new ArrayList<>();
		mCtrl.mModbus.setEvents(new ModbusEvents(32, 0xD000));
		mCtrl.mModbus.addEventListener(new ModbusEvents.IModbusEvents() {
			public void onEventLost(int nbLostEvents) {}
			public void onNewEventsFound(List<ModbusEventRow> events) { found.addAll(events); }
		});
		mCtrl.mModbus.refreshEvents(mCtrl.mSerialPort, 1);
		int first = found.size();
		assertEquals(1, found.get(0).getEntryNumber());
		assertEquals(first, found.get(first - 1).getEntryNumber());

		mCtrl.writeHoldingRegisters(0x0102, 1, new int[] { 0 });
		Thread.sleep(300);
		mCtrl.mModbus.refreshEvents(mCtrl.mSerialPort, 1);
		ModbusEventRow off = found.get(found.size() - 1);
		assertEquals(first + 1, found.size());
		assertEquals(0x0302, off.getIdentifier());
		assertEquals(ModbusEventRow.DATA_TYPE.BOOL_DISCRETE_INTPUT, off.getDataType());
		assertEquals(0, off.getValue());
	}

	@Test
	void function125RoundTripOverTcp() throws Exception {
		ModbusFunction125PktReply reply = mCtrl.mModbus.sendPkt125(mCtrl.mSerialPort, 1,
				new ModbusFunction125PktQuery(0, 1, ModbusFunction125Pkt.MethodId.OPEN_READ_ONLY, "version.txt"), 500);
		byte handle = reply.getUserData()[0];
		reply = mCtrl.mModbus.sendPkt125(mCtrl.mSerialPort, 1, new ModbusFunction125PktQuery(0, 2, ModbusFunction125Pkt.MethodId.READ, new byte[] { handle, 0, 100 }), 500);
		assertEquals("NEF210 stand-in 1.0\n", new String(reply.getUserData()));
		IOException e = assertThrows(IOException.class, () -> mCtrl.mModbus.sendPkt125(mCtrl.mSerialPort, 1,
				new ModbusFunction125PktQuery(0, 3, ModbusFunction125Pkt.MethodId.CLOSE, new byte[] { (byte) (handle + 1) }), 500));
		assertEquals("Reply  of method CLOSE contains error code BAD_INPUT_ARG", e.getMessage());
	}
}
