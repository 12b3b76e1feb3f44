package com.ixnorel.lib.modbus.ctrl;

import com.pelderen.lib.Offset;
import com.ixnorel.lib.common.serial.model.ASerialPort;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.model.ModbusLogRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModbusLogs {
	
	List<ModbusLogRecord> mLogs;
	CopyOnWriteArrayList<IModbusLogs> mListeners;
		
	public interface IModbusLogs {
		public void onLogsLost(int nbLostLogs);
		public void onNewLogsFound(List<ModbusLogRecord> events);
	}
	
	public void addListener(IModbusLogs listener) {
		if (mListeners.indexOf(listener) == -1) {
			mListeners.add(listener);
		}		
	}
	
	public void removeListener(IModbusLogs listener) {
		mListeners.remove(listener);
	}

	// Table Start Addr for logs
	private final int mTableStartAddr;
	private int mLastReadLogNumber;
	private static final int MAX_LOGS_COUNT_IN_ONE_TRANSFER = 10;
	
	public ModbusLogs(int tableStartAddr) {
		mLogs = new ArrayList<>();
		mListeners = new CopyOnWriteArrayList<>();
		mTableStartAddr = tableStartAddr;
		mLastReadLogNumber = -1;
	}

	public void reset() {
		mLastReadLogNumber = -1;
	}

	public void refreshLogs(ASerialPort serial, int slaveId, ModbusRtuMaster master) throws IOException, SerialPortException {
		
		int reg[];

		// First read: retrieve all stored logs
		if (mLastReadLogNumber == -1) {
			
			int idxParser = -1;
			boolean isFinished = false;
			List<ModbusLogRecord> logs = new ArrayList<>();
			int index = 0;
			
			// We need to read through all the logs
			while (isFinished == false) {
				
				reg = master.readInputRegisters(serial, slaveId, mTableStartAddr + index, 100);
				
				index += 100;
				
				Offset offset = new Offset();
				
				for (int i = 0; i < MAX_LOGS_COUNT_IN_ONE_TRANSFER; i++) {

					ModbusLogRecord log = new ModbusLogRecord(reg, offset);

					// Stop at the first empty record
					if (log.getIdentifier() == 0) {
						isFinished = true;
						break;
					}

					// Filter old log storage not cleared at reset
					if (idxParser == -1) {
						logs.add(log);
						idxParser = log.getIdx();
					} else {
						int idx = idxParser - 1;
						if (idx < 0) {
							idx = 0xFFFF;
						}

						if (idx == log.getIdx()) {
							logs.add(log);
							idxParser = idx;
						}
					}
					
					if (mLastReadLogNumber == -1) {
						mLastReadLogNumber = log.getIdx();
					}
				}
			}
			
			if (logs.size() > 0) {
				
				// Notify listeners
				for (IModbusLogs listener : mListeners) {	
					listener.onNewLogsFound(logs);
				}
			}
			
			return;
		}
		
		// Read one entry
		reg = master.readInputRegisters(serial, slaveId, mTableStartAddr, ModbusLogRecord.REG_COUNT);
		
		ModbusLogRecord log = new ModbusLogRecord(reg, new Offset());
		
		// Log not valid
		if (log.getIdentifier() == 0) {
			return;
		}
		
		// No new logs
		if (log.getIdx() == mLastReadLogNumber) {
			return;
		}
		
		// Compute the number of new logs
		int unread = log.getIdx() - mLastReadLogNumber;
		if (unread < 0) {
			unread += 65536;
		}
		
		// Read next buffer to get new logs
		int newestIdx = log.getIdx();
		List<ModbusLogRecord> logs  = new ArrayList<>();
		logs.add(log);
		int index = MAX_LOGS_COUNT_IN_ONE_TRANSFER;
		int idxParser = log.getIdx();

		boolean isFinished = false;

		while (isFinished == false) {
			
			reg = master.readInputRegisters(serial, slaveId, mTableStartAddr + index, 100);
			
			index += 100;
			
			Offset offset = new Offset();
			
			for (int i = 0; i < MAX_LOGS_COUNT_IN_ONE_TRANSFER; i++) {
				
				log = new ModbusLogRecord(reg, offset);
				
				// Stop at the first empty record
				if (log.getIdentifier() == 0) {
					
					isFinished = true;
					break;
				}
				
				// We stop parsing logs because we reached the last one already read
				if (log.getIdx() == mLastReadLogNumber) {
					
					isFinished = true;
					break;
				}
				
				int idx = idxParser - 1;
				if (idx < 0) {
					idx = 0xFFFF;
				}
				
				// Check idx parsing
				if (idx == log.getIdx()) {
					
					logs.add(log);
					idxParser = idx;
					
					if (logs.size() >= unread) {
						
						isFinished = true;
						break;
					}
				}
			}
		}
		
		// Check if some logs have been lost
		if (logs.size() != unread) {
			
			// Notify listeners
			for (IModbusLogs listener : mListeners) {
				
				listener.onLogsLost(unread - logs.size());
			}
		}
		
		// Check if we have new logs
		if (logs.size() > 0) {
			
			mLastReadLogNumber = newestIdx;
			
			// Notify listeners
			for (IModbusLogs listener : mListeners) {
				
				listener.onNewLogsFound(logs);
			}
		}		
	}
}
