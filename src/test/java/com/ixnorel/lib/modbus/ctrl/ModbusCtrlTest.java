package com.ixnorel.lib.modbus.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp;
import com.ixnorel.lib.modbus.model.Firmware;
import com.ixnorel.lib.modbus.model.ModbusLogRecord;

import java.io.IOException;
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
}
