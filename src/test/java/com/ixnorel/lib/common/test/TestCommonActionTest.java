package com.ixnorel.lib.common.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.StopBits;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import org.junit.jupiter.api.Test;

import stubs.nef210.Nef210;

class TestCommonActionTest {

	/* The serial goes, two characters a register (low byte first), into the holding registers from 32 */
	@Test
	void writeSerialReadsBack() throws Exception {
		Nef210 nef = new Nef210(0).start();
		ModbusCtrl ctrl = new ModbusCtrl(new SerialPortJssc());
		ctrl.setConfiguration(1, "tcp://127.0.0.1:" + nef.getPort(), Baudrate.BAUDRATE_115200, DataBits.DATABITS_8,
				StopBits.STOPBITS_1, Parity.PARITY_NONE);
		ctrl.open(IxnorelTypes.Device.NEF210);
		try {
			assertFalse(TestCommonAction.writeSerial(ctrl, "2650.210.01.00042.IXA0"));
			assertEquals("2650.210.01.00042.IXA0", ctrl.getDeviceSerial());
			assertArrayEquals(new int[] { '6' << 8 | '2', '0' << 8 | '5', 0, 0 },
					new int[] { ctrl.readHoldingRegisters(32, 1)[0], ctrl.readHoldingRegisters(33, 1)[0],
							ctrl.readHoldingRegisters(43, 1)[0], ctrl.readHoldingRegisters(50, 1)[0] });
		} finally {
			ctrl.close();
			nef.close();
		}
	}
}
