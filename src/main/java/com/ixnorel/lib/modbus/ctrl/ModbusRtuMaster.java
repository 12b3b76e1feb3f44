package com.ixnorel.lib.modbus.ctrl;

import com.pelderen.lib.Crc16;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.Version;
import com.ixnorel.lib.common.serial.model.ASerialPort;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.model.ModbusBootloaderInfo;
import com.ixnorel.lib.modbus.model.ModbusDateAndTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>The Modbus Master class.</p>
 *
 * <p>How to use: <br>
 * ModbusRtuMaster obj = new ModbusRtuMaster();
 * <br><br> Also see <a href="http://en.wikipedia.org/wiki/Modbus">http://en.wikipedia.org/wiki/Modbus</a>
 */
public class ModbusRtuMaster {
	/*
	 * ****************************************************************** * *
	 * Modbus protocol standard definitions * *
	 ******************************************************************
	 */

	/**
	 * The possible Exception codes returned by Modbus layer
	 */
	enum ExceptionCode {
		/** Fake error code: there was no error */
		SUCCESS(0x00),
		/** The function code received in the query is not recognized or allowed by the slave */
		ILLEGAL_FUNCTION(0x01),
		/** The data address received in the query is not allowed for the slave */
		ILLEGAL_DATA_ADDRESS(0x02),
		/** A value contained in the query data field is not allowed in this slave */
		ILLEGAL_DATA_VALUE(0x03),
		/** An unrecoverable error occurred while the slave was attempting to perform the requested action */
		SERVER_DEVICE_FAILURE(0x04),
		/** The slave has accepted the request and is processing it, but a long duration of time will be required to
		 * do so. This response is returned to prevent a timeout error from occurring */
		ACKNOWLEDGE(0x05),
		/** The slave is engaged in processing a long-duration program command. The client should retransmit the
		 * message later when the slave is free */
		SERVER_DEVICE_BUSY(0x06),
		/** The slave attempted to read record file, but detected a parity error in the memory. The client can retry
		 * the request, but service may be required on the slave device */
		MEMORY_PARITY_ERROR(0x08),
		/** Gateway problem: Specialty response: Send-Path Unavailable */
		GATEWAY_PATH_UNAVAILABLE(0x0A),
		/** Gateway problem: Specialty response: Target-Device-Failed-To-Respond */
		GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND(0x0B),
		/** Undefined code */
		UNDEFINED(-1);

		private final int mValue;

		private static TreeMap<Integer, ExceptionCode> mMap = new TreeMap<Integer, ExceptionCode>();

		static {
			for (ExceptionCode element : values()) {
				mMap.put(element.getValue(), element);
			}
		}

		private ExceptionCode(int value) {
			mValue = value;
		}

		/**
		 * Gets value
		 *
		 * @return value
		 */
		public int getValue() {
			return mValue;
		}

		/**
		 * Lookup by value
		 *
		 * @param value
		 *            the value to find
		 * @return ExceptionCode object
		 */
		public static ExceptionCode lookup(int value) {
			ExceptionCode element = mMap.get(Integer.valueOf(value));
			// Codes not in the map become UNDEFINED. A code byte of 0x80 or above arrives
			// sign-extended as a negative number and so also ends up as UNDEFINED.
			if (element == null) return UNDEFINED;
			else return element;
		}
	}

	/*
	 * ****************************************************************** * * Listeners management * *
	 ******************************************************************
	 */

	public interface IModbusRtuMaster {


		/***
		 * This method is called every time a packet is received.
		 * The packet has already passed all the integrity CRC test.
		 */
		void onRxPkt();

		/***
		 * This method is called every time a packet is sent.
		 * The packet has already been flushed in the transmit serial interface
		 */
		void onTxPkt();
	}

	/**
	 * Listeners registered to receive events
	 */
	CopyOnWriteArrayList<IModbusRtuMaster> mListeners = new CopyOnWriteArrayList<IModbusRtuMaster>();

	/**
	 * Add a listener
	 *
	 * @param listener
	 */
	public void addListener(IModbusRtuMaster listener) {
		// A listener already registered is not added again, so each event reaches it once.
		if (mListeners.indexOf(listener) == -1) {
			mListeners.add(listener);
		}
	}

	/**
	 * Remove a listener
	 *
	 * @param listener
	 */
	public void removeListener(IModbusRtuMaster listener) {
		mListeners.remove(listener);
	}

	/*
	 * ******************************************************************
	 * * Modbus TCP support * *
	 ******************************************************************
	 */

	/**
	 * Property dictating if should create ModbusRtu packets tailored for TCP<br>
	 * For use with in-line devices connected to TCP networks
	 */
	private boolean mIsTcp = false;

	public boolean isIsTcp() {
		return mIsTcp;
	}

	/**
	 * This switches framing for all later calls: the MBAP header replaces the CRC on send, the
	 * header is skipped on receive, and the CRC check is bypassed.
	 */
	public void setIsTcp(boolean isTcp) {
		mIsTcp = isTcp;
	}

	/*
	 * ******************************************************************
	 * * Definitions * *
	 ******************************************************************
	 */

	/** Maximum PDU size */
	public static final int MAX_PDU_SIZE = 253;

	/* *****************
	 * Modbus function codes
	 */

	/** Read Coils */
	private static final int READ_COILS = 0x01;
	/** Read Discrete Inputs */
	private static final int READ_DISCRETE_INPUTS = 0x02;
	/** Read Holding Registers */
	private static final int READ_HOLDING_REGISTERS = 0x03;
	/** Read Input Registers */
	private static final int READ_INPUT_REGISTER = 0x04;
	/** Write Single Coil */
	private static final int WRITE_SINGLE_COIL = 0x05;
	/** Write Single Register */
	private static final int WRITE_SINGLE_REGISTER = 0x06;
	/** Read Exception Status (serial only) */
	private static final int READ_EXCEPTION_STATUS = 0x07;
	/** Diagnostic (serial only) */
	private static final int DIAGNOSTIC = 0x08;
	/** Get Comm Event Counter (serial only) */
	private static final int COM_EVENT_COUNTER = 0x0B;
	/** Get Comm Event Log (serial only) */
	private static final int COM_EVENT_LOG = 0x0C;
	/** Write Multiple Coils */
	private static final int WRITE_MULTIPLE_COILS = 0x0F;
	/** Write Multiple Registers */
	private static final int WRITE_MULTIPLE_REGISTERS = 0x10;
	/** Report Slave ID (serial only) */
	private static final int REPORT_SLAVE_ID = 0x11;
	/** Read File Record */
	private static final int READ_FILE_RECORD = 0x14;
	/** Write File Record */
	private static final int WRITE_FILE_RECORD = 0x15;
	/** Mask Write Register */
	private static final int MASK_WRITE_REGISTER = 0x16;
	/** Read/Write Multiple Registers */
	private static final int READ_WRITE_MULTIPLE_REGISTERS = 0x17;
	/** Read FIFO Queue */
	private static final int READ_FIFO_QUEUE = 0x18;
	/** Encapsulated Interface Transport */
	private static final int ENCAPSULATED_INTERFACE_TRANSPORT = 0x2B;
	/** Custom function code 125 */
	private static final int FUNCTION_125 = 125;

	/* Modbus diagnostic codes definition */
	/** Return Query Data */
	public static final int RETURN_QUERY_DATA = 0x0000;
	public static final int RESTART_COMMUNICATIONS_OPTION = 0x0001;
	/** Return Diagnostic Register */
	public static final int RETURN_DIAGNOSTIC_REGISTER = 0x0002;
	public static final int CHANGE_ASCII_INPUT_DELIMITER = 0x0003;
	/** Force Listen Only Mode */
	public static final int FORCE_LISTEN_ONLY_MODE = 0x0004;
	/** Clear Counters and Diagnostic Register */
	public static final int CLEAR_COUNTERS_AND_DIAGNOSTIC_REGISTER = 0x000A;
	/** Return Bus Message Count */
	public static final int RETURN_BUS_MESSAGE_COUNT = 0x000B;
	/** Return Bus Communication Error Count */
	public static final int RETURN_BUS_COMMUNICATION_ERROR_COUNT = 0x000C;
	/** Return Bus Exception Error Count */
	public static final int RETURN_BUS_EXCEPTION_ERROR_COUNT = 0x000D;
	/** Return Server Message Count */
	public static final int RETURN_SERVER_MESSAGE_COUNT = 0x000E;
	/** Return Server No Response Count */
	public static final int RETURN_SERVER_NO_RESPONSE_COUNT = 0x000F;
	/** Return Server NAK Response Count */
	public static final int RETURN_SERVER_NAK_COUNT = 0x0010;
	/** Return Server Busy Count */
	public static final int RETURN_SERVER_BUSY_COUNT = 0x0011;
	/** Return Bus Character Overrun Count */
	public static final int RETURN_BUS_CHARACTER_OVERRUN_COUNT = 0x0012;
	/** Clear Overrun Counter and Flag */
	public static final int CLEAR_OVERRUN_COUNTER_AND_FLAG = 0x0014;

	/*
	 * Modbus to CanOpen definitions
	 */
	private static final int CAN_OPEN_GEN_REF_REQ = 0x0D;

	/*
	 * Modbus Encapsulated Interface Transport (MEI) definitions
	 */
	/** Read Device Identification MEI type */
	private static final int DEVICE_IDENTIFICATION = 0x0E;
	/**
	 * These are MEI types sent after function 0x2B, and each reply must echo the same type.
	 */
	private static final int GET_TIME = 0x0F;
	private static final int SET_TIME = 0x10;
	private static final int BOOTLOADER = 0x4D;
	private static final int BASIC_DEVICE_ID = 0x01;
	private static final int REGULAR_DEVICE_ID = 0x02;
	private static final int EXTENDED_DEVICE_ID = 0x03;
	private static final int SPECIFIC_DEVICE_ID = 0x04;

	/*
	 * Ixnorel bootloader commands
	 */
	private static final int BOOTLOADER_REV = 1;
	private static final int BOOTLOADER_RESET_KEY = 0x1a5d;
	private static final int BOOTLOADER_ERASE_KEY = 0x6f9e;
	/** Performs a resetDevice */
	private static final int RESET_DEVICE = 0;
	/** Read bootloader info */
	private static final int READ_INFO = 1;
	/** Erase the flash */
	private static final int ERASE_FLASH = 2;
	/** Write of the flash */
	private static final int WRITE_FLASH = 3;
	/** Signature of the image and activate it */
	private static final int VALIDATE = 4;
	/** Start user code */
	private static final int START_USER_CODE = 5;

	/*
	 * ****************************************************************** * *
	 * Attributes * *
	 ******************************************************************
	 */

	/** The sub-class managing events functionalities */
	ModbusEvents mEvents;
	public synchronized void setEvents(ModbusEvents events) {
		mEvents = events;
	}

	/** The sub-class managing logs functionalities */
	ModbusLogs mLogs;
	public synchronized void setLogs(ModbusLogs logs) {
		mLogs = logs;
	}

	/*
	 * ****************************************************************** * *
	 * API * *
	 ******************************************************************
	 */

	/**
	 * Reads N discrete inputs. SerialPort must be ready
	 * before calling this method
	 *
	 * @param startAddress
	 *            the start address to read
	 * @param count
	 *            the number of inputs to read
	 * @param serial
	 *            the serial port controller.
	 * @param slaveId
	 *            the slave id
	 * @return An array with the readed data
	 * @throws IOException
	 *             , SerialPortException
	 */
	public synchronized boolean[] readDiscreteInputs(ASerialPort serial, int slaveId, int startAddress, int count)
	        throws IOException, SerialPortException {
		return readBits(serial, READ_DISCRETE_INPUTS, slaveId, startAddress, count);
	}

	/**
	 * Reads N Coils. SerialPort must be ready before
	 * calling this method
	 *
	 * @param startAddress
	 *            the start address to read
	 * @param count
	 *            the number of coils to read
	 * @param serial
	 *            the serial port controller.
	 * @param slaveId
	 *            the slave id
	 * @return An array with the readed data
	 * @throws IOException
	 *             , SerialPortException
	 */
	public synchronized boolean[] readCoils(ASerialPort serial, int slaveId, int startAddress, int count)
	        throws IOException, SerialPortException {
		return readBits(serial, READ_COILS, slaveId, startAddress, count);
	}

	/**
	 * Writes a group of coils. SerialPort must be ready
	 * before calling this method
	 *
	 * @param startAddress
	 *            the start address to write to
	 * @param count
	 *            the number of coils to write
	 * @param values
	 *            the bit array to write
	 * @param serial
	 *            the serial port controller.
	 * @param slaveId
	 *            the slave id
	 * @throws IOException
	 *             , SerialPortException
	 */
	public synchronized void writeCoils(ASerialPort serial, int slaveId, int startAddress, int count, boolean[] values)
	        throws IOException, SerialPortException {
		writeBits(serial, WRITE_MULTIPLE_COILS, slaveId, startAddress, count, values);
	}

	/**
	 * Reads N Input Registers. SerialPort must be ready before
	 * calling this method
	 *
	 * @param startAddress
	 *            the start address to read
	 * @param count
	 *            the number of registers to read
	 * @param serial
	 *            the serial port controller.
	 * @param slaveId
	 *            the slave id
	 * @return An array with the read data
	 * @throws IOException
	 *             , SerialPortException
	 */
	public synchronized int[] readInputRegisters(ASerialPort serial, int slaveId, int startAddress, int count)
	        throws IOException, SerialPortException {
		return readRegisters(serial, READ_INPUT_REGISTER, slaveId, startAddress, count);
	}

	/**
	 * Reads N Holding Registers. SerialPort must be ready
	 * before calling this method
	 *
	 * @param startAddress
	 *            the start address to read
	 * @param count
	 *            the number of registers to read
	 * @param serial
	 *            the serial port controller.
	 * @param slaveId
	 *            the slave id
	 * @return An array with the read values
	 * @throws IOException
	 *             , SerialPortException
	 */
	public synchronized int[] readHoldingRegisters(ASerialPort serial, int slaveId, int startAddress, int count)
	        throws IOException, SerialPortException {
		return readRegisters(serial, READ_HOLDING_REGISTERS, slaveId, startAddress, count);
	}

	/**
	 * Writes a group of 16-bit Holding Registers. SerialPort must be ready
	 * before calling this method
	 *
	 * @param startAddress
	 *            the start address to write to
	 * @param count
	 *            the number of registers to write
	 * @param values
	 *            the register values to write
	 * @param serial
	 *            the serial port controller.
	 * @param slaveId
	 *            the slave id
	 * @throws IOException
	 *             , SerialPortException
	 */
	public synchronized void writeHoldingRegisters(ASerialPort serial, int slaveId, int startAddress, int count,
	        int[] values) throws IOException, SerialPortException {
		writeRegisters(serial, WRITE_MULTIPLE_REGISTERS, slaveId, startAddress, count, values);
	}

	/**
	 * Get current time stored in a device
	 *
	 * @param serial
	 *            the serial port controller.
	 * @param slaveId
	 *            the slave id
	 * @return the date and time
	 * @throws IOException,
	 *             SerialPortException
	 */
	public synchronized ModbusDateAndTime getTime(ASerialPort serial, int slaveId) throws IOException,
	        SerialPortException {
		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		// Clears stale bytes so that the first byte read after sending is the reply's slave id.
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(ENCAPSULATED_INTERFACE_TRANSPORT);
		bos.write(GET_TIME);
		bos.write(0);

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		// The CRC is appended low byte first, as the receiver and checkCrc expect.
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		// Listeners hear of the transmission only after writePacket has returned.
		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		// The first reply byte may take up to 500 ms, and each following byte up to 100 ms.
		int tmp = readReplySlaveId(serial, 500);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		// An exception reply has the function code with bit 7 set, followed by one exception code
		// byte.
		if (tmp == (byte) (ENCAPSULATED_INTERFACE_TRANSPORT | 0x80)) {
			tmp = serial.readByte(1000);
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != ENCAPSULATED_INTERFACE_TRANSPORT) throw new IOException("Wrong function code reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != GET_TIME) throw new IOException("Wrong MEI code reply");
		bos.write(tmp);
		bos.write(serial.readByte(100)); // sub fcn
		// The payload length comes from an empty ModbusDateAndTime, so request and reply both use
		// the length defined by that class.
		byte[] buffer = serial.readBytes(new ModbusDateAndTime().getArrayLength(), 100);
		ModbusDateAndTime dateAndTime = new ModbusDateAndTime(buffer);
		bos.write(buffer);
		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();

		return dateAndTime;
	}

	/**
	 * Set current time stored in a device
	 *
	 * @param serial
	 *            the serial port controller.
	 * @param slaveId
	 *            the slave id
	 * @return the date and time
	 * @throws IOException,
	 *             SerialPortException
	 */
	public synchronized ModbusDateAndTime setTime(ASerialPort serial, int slaveId) throws IOException,
	        SerialPortException {
		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(ENCAPSULATED_INTERFACE_TRANSPORT);
		bos.write(SET_TIME);
		bos.write(0);

		long ms;
		ms = System.currentTimeMillis();
		// Sends the host's current date and time. The device's reply is returned as sent back, not
		// the value written.
		bos.write(new ModbusDateAndTime(new Date()).toByteArray());

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		ms = System.currentTimeMillis() - ms;

		/* Read the header */
		bos = new ByteArrayOutputStream();
		int tmp = readReplySlaveId(serial, 500);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp == (byte) (ENCAPSULATED_INTERFACE_TRANSPORT | 0x80)) {
			tmp = serial.readByte(1000);
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != ENCAPSULATED_INTERFACE_TRANSPORT) throw new IOException("Wrong function code reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != SET_TIME) throw new IOException("Wrong MEI code reply");
		bos.write(tmp);
		bos.write(serial.readByte(100)); // sub fcn
		byte[] buffer = serial.readBytes(new ModbusDateAndTime().getArrayLength(), 100);
		ModbusDateAndTime recvDateAndTime = new ModbusDateAndTime(buffer);
		bos.write(buffer);
		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();

		return recvDateAndTime;
	}

	/**
	 * Read a Modbus diagnostic counter
	 *
	 * @param serial
	 *            Serial port controller object.
	 * @param slaveId
	 *            the slave id
	 * @param subFunction
	 *            Subfunction number to retrieve the proper counter
	 * @return the counter value
	 * @throws IOException,
	 *             SerialPortException
	 */
	public synchronized int getDiagnosticCounter(ASerialPort serial, int slaveId, int subFunction) throws IOException,
	        SerialPortException {
		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(DIAGNOSTIC);
		bos.write(subFunction >> 8);
		bos.write(subFunction & 0xFF);
		bos.write(0); // data HI
		bos.write(0); // data LO

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		int tmp = readReplySlaveId(serial, 500);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp == (byte) (DIAGNOSTIC | 0x80)) {
			tmp = serial.readByte(1000);
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != DIAGNOSTIC) throw new IOException("Wrong function code reply");
		bos.write(tmp);
		// Sub-function is reassembled big-endian and must equal the one requested.
		int recvSubFunction = serial.readByte(100) << 8;
		recvSubFunction += serial.readByte(100) & 0xFF;
		if (recvSubFunction != subFunction) throw new IOException("Wrong sub-function code reply");
		bos.write(recvSubFunction >> 8);
		bos.write(recvSubFunction & 0xFF);
		// Both bytes are masked, so the counter is returned as unsigned 0..65535.
		int data = (serial.readByte(100) & 0xFF) << 8;
		data += serial.readByte(100) & 0xFF;
		bos.write(data >> 8);
		bos.write(data & 0xFF);
		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();

		return data;
	}

	/**
	 * Retrieve events from a Modbus Slave device. The events are handled by
	 * the {@link ModbusEvents} object set with {@link #setEvents(ModbusEvents)}.
	 *
	 * @param serial
	 *            Serial port controller object.
	 * @param slaveId
	 *            the slave id
	 * @see ModbusEvents
	 *
	 */
	public synchronized void refreshEvents(ASerialPort serial, int slaveId) throws IOException, SerialPortException {
		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");

		// setEvents must have been called first, since mEvents is used without a null check.
		mEvents.refreshEvents(serial, slaveId, this);
	}

	/**
	 * Retrieve logs from a Modbus Slave device. The logs are handled by
	 * the {@link ModbusLogs} object set with {@link #setLogs(ModbusLogs)}.
	 *
	 * @param serial
	 *            Serial port controller object.
	 * @param slaveId
	 *            the slave id
	 * @see ModbusLogs
	 *
	 */
	public synchronized void refreshLogs(ASerialPort serial, int slaveId) throws IOException, SerialPortException {
		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");

		// setLogs must have been called first, since mLogs is used without a null check.
		mLogs.refreshLogs(serial, slaveId, this);
	}

	/**
	 * Read MEI device identification object with specified id.
	 *
	 * @param serial
	 *            Serial port controller object.
	 * @param id
	 *            the id of the object to be read
	 * @param slaveId
	 *            the slave id
	 * @return the read string
	 * @throws IOException,
	 *             SerialPortException
	 */
	public synchronized String readIdentification(ASerialPort serial, int slaveId, int id) throws IOException,
	        SerialPortException {
		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(ENCAPSULATED_INTERFACE_TRANSPORT);
		bos.write(DEVICE_IDENTIFICATION);
		bos.write(SPECIFIC_DEVICE_ID);
		bos.write(id);

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		int tmp = readReplySlaveId(serial, 500);
		if (tmp != slaveId) {
			serial.purgeRxBuffer();
			throw new IOException("Wrong slaveId reply");
		}
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp == (byte) (ENCAPSULATED_INTERFACE_TRANSPORT | 0x80)) {
			tmp = serial.readByte(1000);
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != ENCAPSULATED_INTERFACE_TRANSPORT) throw new IOException("Wrong function code reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != DEVICE_IDENTIFICATION) throw new IOException("Wrong MEI type");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != SPECIFIC_DEVICE_ID) throw new IOException("Wrong device id code");
		bos.write(tmp);
		bos.write(serial.readByte(100)); // conformity level
		bos.write(serial.readByte(100)); // more follows
		bos.write(serial.readByte(100)); // next object id
		bos.write(serial.readByte(100)); // nr objects
		// Only the first object of the reply is read. The more-follows and next-object bytes are
		// recorded for the CRC only.
		int objId = serial.readByte(100);
		bos.write(objId);
		// The object length is masked to 0..255 before it is used as a read length.
		int objLen = serial.readByte(100) & 0xFF;
		bos.write(objLen);
		byte[] objBytes = serial.readBytes(objLen, 100);
		bos.write(objBytes);
		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();

		// The bytes are decoded with the platform default charset.
		return new String(objBytes);
	}

	/**
	 * Send custom function 125 packet and receive reply from Modbus Slave
	 * device
	 *
	 * @param serial
	 *            Serial port controller object.
	 * @param slaveId
	 *            the slave id
	 * @param pkt
	 *            the packet to send
	 * @param timeout
	 *            the timeout in ms
	 * @return the reply
	 * @throws IOException,
	 *             SerialPortException
	 */
	public synchronized ModbusFunction125PktReply sendPkt125(ASerialPort serial, int slaveId, ModbusFunction125PktQuery pkt,
																			 int timeout) throws IOException, SerialPortException {
		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(pkt.toByteArray());

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		// The caller's timeout applies only to the first reply byte. Every later byte still waits
		// at most 100 ms.
		int tmp = readReplySlaveId(serial, timeout);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp == (byte) (FUNCTION_125 | 0x80)) {
			tmp = serial.readByte(1000);
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != FUNCTION_125) throw new IOException("Wrong function code reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		// The reply must carry sub-function 10 whatever the query held; any other value aborts
		// before the data is read.
		if (tmp != 10) throw new IOException("Wrong sub function code reply");
		bos.write(tmp);
		int dataLen = serial.readByte(100) & 0xFF;
		bos.write(dataLen);
		byte[] buffer = serial.readBytes(dataLen, 100);
		if (buffer.length != dataLen) throw new IOException("Wrong reply length");
		bos.write(buffer);
		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();

		// The reply object skips the leading slave id and, in RTU mode, the trailing 2 CRC bytes.
		// For example, 5 data bytes give an 11-byte RTU buffer, and the reply covers offset 1,
		// length 8: function, sub-function, length and data.
		ModbusFunction125PktReply reply = new ModbusFunction125PktReply(bos.toByteArray(), 1, bos.size() - 1 - (mIsTcp ? 0 : 2));

		// A reply that passed the CRC can still carry an application error code, which is raised
		// here after the listeners were already told of the received packet.
		if (reply.getErrorCode() != ModbusFunction125Pkt.ErrorCode.NO_ERROR) {
			throw new IOException("Reply  of method " + pkt.getMethodId() + " contains error code "
			        + reply.getErrorCode());
		}
		return reply;
	}

	/*
	 * ****************************************************************** * *
	 * Protocol Helper Functions * *
	 ******************************************************************
	 */

	/**
	 * Helper method to read discrete input and coils
	 *
	 * @param serial
	 * @param function
	 * @param slaveId
	 * @param startAddress
	 * @param count
	 * @return a native boolean array with the received data
	 * @throws SerialPortException
	 * @throws IOException
	 */
	private boolean[] readBits(ASerialPort serial, int function, int slaveId, int startAddress, int count)
	        throws IOException, SerialPortException {

		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(function);

		/* Payload */
		bos.write(startAddress >> 8);
		bos.write(startAddress & 0xFF);
		bos.write(count >> 8);
		bos.write(count & 0xFF);

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		int tmp = readReplySlaveId(serial, 500);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		// An exception reply has the function code with bit 7 set, followed by one exception code
		// byte. The cast matches the sign-extended byte from readByte.
		if (tmp == (byte) (function | 0x80)) {
			tmp = serial.readByte(1000);
			// Drops the rest of the exception frame, including its CRC, which is not checked
			// before the error is thrown.
			serial.purgeRxBuffer();
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != (byte) function) throw new IOException("Wrong function code reply");
		bos.write(tmp);
		// The received byte count only enters the CRC; the number of data bytes read is derived
		// from count.
		int recvByteCount = serial.readByte(100) & 0xFF;
		bos.write(recvByteCount);

		// Coils are packed 8 per byte, rounding up; for example, count 10 needs 2 bytes and count
		// 16 needs 2.
		int expectedByteCount = (count / 8) + (((count & 7) != 0) ? 1 : 0);

		/* Read the data bytes */
		byte[] bitField = new byte[expectedByteCount];
		for (int i = 0; i < expectedByteCount; i++) {
			bitField[i] = serial.readByte(100);
		}
		bos.write(bitField);

		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		boolean[] coils = new boolean[count];
		for (int i = 0; i < count; i++) {
			// Coil i is bit i % 8 of byte i / 8, least significant bit first. For example, byte
			// 0x05 sets coils 0 and 2.
			coils[i] = (bitField[i / 8] & (1 << (i % 8))) != 0;
		}

		onRxPkt();

		return coils;
	}

	/**
	 * Helper method to write coils
	 *
	 * @param serial
	 * @param function
	 * @param slaveId
	 * @param startAddress
	 * @param count
	 * @param values
	 * @throws SerialPortException
	 * @throws IOException
	 */
	private void writeBits(ASerialPort serial, int function, int slaveId, int startAddress, int count, boolean[] values)
	        throws IOException, SerialPortException {

		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(function);

		/* Payload */
		bos.write(startAddress >> 8);
		bos.write(startAddress & 0xFF);
		bos.write(count >> 8);
		bos.write(count & 0xFF);

		// Same rounding as in readBits: count 9 gives 2 bytes.
		int byteCount = (count / 8) + (((count & 7) != 0) ? 1 : 0);
		bos.write(byteCount);

		byte[] bitField = new byte[byteCount];
		for (int i = 0; i < count; i++) {
			// Packs least significant bit first. For example, values 1,0,1,1,0,0,0,0,1 with count
			// 9 give bytes 0x0D and 0x01. values must hold at least count entries.
			bitField[i / 8] |= ((values[i] ? 1 : 0) << (i % 8));
		}
		bos.write(bitField);

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		int tmp = readReplySlaveId(serial, 500);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp == (byte) (function | 0x80)) {
			tmp = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != (byte) function) throw new IOException("Wrong function code reply");
		bos.write(tmp);

		// The reply echoes start address and quantity in 4 bytes. They are read so the CRC can be
		// checked but are not compared with the request.
		for (int i = 0; i < 4; i++) {
			bos.write(serial.readByte(100));
		}

		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();
	}

	/**
	 * Helper method to read input and holding registers
	 *
	 * @param serial
	 * @param function
	 * @param slaveId
	 * @param startAddress
	 * @param count
	 * @return a native int array with the received data
	 * @throws SerialPortException
	 * @throws IOException
	 */
	private int[] readRegisters(ASerialPort serial, int function, int slaveId, int startAddress, int count)
	        throws IOException, SerialPortException {

		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(function);

		/* Payload */
		bos.write(startAddress >> 8);
		bos.write(startAddress & 0xFF);
		bos.write(count >> 8);
		bos.write(count & 0xFF);

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		int tmp = readReplySlaveId(serial, 500);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp == (byte) (function | 0x80)) {
			tmp = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != (byte) function) throw new IOException("Wrong function code reply");
		bos.write(tmp);
		int recvByteCount = serial.readByte(100) & 0xFF;
		bos.write(recvByteCount);

		/* Read the data bytes */
		int[] registers = new int[count];
		// Reads exactly 2 * count data bytes, high byte first.
		for (int i = 0; i < count; i++) {
			int hi = serial.readByte(100);
			bos.write(hi);
			int lo = serial.readByte(100);
			bos.write(lo);
			// The high byte arrives sign-extended, so registers at 0x8000 or above come back
			// negative. For example, 0xFF 0xFE yields -2, not 65534.
			registers[i] = (hi << 8) | (lo & 0xFF);
		}

		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();

		return registers;
	}

	/**
	 * Helper method to write holding registers
	 *
	 * @param serial
	 * @param function
	 * @param slaveId
	 * @param startAddress
	 * @param count
	 * @param values
	 * @throws SerialPortException
	 * @throws IOException
	 */
	private void writeRegisters(ASerialPort serial, int function, int slaveId, int startAddress, int count, int[] values)
	        throws IOException, SerialPortException {

		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(function);

		/* Payload */
		bos.write(startAddress >> 8);
		bos.write(startAddress & 0xFF);
		bos.write(count >> 8);
		bos.write(count & 0xFF);
		// The byte count field is a single byte, so count * 2 has to stay within 255.
		bos.write(count * 2);

		/* Write the data bytes */
		for (int i = 0; i < count; i++) {
			// Only the low 16 bits of each value are sent, high byte first.
			bos.write((values[i] >> 8) & 0xFF);
			bos.write(values[i] & 0xFF);
		}

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		int tmp = readReplySlaveId(serial, 500);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp == (byte) (function | 0x80)) {
			tmp = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != (byte) function) throw new IOException("Wrong function code reply");
		bos.write(tmp);

		// The reply echoes start address and quantity in 4 bytes. They are read so the CRC can be
		// checked but are not compared with the request.
		for (int i = 0; i < 4; i++) {
			bos.write(serial.readByte(100));
		}

		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();
	}

	/**
	 * Reset the device
	 *
	 * @param serial
	 *            the serial port controller.
	 * @param slaveId
	 *            the slave id
	 * @throws IOException,
	 *             SerialPortException
	 */
	public synchronized void bootloaderReset(ASerialPort serial, int slaveId) throws IOException, SerialPortException {
		// Every bootloader command travels as an MEI request under function 0x2B.
		int function = ENCAPSULATED_INTERFACE_TRANSPORT;

		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(function);
		bos.write(BOOTLOADER);
		// Every bootloader request carries the revision byte, and the reply must echo the same
		// revision.
		bos.write(BOOTLOADER_REV);
		bos.write(RESET_DEVICE);
		// The reset key is sent high byte first and must come back unchanged in the reply, or the
		// call fails.
		bos.write(BOOTLOADER_RESET_KEY >> 8);
		bos.write(BOOTLOADER_RESET_KEY & 0xFF);

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		int tmp = readReplySlaveId(serial, 500);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp == (byte) (function | 0x80)) {
			tmp = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != (byte) function) throw new IOException("Wrong function code reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != BOOTLOADER) throw new IOException("Wrong bootloader MEI type reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != BOOTLOADER_REV) throw new IOException("Wrong bootloader revision reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != RESET_DEVICE) throw new IOException("Wrong bootloader command reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != (BOOTLOADER_RESET_KEY >> 8)) throw new IOException("Wrong bootloader reset key1 reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != (BOOTLOADER_RESET_KEY & 0xFF)) throw new IOException("Wrong bootloader reset key2 reply");
		bos.write(tmp);
		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();
	}

	/**
	 * Get bootloder device info
	 *
	 * @param serial
	 *            Serial port controller object.
	 * @param slaveId
	 *            the slave id
	 * @return the device info
	 * @throws IOException,
	 *             SerialPortException
	 */
	public synchronized ModbusBootloaderInfo bootloaderReadInfo(ASerialPort serial, int slaveId) throws IOException,
	        SerialPortException {
		int function = ENCAPSULATED_INTERFACE_TRANSPORT;

		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(function);
		bos.write(BOOTLOADER);
		bos.write(BOOTLOADER_REV);
		bos.write(READ_INFO);

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		int tmp = readReplySlaveId(serial, 500);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp == (byte) (function | 0x80)) {
			tmp = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != (byte) function) throw new IOException("Wrong function code reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != BOOTLOADER) throw new IOException("Wrong bootloader MEI type reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != BOOTLOADER_REV) throw new IOException("Wrong bootloader revision reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != READ_INFO) throw new IOException("Wrong bootloader command reply");
		bos.write(tmp);

		ModbusBootloaderInfo info = new ModbusBootloaderInfo();

		/* Device Id */
		tmp = serial.readByte(100);
		int tmp1 = serial.readByte(100);
		// The device id is a 16-bit big-endian value, masked so that both bytes are treated as
		// unsigned before lookup.
		info.setDevice(IxnorelTypes.Device.lookupBootloaderId(((tmp & 0xFF) << 8) + (tmp1 & 0xFF)));
		bos.write(tmp);
		bos.write(tmp1);

		/* Version */
		String version = "";
		// Version, date and time are NUL-terminated strings. The terminating 0 is written to bos
		// for the CRC but is not appended to the string.
		while (true) {
			byte c = serial.readByte(100);
			bos.write(c);
			if (c == 0) break;
			version += (char) c;
		}
		// The version must look like "hi.lo"; for example, "3.12" becomes 3 and 12. Without a '.',
		// substring(0, -1) throws StringIndexOutOfBoundsException.
		int versionHi = Integer.parseInt(version.substring(0, version.indexOf('.')));
		int versionLo = Integer.parseInt(version.substring(version.indexOf('.') + 1));
		info.setVersion(new Version(versionHi, versionLo));

		/* Date */
		String date = "";
		while (true) {
			byte c = serial.readByte(100);
			bos.write(c);
			if (c == 0) break;
			date += (char) c;
		}
		info.setDate(date);

		/* Time */
		String time = "";
		while (true) {
			byte c = serial.readByte(100);
			bos.write(c);
			if (c == 0) break;
			time += (char) c;
		}
		info.setTime(time);

		/* CRC */
		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();

		return info;
	}

	/**
	 * Erase flash
	 *
	 * @param serial
	 *            Serial port controller object.
	 * @param slaveId
	 *            the slave id
	 * @throws SerialPortException
	 * @throws IOException
	 */
	public synchronized void bootloaderEraseFlash(ASerialPort serial, int slaveId) throws IOException,
	        SerialPortException {
		int function = ENCAPSULATED_INTERFACE_TRANSPORT;

		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(function);
		bos.write(BOOTLOADER);
		bos.write(BOOTLOADER_REV);
		bos.write(ERASE_FLASH);
		// The erase key is sent high byte first and must come back unchanged in the reply, or the
		// call fails.
		bos.write(BOOTLOADER_ERASE_KEY >> 8);
		bos.write(BOOTLOADER_ERASE_KEY & 0xFF);

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		// Erasing waits up to 4000 ms for the first reply byte, the longest wait of any command
		// here.
		int tmp = readReplySlaveId(serial, 4000);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp == (byte) (function | 0x80)) {
			tmp = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != (byte) function) throw new IOException("Wrong function code reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != BOOTLOADER) throw new IOException("Wrong bootloader MEI type reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != BOOTLOADER_REV) throw new IOException("Wrong bootloader revision reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != ERASE_FLASH) throw new IOException("Wrong bootloader command reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != (BOOTLOADER_ERASE_KEY >> 8)) throw new IOException("Wrong bootloader erase key1 reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		// The cast to byte makes the comparison match the sign-extended value readByte returns
		// when the key byte is 0x80 or above.
		if (tmp != (byte) (BOOTLOADER_ERASE_KEY & 0xFF)) throw new IOException("Wrong bootloader erase key2 reply");
		bos.write(tmp);

		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();
	}


	/**
	 * Write the flash
	 *
	 *
	 * @param serial
	 *            Serial port controller object.
	 * @param slaveId
	 *            the slave id
	 * @param array
	 *            The array where to find the data
	 * @param arrayOffset
	 *            The offset inside the array
	 * @param len
	 *            The length of the buffer to be written
	 * @param addr
	 *            The address in the flash
	 */
	public synchronized void bootloaderWriteFlash(ASerialPort serial, int slaveId, byte array[], int arrayOffset, int len,
			long addr) throws IOException, SerialPortException {
		int function = ENCAPSULATED_INTERFACE_TRANSPORT;

		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(function);
		bos.write(BOOTLOADER);
		bos.write(BOOTLOADER_REV);
		// After the command come a 32-bit big-endian flash address and a 32-bit big-endian length,
		// then len bytes from array starting at arrayOffset. For example, addr 0x00012345 is sent
		// as 00 01 23 45, and only the low 32 bits of addr are used.
		bos.write(WRITE_FLASH);

		/* Write address */
		bos.write((int) (addr >> (3 * 8)) & 0xFF);
		bos.write((int) (addr >> (2 * 8)) & 0xFF);
		bos.write((int) (addr >> (1 * 8)) & 0xFF);
		bos.write((int) (addr >> (0 * 8)) & 0xFF);

		/* Write Length */
		bos.write((len >> (3 * 8)) & 0xFF);
		bos.write((len >> (2 * 8)) & 0xFF);
		bos.write((len >> (1 * 8)) & 0xFF);
		bos.write((len >> (0 * 8)) & 0xFF);

		/* Write array which here plays role of data */
		bos.write(array, arrayOffset, len);

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		// Writing flash waits up to 2000 ms for the first reply byte, longer than the usual 500
		// ms.
		int tmp = readReplySlaveId(serial, 2000);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp == (byte) (function | 0x80)) {
			tmp = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != (byte) function) throw new IOException("Wrong function code reply");
		bos.write(tmp);

		tmp = serial.readByte(100);
		if (tmp != BOOTLOADER) throw new IOException("Wrong bootloader MEI type reply");
		bos.write(tmp);

		tmp = serial.readByte(100);
		if (tmp != BOOTLOADER_REV) throw new IOException("Wrong bootloader revision reply");
		bos.write(tmp);

		tmp = serial.readByte(100);
		if (tmp != WRITE_FLASH) throw new IOException("Wrong bootloader command reply");
		bos.write(tmp);

		tmp = serial.readByte(100);
		// The reply echoes the 4 address bytes and 4 length bytes. The cast to byte makes a sent
		// byte of 0x80 or above match the sign-extended value that readByte returns.
		if (tmp != (byte) ((addr >> (3 * 8)) & 0xFF)) throw new IOException("Wrong bootloader write addr reply");
		bos.write(tmp);

		tmp = serial.readByte(100);
		if (tmp != (byte) ((addr >> (2 * 8)) & 0xFF)) throw new IOException("Wrong bootloader write addr reply");
		bos.write(tmp);

		tmp = serial.readByte(100);
		if (tmp != (byte) ((addr >> (1 * 8)) & 0xFF)) throw new IOException("Wrong bootloader write addr reply");
		bos.write(tmp);

		tmp = serial.readByte(100);
		if (tmp != (byte) ((addr >> (0 * 8)) & 0xFF)) throw new IOException("Wrong bootloader write addr reply");
		bos.write(tmp);

		tmp = serial.readByte(100);
		if (tmp != (byte) ((len >> (3 * 8)) & 0xFF)) throw new IOException("Wrong bootloader write len reply");
		bos.write(tmp);

		tmp = serial.readByte(100);
		if (tmp != (byte) ((len >> (2 * 8)) & 0xFF)) throw new IOException("Wrong bootloader write len reply");
		bos.write(tmp);

		tmp = serial.readByte(100);
		if (tmp != (byte) ((len >> (1 * 8)) & 0xFF)) throw new IOException("Wrong bootloader write len reply");
		bos.write(tmp);

		tmp = serial.readByte(100);
		if (tmp != (byte) ((len >> (0 * 8)) & 0xFF)) throw new IOException("Wrong bootloader write len reply");
		bos.write(tmp);

		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();
	}


	/**
	 * Validate the firmware
	 *
	 *
	 * @param serial
	 *            Serial port controller object.
	 * @param slaveId
	 *            the slave id
	 * @param validationKey
	 *            The validation key
	 * @throws IOException,
	 *             SerialPortException
	 */
	public synchronized void bootloaderValidate(ASerialPort serial, int slaveId, int validationKey) throws IOException,
	        SerialPortException {
		int function = ENCAPSULATED_INTERFACE_TRANSPORT;

		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(function);
		bos.write(BOOTLOADER);
		bos.write(BOOTLOADER_REV);
		bos.write(VALIDATE);
		// Only the low 16 bits of validationKey are sent, high byte first, and both bytes must be
		// echoed back.
		bos.write((validationKey >> 8) & 0xFF);
		bos.write((validationKey >> 0) & 0xFF);

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		int tmp = readReplySlaveId(serial, 500);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp == (byte) (function | 0x80)) {
			tmp = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != (byte) function) throw new IOException("Wrong function code reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != BOOTLOADER) throw new IOException("Wrong bootloader MEI type reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != BOOTLOADER_REV) throw new IOException("Wrong bootloader revision reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != VALIDATE) throw new IOException("Wrong bootloader command reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != (byte) ((validationKey >> 8) & 0xFF)) throw new IOException("Wrong bootloader validation key reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != (byte) ((validationKey >> 0) & 0xFF)) throw new IOException("Wrong bootloader validation key reply");
		bos.write(tmp);
		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();
	}

	/**
	 * Start user code
	 *
	 * @param serial
	 *            Serial port controller object.
	 * @param slaveId
	 *            the slave id
	 * @throws IOException,
	 *             SerialPortException
	 */
	public synchronized void bootloaderStartUserCode(ASerialPort serial, int slaveId) throws IOException,
	        SerialPortException {
		int function = ENCAPSULATED_INTERFACE_TRANSPORT;

		if (serial == null) throw new IOException("Serial port not set");
		if (!serial.isOpen()) throw new IOException("Serial port not opened");
		serial.purgeRxBuffer();

		/*
		 * Prepare write buffer
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(slaveId);
		bos.write(function);
		bos.write(BOOTLOADER);
		bos.write(BOOTLOADER_REV);
		bos.write(START_USER_CODE);

		/* Append the CRC-16 */
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		bos.write(chksum & 0xFF);
		bos.write(chksum >> 8);
		writePacket(serial, bos.toByteArray());

		onTxPkt();

		/* Read the header */
		bos = new ByteArrayOutputStream();
		int tmp = readReplySlaveId(serial, 500);
		if (tmp != slaveId) throw new IOException("Wrong slaveId reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp == (byte) (function | 0x80)) {
			tmp = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw new IOException("Error reply " + ExceptionCode.lookup(tmp));
		}
		if (tmp != (byte) function) throw new IOException("Wrong function code reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != BOOTLOADER) throw new IOException("Wrong bootloader MEI type reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != BOOTLOADER_REV) throw new IOException("Wrong bootloader revision reply");
		bos.write(tmp);
		tmp = serial.readByte(100);
		if (tmp != START_USER_CODE) throw new IOException("Wrong bootloader command reply");
		bos.write(tmp);

		if (!checkCrc(serial, bos)) throw new IOException("Reply checksum error");

		onRxPkt();
	}

	/*
	 * ****************************************************************** * *
	 * Packet manipulation * *
	 ******************************************************************
	 */

	/**
	 * Packet identifier (for TCP)
	 */
	private int mPktId = 0;

	/**
	 * Helper method to write a serial packet. This method will make sure no
	 * packet is sent before an earliest possible time so that the slave device
	 * has the time to process the packets
	 *
	 * @param serial
	 *            Serial port controller object.
	 * @param byteArray
	 *            packet to be written
	 * @throws SerialPortException
	 */
	private void writePacket(ASerialPort serial, byte[] byteArray) throws SerialPortException {

		// Sleeps until the earliest send time stored by the previous TCP write. A value of zero or
		// a time already past means no wait.
		long msToWait = mNextPktEarliestMs - System.currentTimeMillis();
		if (msToWait > 0) {
			QuietWrapper.sleep(msToWait);
		}

		// In TCP mode the frame gets a 6-byte MBAP header and loses its 2 CRC bytes. The length
		// field counts what follows the header, which is the unit id plus the PDU, so it equals
		// the RTU frame length minus the CRC. For example, an 8-byte read-holding-registers frame
		// gives len 6 and a 12-byte TCP buffer.
		if (mIsTcp) {
			/* Build the Modbus TCP header */
			int len = byteArray.length - 2;
			// @formatter:off
				byte[] mbapHdr = new byte[] {
		                (byte) ((mPktId >> 8) & 0xFF),
		                (byte) ((mPktId >> 0) & 0xFF),
		                0x00, 0x00, // no protocol id
		                (byte) ((len >> 8) & 0xFF),
		                (byte) ((len >> 0) & 0xFF)
				};
				// @formatter:on
			mPktId++;

			// Build the new byte[] without the CRC and then write to stream.
			byte[] buffer = new byte[mbapHdr.length + len];
			// The header and the RTU frame without its trailing CRC are laid back to back. The
			// first 6 bytes are the header and the rest starts with the slave id.
			System.arraycopy(mbapHdr, 0, buffer, 0, mbapHdr.length);
			System.arraycopy(byteArray, 0, buffer, mbapHdr.length, byteArray.length - 2);

			serial.writeBytes(buffer);

			// Only this branch sets the earliest time, 10 ms after a TCP frame was written. RTU
			// frames therefore wait only when they follow a TCP frame sent less than 10 ms
			// earlier.
			mNextPktEarliestMs = System.currentTimeMillis() + 10;
		} else {
			serial.writeBytes(byteArray);
		}
	}

	/**
	 * Helper method to read the device ID from the serial response packet.<br>
	 * @param serial
	 * @param timeout
	 * @return
	 * @throws SerialPortException
	 */
	private int readReplySlaveId(ASerialPort serial, int timeout) throws SerialPortException {
		// A TCP reply starts with the 6-byte MBAP header, which is read and discarded so the next
		// byte is the unit id. Its transaction id is not compared with mPktId.
		if (mIsTcp) {
			/* Skip over the header so we can get the Id field */
			serial.readBytes(6, timeout);

			/**
			 * TODO: validate read bytes with sent bytes to verify transaction id and
			 * protocol id are the same
			 */
		}

		// readByte yields a signed byte, so the mask brings the id back to 0..255 before callers
		// compare it with slaveId.
		return (((int) serial.readByte(timeout)) & 0xff);
	}

	/**
	 * Helper method to check the serial packet CRC. <br>
	 * For modbus TCP connections, always returns true.
	 *
	 * @param serial
	 * @param bos
	 * @return
	 * @throws SerialPortException
	 */
	private boolean checkCrc(ASerialPort serial, ByteArrayOutputStream bos) throws SerialPortException {
		// TCP frames carry no CRC because writePacket strips it and replies have none. Nothing
		// more is read here, so every reply is accepted at this point.
		if (mIsTcp) {
			return true;
		}

		/* Read the crc */
		bos.write(serial.readByte(100));
		bos.write(serial.readByte(100));

		/* Check the CRC16 */
		Crc16 crc = new Crc16();
		// Bytes of the reply are appended to bos as they are read, and the CRC is run over them
		// together with the 2 received CRC bytes. An intact frame then gives 0, so any other
		// result means corruption or a byte read out of step.
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());
		if (chksum != 0) return false;
		return true;
	}

	/**
	 * Next packet is not sent until this time elapsed.
	 */
	private long mNextPktEarliestMs = 0;

	/**
	 * Notify all listeners that a packet was received.
	 */
	private void onRxPkt() {
		// Iterating the copy-on-write list walks a snapshot, so listeners may add or remove
		// themselves from inside the callback.
		for (IModbusRtuMaster listener : mListeners) {
			listener.onRxPkt();
		}
	}

	/**
	 * Notify all listeners that a packet is being sent.
	 */
	private void onTxPkt() {
		// Iterating the copy-on-write list walks a snapshot, so listeners may add or remove
		// themselves from inside the callback.
		for (IModbusRtuMaster listener : mListeners) {
			listener.onTxPkt();
		}
	}

	/*
	 * ****************************************************************** * *
	 * Events Support functions * *
	 ******************************************************************
	 */

	/**
	 * Add a listener to listen to events.
	 *
	 * @param listener
	 * @see ModbusEvents
	 */
	public void addEventListener(ModbusEvents.IModbusEvents listener) {
		// setEvents must have been called first, since mEvents is used without a null check.
		mEvents.addListener(listener);
	}

	/**
	 * Remove listener from list of listeners listening to events
	 *
	 * @param listener
	 * @see ModbusEvents
	 */
	public void removeEventListener(ModbusEvents.IModbusEvents listener) {
		mEvents.removeListener(listener);
	}

	/**
	 * Reset events object
	 */
	public void resetEvents() {
		mEvents.reset();
	}

	/*
	 * ****************************************************************** * *
	 * Logs Support functions * *
	 ******************************************************************
	 */

	/**
	 * Add a listener to listen to logs.
	 *
	 * @param listener
	 * @see ModbusLogs
	 */
	public void addLogsListener(ModbusLogs.IModbusLogs listener) {
		// setLogs must have been called first, since mLogs is used without a null check.
		mLogs.addListener(listener);
	}

	/**
	 * Remove listener from list of listeners listening to logs
	 *
	 * @param listener
	 * @see ModbusLogs
	 */
	public void removeLogsListener(ModbusLogs.IModbusLogs listener) {
		mLogs.removeListener(listener);
	}

	/**
	 * Reset logs object
	 */
	public void resetLogs() {
		mLogs.reset();
	}
}
