package com.pelderen.examples.nef210bench.ctrl;

import com.ixnorel.lib.common.DlgSerial;
import com.ixnorel.lib.common.IxnorelTypes.Device;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp;
import com.ixnorel.lib.common.serial.model.ASerialPort;
import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.StopBits;
import com.ixnorel.lib.common.stm32.Stm32SerialBootloader;
import com.ixnorel.lib.common.stm32.Stm32SerialPortBootloader;
import com.ixnorel.lib.common.stm32.stlink.StLinkCli;
import com.ixnorel.lib.common.test.Test;
import com.ixnorel.lib.common.test.TestCommonAction;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.Firmware;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import jd2xx.JD2XX;

public class Ctrl {

	public static final String SW_VERSION = "1.0";
	private static final String FW_PATH = "com/ixnorel/lib/resources/firmwares/";
	private static final long FLASH_START = 0x08000000L;

	private final Device mDevice = Device.NEF210;
	private final ModbusCtrl mModbus = new ModbusCtrl(new SerialPortJssc());
	private String mLastLine = "";

	/** One step of the bench: returns the message of its success, throws with the message of its failure. */
	public interface Step {
		String run() throws Exception;
	}

	/** Hears either bootloader: mResult completes when the programming has finished. */
	private static class BootloaderListener implements Stm32SerialPortBootloader.Listener, Stm32SerialBootloader.IStm32SerialBootloader {
		
		final CompletableFuture<Boolean> mResult = new CompletableFuture<Boolean>();

		@Override
		public void onBootloaderStarted(long size) {
		}

		@Override
		public void onBootloaderUpdate(long total, long current) {
		}

		@Override
		public void onBootloaderFinished(boolean success, double elapsed) {
			
			mResult.complete(success);
		}

		@Override
		public void onReadOutUnprotectFinished(boolean success, double elapsed) {
		}

		@Override
		public void onReadOutProtectFinished(boolean success, double elapsed) {
		}
	}

	/**
	 * The whole flash of the device as ST-Link leaves it: bootloader, application and validation key.
	 */
	public byte[] getImage() {
		
		Firmware main = mDevice.getMainFw().getFw();
		byte[] image = new byte[(int) (main.getFwValidationKeyAddr() + 2 - FLASH_START)];
		Arrays.fill(image, (byte) 0xFF);
		byte[] boot = mDevice.getBootFw().getBufferFw();
		System.arraycopy(boot, 0, image, 0, boot.length);
		System.arraycopy(main.getFwArray(), 0, image, (int) (main.getFwStartAddress() - FLASH_START), main.getFwArray().length);
		image[image.length - 2] = (byte) main.getFwValidationKey();
		image[image.length - 1] = (byte) (main.getFwValidationKey() >> 8);
		return image;
	}

	public String programmStLink() throws Exception {
		
		final CompletableFuture<Integer> result = new CompletableFuture<Integer>();
		Firmware main = mDevice.getMainFw().getFw();
		StLinkCli.programm(FW_PATH + mDevice.getBootFw().getFileFw().getName(), FW_PATH + mDevice.getMainFw().getFileFw().getName(),
				main.getFwValidationKeyAddr(), main.getFwValidationKey(), new StLinkCli.Listener() {
			
			@Override
			public void onStdout(String stdoutLine) {
				
				System.out.println(stdoutLine);
				mLastLine = stdoutLine;
			}

			@Override
			public void onStderr(String stderrLine) {
				
				System.err.println(stderrLine);
			}

			@Override
			public void onProcessStarted(String cmd) {
				
				System.out.println(cmd);
			}

			@Override
			public void onProcessFinished(int returnCode) {
				
				result.complete(returnCode);
			}
		});
		int returnCode = result.get(60, TimeUnit.SECONDS);
		if(returnCode != 0) {
			
			throw new Exception("ST-LINK_CLI.exe returned " + returnCode + ": " + mLastLine);
		}
		return String.format("Bootloader, application and key 0x%04X written over SWD", main.getFwValidationKey());
	}

	public String programmSerialBootloader(String portName) throws Exception {
		
		ASerialPort port = portName.toLowerCase().startsWith("tcp://") ? new SerialPortOverTcp() : new SerialPortJssc();
		port.open(portName);
		try {
			port.setParams(Baudrate.BAUDRATE_115200, DataBits.DATABITS_8, StopBits.STOPBITS_1, Parity.PARITY_EVEN);
			Stm32SerialPortBootloader bootloader = new Stm32SerialPortBootloader();
			BootloaderListener listener = new BootloaderListener();
			bootloader.addListener(listener);
			byte[] image = getImage();
			bootloader.programmDevice(port, image, false);
			if(!listener.mResult.get(120, TimeUnit.SECONDS)) {
				
				throw new Exception("The bootloader on " + portName + " did not take the firmware");
			}
			return image.length + " bytes written through the bootloader on " + portName;
		}
		finally {
			
			port.close();
		}
	}

	public String programmFtdiBootloader() throws Exception {
		
		JD2XX cable = new JD2XX();
		String description = (String) cable.listDevicesByDescription()[0];
		cable.open(0);
		try {
			Stm32SerialBootloader bootloader = new Stm32SerialBootloader();
			BootloaderListener listener = new BootloaderListener();
			bootloader.addListener(listener);
			byte[] image = getImage();
			bootloader.programmDevice(cable, image, true);
			if(!listener.mResult.get(120, TimeUnit.SECONDS)) {
				
				throw new Exception("The bootloader behind " + description + " did not take the firmware");
			}
			return image.length + " bytes written through " + description;
		}
		finally {
			
			cable.close();
		}
	}

	public String writeSerial(final DlgSerial dlgSerial, String portName) throws Exception {
		
		final String[] serial = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			
			@Override
			public void run() {
				
				serial[0] = dlgSerial.showDialog();
			}
		});
		if(serial[0].length() <= 1) {
			
			throw new Exception("No serial number entered");
		}
		openModbus(portName);
		if(TestCommonAction.writeSerial(mModbus, serial[0])) {
			
			throw new Exception("Could not write the serial number " + serial[0]);
		}
		String readBack = mModbus.getDeviceSerial();
		if(!serial[0].equals(readBack)) {
			
			throw new Exception("Wrote " + serial[0] + ", read back " + readBack);
		}
		return "Serial " + readBack + " written and read back";
	}

	public boolean saveReport(Window owner, List<Test> tests, DlgSerial dlgSerial, String portName, String reportPath) throws Exception {
		
		openModbus(portName);
		return TestCommonAction.saveReport(owner, tests, dlgSerial, mModbus, SW_VERSION, mDevice.getBootFw().getIdentification(),
				mDevice.getMainFw().getIdentification(), reportPath, mDevice.getNames()[0]);
	}

	private void openModbus(String portName) throws Exception {
		
		if(mModbus.isPortOpen() && portName.equals(mModbus.getPortName())) {
			
			return;
		}
		mModbus.close();
		mModbus.setConfiguration(1, portName, Baudrate.BAUDRATE_115200, DataBits.DATABITS_8, StopBits.STOPBITS_1, Parity.PARITY_NONE);
		mModbus.open(mDevice);
		if(!mModbus.isPortOpen()) {
			
			throw new Exception("No " + mDevice.getNames()[0] + " answers on " + portName);
		}
	}
}
