/*
 * Connects a Modbus RTU master to a serial port, or to a serial link tunnelled over TCP, and
 * addresses every request to the configured slave id. Port settings are stored by setConfiguration
 * or the open overloads. Opening then picks the transport from the port name, retries up to three
 * times, checks the device identification and reports the result to IModbusCtrl listeners. A
 * daemon timer polls the port list every second, when port checking is enabled, so the port is
 * closed when its name disappears and reopened when automatic reconnect is on. Field reads are
 * grouped into contiguous requests of one type, while writes and bootloader steps forward directly
 * to the master using the current port.
 */
package com.ixnorel.lib.modbus.ctrl;

import com.pelderen.lib.Offset;
import com.ixnorel.lib.common.IxnorelTypes.Device;
import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp;
import com.ixnorel.lib.common.serial.model.ASerialPort;
import com.ixnorel.lib.common.serial.model.ASerialPort.Listener;
import com.ixnorel.lib.common.serial.model.ASerialPort.PortListListener;
import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.serial.model.StopBits;
import com.ixnorel.lib.modbus.ctrl.ModbusLogs.IModbusLogs;
import com.ixnorel.lib.modbus.model.ModbusBootloaderInfo;
import com.ixnorel.lib.modbus.model.ModbusField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Registers itself with its own ModbusRtuMaster so that packet events from the master reach
 * onRxPkt and onTxPkt, which relay them to listeners.
 */
public class ModbusCtrl implements ModbusRtuMaster.IModbusRtuMaster {
	/** Global logger */
	private final static Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
	
	/**
	 * onPortOpen(true) fires after a successful internalOpen and onPortOpen(false) after all
	 * attempts fail. onPortClose fires only when internalClose actually closes an open port.
	 */
	public static interface IModbusCtrl {
		public void onPortOpen(boolean isOpen);
		public void onPortClose();
		public void onRxPkt();
		public void onTxPkt();
	}

	/**
	 * Progress callbacks for bootloaderWriteFlash: onStart receives the total byte count, onUpdate
	 * follows each chunk, and onFinished reports success or failure with elapsed milliseconds.
	 */
	public static interface IBootloader {
		public void onStart(int totalWriteSize);
		public void onUpdate(int done, int totalWriteSize, int elapsedTimeInMs);
		public void onFinished(boolean isSuccess, int elapsedTimeInMs);
	}

	/**
	 * open(Device), getDevice and bootloaderOpen use these defaults until setConfiguration or the
	 * parameterised open replaces them.
	 */
	String mPortName = "";
	Baudrate mBaudrate = Baudrate.BAUDRATE_38400;
	DataBits mDataBits = DataBits.DATABITS_8;
	StopBits mStopBits = StopBits.STOPBITS_1;
	Parity mParity = Parity.PARITY_EVEN;
	/**
	 * Read by the timer thread to decide whether to reopen a port whose name is listed again.
	 */
	private boolean mIsAutomaticReconnect = false;
	private boolean mIsCheckPort = false;
	
	protected ASerialPort mDefaultSerialPort;
	protected ASerialPort mSerialPort;
	protected ModbusRtuMaster mModbus;
	protected int mSlaveId = 0;
	/**
	 * Copy-on-write lets the timer thread and Modbus callbacks iterate listeners while other
	 * threads add or remove them.
	 */
	CopyOnWriteArrayList<IModbusCtrl> mListeners = new CopyOnWriteArrayList<IModbusCtrl>();
	Semaphore mSemaphoreBootloader = new Semaphore(1, true);

	
	public ModbusCtrl(ASerialPort serialPort) {
		mDefaultSerialPort = serialPort;
		mSerialPort = serialPort;
		mModbus = new ModbusRtuMaster();
		mModbus.setLogs(new ModbusLogs(57344));
		mModbus.addListener(this);

		// The timer thread is a daemon, so it does not keep the JVM alive. It runs every 1000 ms
		// after a first 1000 ms delay but does nothing until setCheckPort(true).
		Timer timer = new Timer("Check port still exist", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(mIsCheckPort) {
					checkSerialPortExisiting();
				}
			}
		}, 1000, 1000);
	}
	
	public void addListener(IModbusCtrl listener) {
		// Ignores a listener that is already present, so no listener is notified twice.
		if (mListeners.indexOf(listener) == -1) {
			mListeners.add(listener);
		}
	}

	public void removeListener(IModbusCtrl listener) {
		mListeners.remove(listener);
	}
	
	/**
	 * The listener attaches to the port object current at the time of the call. A later
	 * internalOpen that switches between TCP and serial ports changes mSerialPort but does not
	 * move listeners.
	 */
	public void addPortListener(Listener listener) {
		mSerialPort.addListener(listener);
	}
	
	public void addPortListListener(PortListListener listener) {
		mSerialPort.addPortListListener(listener);
	}
	
	public void removePortListener(Listener listener) {
		mSerialPort.removeListener(listener);
	}

	public void addLogsListener(IModbusLogs listener) {
		mModbus.addLogsListener(listener);
	}
	public void removeLogsListener(IModbusLogs listener) {
		mModbus.removeLogsListener(listener);
	}

	public void setCheckPort(boolean isCheckPort) {
		mIsCheckPort = isCheckPort;
	}
	public boolean isCheckPort() {return mIsCheckPort;}

	/**
	 * Always asks the constructor's port, so local port names are listed even while a TCP port is
	 * in use.
	 */
	public List<String> discover() {
		return mDefaultSerialPort.getPortNames();
	}

	/**
	 * Returns true when no device or no expected names are given. Otherwise it reads
	 * identification object 4 and accepts a case-insensitive match with any listed name, and
	 * Device.UNDEFINED accepts any name. A failed read counts as a mismatch.
	 */
	private boolean checkConnectedDevice(Device device) {
		if (device == null) return true;
		if (device.getNames() == null) return true;
		if (device.getNames().length <= 0) return true;

		try {
			boolean isNameOk = false;
			String name = readIdentification(4);
			for (final String deviceName : device.getNames()) {
				if (deviceName.compareToIgnoreCase(name) == 0) {
					isNameOk = true;
				}
				if (device == Device.UNDEFINED) {
					isNameOk = true;
				}
			}
			if (!isNameOk) {
				System.out.println("Found " + name + " while looking for " + device.getName());
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					}
				});
				return false;
			}
		} catch (IOException | SerialPortException e1) {
			e1.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Closes first so reopening the same port starts from a closed state. internalOpen reports the
	 * outcome through listeners instead of throwing.
	 */
	public synchronized void open(Device device) {
		LOGGER.info("Open");
		/** Ensure clean port close */
		internalClose();

		mSerialPort.getPortNames();

		/** Open selected port */
		internalOpen(device);
	}

	/**
	 * Stores the port settings and keeps the current slave id.
	 */
	public synchronized void open(final String portName, Baudrate baudrate, DataBits dataBits, StopBits stopBits, Parity parity, Device device) {
		LOGGER.info("Open with portName:" + portName + ", baudrate:" + baudrate + ", dataBits:" + dataBits + ", stopBits:" + stopBits + ", parity:" + parity);
		mPortName = portName;
		mBaudrate = baudrate;
		mDataBits = dataBits;
		mStopBits = stopBits;
		mParity = parity;
		open(device);
	}
	
	public synchronized void close() {
		LOGGER.info("Close");
		internalClose();
	}

	/**
	 * Only stores settings; they take effect on the next open.
	 */
	public synchronized void setConfiguration(final int slaveId, final String portName, Baudrate baudrate, DataBits dataBits, StopBits stopBits, Parity parity, boolean isAutomaticReconnect) {
		setConfiguration(slaveId, portName, baudrate, dataBits, stopBits, parity);
		mIsAutomaticReconnect = isAutomaticReconnect;		
	}
	public synchronized void setConfiguration(final int slaveId, final String portName, Baudrate baudrate, DataBits dataBits, StopBits stopBits, Parity parity) {
		LOGGER.info("Set slaveId:" + slaveId + ", portName:" + portName + ", baudrate:" + baudrate + ", dataBits:" + dataBits + ", stopBits:" + stopBits + ", parity:" + parity);
		mSlaveId = slaveId;
		mPortName = portName;
		mBaudrate = baudrate;
		mDataBits = dataBits;
		mStopBits = stopBits;
		mParity = parity;
	}
	
	public String getPortName() {return mPortName;}

	private void internalOpen(final Device device) {
		for(int i=0; i<3; i++) {
			try {
				if (mPortName.toLowerCase().startsWith("tcp://")) {
					final SerialPortOverTcp serialPort = new SerialPortOverTcp();
					mSerialPort = serialPort;
					serialPort.open(mPortName);
					mModbus.setIsTcp(true);
				} else {
					mSerialPort = mDefaultSerialPort;
					mModbus.setIsTcp(false);
					mSerialPort.open(mPortName);
					mSerialPort.setParams(mBaudrate, mDataBits, mStopBits, mParity);
				}
				// A wrong device closes the port and throws into the catch below, so it counts as
				// a failed attempt and is retried.
				if(checkConnectedDevice(device) == false) {
					mSerialPort.close();
					throw new SerialPortException(mPortName, "Check device", "Found wrong device type connected"); 
				}
				for (IModbusCtrl listener : mListeners) {
					listener.onPortOpen(true);
				}
				return;
			} catch (SerialPortException e) {
				e.printStackTrace();
				try {
					mSerialPort.close();
				} catch (SerialPortException e1) {
					e1.printStackTrace();
				}
				// A "Port busy" error goes straight to the next attempt; any other error resets
				// the port by name before retrying.
				if(e.getMessage().contains("Exception type - Port busy")) {
					if (i > 0) {
						if (mIsAutomaticReconnect == true) continue;
					}
				} else {
					mSerialPort.resetPort(mPortName);
				}
			}	
		}
		// Reached only after all three attempts have failed.
		for (IModbusCtrl listener : mListeners) {
			listener.onPortOpen(false);
		}
	}

	/**
	 * Close errors are printed and swallowed, and then no onPortClose is sent.
	 */
	private void internalClose() {
		if (mSerialPort.isOpen()) {
			try {
				mSerialPort.close();
				for (IModbusCtrl listener : mListeners) {
					listener.onPortClose();
				}
			} catch (SerialPortException e) {
				e.printStackTrace();
			}
		}		
	}

	public boolean isPortOpen() {
		if (mSerialPort != null) {
			return mSerialPort.isOpen();
		}
		return false;
	}

	public void setSlaveId(int slaveId) {
		mSlaveId = slaveId;
	}

	/**
	 * Runs on the timer thread. open(null) skips the device check because checkConnectedDevice
	 * accepts a null device. Catching every exception keeps the Timer alive, since an exception
	 * escaping a TimerTask cancels its Timer.
	 */
	private void checkSerialPortExisiting() {
		try {
			/** check if port still exists */
			List<String> ports = mSerialPort.getPortNames();

			boolean isPortFound = false;
			// A null port list leaves the port as it is.
			if (ports != null) {
				for (String port : ports) {
					if(port.compareToIgnoreCase(this.mPortName) == 0) {
						isPortFound = true;
						if ((mIsAutomaticReconnect == true && mSerialPort.isOpen() == false)) { /** port not open but exist: try reopen */
							LOGGER.info("Automatic reconnection");
							open(null);
						}
					}
				}
				/** Close port if USB tail has been unplugged */
				if(isPortFound == false && mSerialPort.isOpen() == true) {
					// Closes the port when its name is no longer listed, for example after a USB
					// adapter is unplugged.
					close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setAutomaticReconnect(boolean isAutomaticReconnect) {
		mIsAutomaticReconnect = isAutomaticReconnect;
	}
	
	public boolean isAutomaticReconnect() {
		return mIsAutomaticReconnect;
	}
	
	/**
	 * Returns the same object, now updated with the value read.
	 */
	public ModbusField readField(ModbusField field) throws IOException, SerialPortException {
		List<ModbusField> fields = new ArrayList<ModbusField>();
		fields.add(field);
		readFields(fields);
		return field;
	}
	
	public void readFields(List<ModbusField> fields) throws IOException, SerialPortException {
		readFields(fields, false);
	}
	
	/**
	 * Merges consecutive fields of the same Modbus type whose addresses follow on without gaps.
	 * Example: holding registers at 10 (2 registers) and 12 (1 register) become one read of 3 at
	 * 10. A holding register at 20 starts a new read because 13 was expected, and a coil starts
	 * another. Without sort, only fields adjacent in list order merge. Fields with undefined types
	 * are skipped. The caller's list is copied, so it is never reordered.
	 */
	public void readFields(List<ModbusField> fields, boolean sort) throws IOException, SerialPortException {
		ModbusField.MODBUS_TYPE currentMbType = ModbusField.MODBUS_TYPE.UNDEFINED;
		List<ModbusField> currentFields = new ArrayList<ModbusField>();
		int startAddress = 0, registerCount = 0;

		final List<ModbusField> sortedFields = new ArrayList<ModbusField>(fields);
		if (sort) {
			Collections.sort(sortedFields, new Comparator<ModbusField>() {
				@Override
				public int compare(ModbusField o1, ModbusField o2) {
					if (o1.getAddress() > o2.getAddress()) return 1;
					if (o1.getAddress() < o2.getAddress()) return -1;
					return 0;
			    }
			});
		}
		for (ModbusField field : sortedFields) {
			if (field.getModbusType() == ModbusField.MODBUS_TYPE.UNDEFINED) continue;
			if (field.getUserType() == ModbusField.USER_TYPE.UNDEFINED) continue;
			if (currentFields.isEmpty()) {
				currentFields.add(field);
				currentMbType = field.getModbusType();
				startAddress = field.getAddress();
				registerCount = field.getUserType().getRegisterCount();
			} else if (field.getModbusType() == currentMbType
					&& field.getAddress() == startAddress + registerCount) {
				/** same modbus type AND contiguous field: add to same read */
				currentFields.add(field);
				registerCount += field.getUserType().getRegisterCount();
			} else {
				/** new modbus type or address not contiguous: end current read and create new one */
				internalReadFields(currentFields);
				// internalReadFields has cleared currentFields, so this field starts a new group.
				currentFields.add(field);
				currentMbType = field.getModbusType();
				startAddress = field.getAddress();
				registerCount = field.getUserType().getRegisterCount();
			}
		}
		/** read last fields */
		internalReadFields(currentFields);
	}

	/**
	 * Reads the summed register count starting at the first field's address, using the first
	 * field's type. One shared Offset advances as each field takes its registers, so the fields
	 * must be in address order. Clearing the list lets readFields reuse it. If the read throws,
	 * the list is left as it was.
	 */
	private void internalReadFields(List<ModbusField> fields) throws IOException, SerialPortException {
		if(fields.isEmpty()) return;
		int addr = fields.get(0).getAddress();
		int regCount = 0;
		for (ModbusField field : fields) {
			regCount += field.getUserType().getRegisterCount();
		}
		switch (fields.get(0).getModbusType()) {
			case DISC_IN:
			{
				boolean[] registers = readDiscreteInputs(addr, regCount);
				Offset offset = new Offset();
				for (ModbusField field : fields) {
					field.setUserValueFromRegister(registers, offset);
				}
				break;
			}
			case COIL:
			{
				boolean[] registers = readCoils(addr, regCount);
				Offset offset = new Offset();
				for (ModbusField field : fields) {
					field.setUserValueFromRegister(registers, offset);
				}
				break;
			}
			case IN_REG:
			{
				int[] registers = readInputRegisters(addr, regCount);
				Offset offset = new Offset();
				for (ModbusField field : fields) {
					field.setUserValueFromRegister(registers, offset);
				}
				break;
			}
			case HOLD_REG:
			{
				int[] registers = readHoldingRegisters(addr, regCount);
				Offset offset = new Offset();
				for (ModbusField field : fields) {
					field.setUserValueFromRegister(registers, offset);
				}
				break;
			}
		case UNDEFINED:
			break;
		default:
			break;
		}
		fields.clear();
	}

	/**
	 * Both overloads end in internalWriteField; the double is boxed to an Object.
	 */
	public void writeField(ModbusField field, double value) throws IOException, SerialPortException {
		internalWriteField(field, value);
	}
	public void writeField(ModbusField field, Object value) throws IOException, SerialPortException {
		internalWriteField(field, value);
	}
	/**
	 * Discrete inputs, input registers and undefined types are read-only and throw IOException.
	 * The value is stored in the field before the write, so the field keeps the new value even
	 * when the write fails.
	 */
	private void internalWriteField(ModbusField field, Object value) throws IOException, SerialPortException {
		switch (field.getModbusType()) {
			case DISC_IN:
				throw new IOException("Error: trying to write modbus discrete input");
			case COIL:
				field.setUserValue(value);
				writeCoils(field.getAddress(), field.getUserType().getRegisterCount(), field.getBoolRegistersFromUserValue());
				break;
			case IN_REG:
				throw new IOException("Error: trying to write modbus input register");
			case HOLD_REG:
				field.setUserValue(value);
				writeHoldingRegisters(field.getAddress(), field.getUserType().getRegisterCount(), field.getIntRegistersFromUserValue());
				break;
			case UNDEFINED:
				throw new IOException("Error: trying to write modbus undefined register");
			default:
				break;
		}
	}

	/**
	 * These methods forward to the master with the current port and slave id and do not check that
	 * the port is open.
	 */
	public boolean[] readDiscreteInputs(int startAddress, int count) throws IOException, SerialPortException {
		return mModbus.readDiscreteInputs(mSerialPort, mSlaveId, startAddress, count);
	}
	
	public boolean[] readCoils(int startAddress, int count) throws IOException, SerialPortException {
		return mModbus.readCoils(mSerialPort, mSlaveId, startAddress, count);
	}
	public void writeCoils(int startAddress, int count, boolean[] values) throws IOException, SerialPortException {
		mModbus.writeCoils(mSerialPort, mSlaveId, startAddress, count,values);
	}

	public int[] readInputRegisters(int startAddress, int count) throws IOException, SerialPortException {
		return mModbus.readInputRegisters(mSerialPort, mSlaveId, startAddress, count);
	}
	public int[] readHoldingRegisters(int startAddress, int count) throws IOException, SerialPortException {
		return mModbus.readHoldingRegisters(mSerialPort, mSlaveId, startAddress, count);
	}
	public void writeHoldingRegisters(int startAddress, int count, int[] values) throws IOException, SerialPortException {
		mModbus.writeHoldingRegisters(mSerialPort, mSlaveId, startAddress, count, values);
	}	

	public int getDiagnosticCounter(int subFunction) throws IOException, SerialPortException {
		return mModbus.getDiagnosticCounter(mSerialPort, mSlaveId, subFunction);
	}	

	public String readIdentification(int id) throws IOException, SerialPortException {
		return mModbus.readIdentification(mSerialPort, mSlaveId, id);
	}	

	/**
	 * Opens the port just for this call when it is closed, and closes it again only in that case.
	 * An open or setParams failure propagates after closing. A failed identification read is
	 * logged instead of thrown, and the lookup still runs.
	 */
	public synchronized Device getDevice() throws IOException, SerialPortException {
		boolean wasOpen = true;
		if (mSerialPort.isOpen() == false) {
			LOGGER.info("Get device port not open");
			wasOpen = false;
			mSerialPort.open(mPortName);
			LOGGER.info("Get device port opened");
			try {
				mSerialPort.setParams(mBaudrate, mDataBits, mStopBits, mParity);
			} catch (SerialPortException e) {
				mSerialPort.close();
				throw e;
			}
			LOGGER.info("Get device parameters set");
		} else {
			LOGGER.info("Get device port already open");			
		}
		String name = "";
		try {
			LOGGER.info("Get device readIdentification");
			name = readIdentification(4);
		} catch (IOException | SerialPortException e) {
			LOGGER.info("readIdentification error: " + e.getMessage());
			e.printStackTrace();
		}
		LOGGER.info("Get device identification name = " + name);
		Device device = Device.lookupName(name);
		LOGGER.info("Get device lookup device = " + device);
		if (wasOpen == false) {
			mSerialPort.close();
		}
		return device;
	}	
	/**
	 * Unlike getDevice, this does not open the port.
	 */
	public synchronized String getDeviceSerial() throws IOException, SerialPortException {
		return readIdentification(129);
	}

	public void refreshLogs() throws IOException, SerialPortException {
		mModbus.refreshLogs(mSerialPort, mSlaveId);
	}

	public void resetLogs() {
		mModbus.resetLogs();
	}

	public void bootloaderOpen(final String portName) {
		mPortName = portName;
		bootloaderOpen();
	}
	
	/**
	 * Opens the current port with no retries, no device check and no listener events. Errors are
	 * printed and the port closed, so callers must check isPortOpen.
	 */
	public synchronized void bootloaderOpen() {
		/** Ensure clean port close */
		internalClose();

		/** Open port */
		try {
			mSerialPort.open(mPortName);
			mSerialPort.setParams(mBaudrate, mDataBits, mStopBits, mParity);
		} catch (SerialPortException e) {
			e.printStackTrace();
			try {
				mSerialPort.close();
			} catch (SerialPortException e1) {
				e1.printStackTrace();
			}
		}
	}

    public void bootloaderReset() throws IOException, SerialPortException {
		mModbus.bootloaderReset(mSerialPort, mSlaveId);
    }  

    public ModbusBootloaderInfo bootloaderReadInfo() throws IOException, SerialPortException {
		return mModbus.bootloaderReadInfo(mSerialPort, mSlaveId);
    }  

    public void bootloaderEraseFlash() throws IOException, SerialPortException {
		mModbus.bootloaderEraseFlash(mSerialPort, mSlaveId);
    }  

    /**
     * Sends the data in chunks of at most 100 bytes, moving the offset and target address forward
     * by the same amount. Example: len 250 at addr 0 writes 100 at 0, 100 at 100 and 50 at 200.
     * Any exception stops the loop and reports onFinished(false) instead of being thrown. len 0
     * sends nothing and reports success.
     */
    public void bootloaderWriteFlash(byte[] data, int dataOffset, int len, long addr, IBootloader listener) {
		long msStart = System.currentTimeMillis();
		if (listener != null) listener.onStart(len);
    	try {
    		int done = 0;
    		int total = len;
        	while (len > 0) {
        		int writable;
        		if (len > 100) {/** write at most 100 bytes per request */
        			writable = 100;
        		} else {
        			writable = len;
        		}
        		mModbus.bootloaderWriteFlash(mSerialPort, mSlaveId, data, dataOffset, writable, addr);
        		len -= writable;
        		dataOffset += writable;
        		addr += writable;
				done += writable; 
        		if (listener != null) listener.onUpdate(done, total, (int) (System.currentTimeMillis() - msStart));
    	    }
    	    if (listener != null) listener.onFinished(true, (int) (System.currentTimeMillis() - msStart));
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null) listener.onFinished(false, (int) (System.currentTimeMillis() - msStart));
		}
    }  

    public void bootloaderValidate(int validationKey) throws IOException, SerialPortException {
    	mModbus.bootloaderValidate(mSerialPort, mSlaveId, validationKey);
    }

    public void bootloaderStartUserCode() throws IOException, SerialPortException {
		mModbus.bootloaderStartUserCode(mSerialPort, mSlaveId);
    }

	/**
	 * Called by the master for each received packet and relayed to every IModbusCtrl listener;
	 * onTxPkt does the same for sent packets.
	 */
	@Override
	public void onRxPkt() {
		for (IModbusCtrl listener : mListeners) {
			listener.onRxPkt();
		}	
	}

	@Override
	public void onTxPkt() {
		for (IModbusCtrl listener : mListeners) {
			listener.onTxPkt();
		}	
	}

}
