package com.ixnorel.lib.modbus.ctrl;

import com.pelderen.lib.Offset;
import com.ixnorel.lib.common.serial.model.ASerialPort;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.model.ModbusEventRow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModbusEvents {
	
	List<ModbusEventRow> mEvents;
	CopyOnWriteArrayList<IModbusEvents> mListeners;
	
	public interface IModbusEvents {
		public void onEventLost(int nbLostEvents);
		public void onNewEventsFound(List<ModbusEventRow> events);
	}
	
	public void addListener(IModbusEvents listener) {
		if (mListeners.indexOf(listener) == -1) {
			mListeners.add(listener);
		}		
	}
	
	public void removeListener(IModbusEvents listener) {
		mListeners.remove(listener);
	}

	// Table Start Addr for events
	private final int mTableStartAddr;
	private static final int MAX_EVENT_COUNT_IN_ONE_TRANSFER = 10;
	private final int mMaxEventsCount;
	private int mLastReadEventNumber; 

	public ModbusEvents(int maxEventsCount, int tableStartAddr) {
		mEvents = new ArrayList<>();
		mListeners = new CopyOnWriteArrayList<>();
		mMaxEventsCount = maxEventsCount;
		mTableStartAddr = tableStartAddr;
		mLastReadEventNumber = -1;
	}

	public void reset() {
		mLastReadEventNumber = -1;
	}

	public void refreshEvents(ASerialPort serial, int slaveId, ModbusRtuMaster master) throws IOException, SerialPortException {
		int reg[] = master.readInputRegisters(serial, slaveId, mTableStartAddr, 3);

		int actualEventsCount = reg[0];
		int mostRecentEventNumber = reg[1];
		int topEventNumber = reg[2];
		int eventsToRead;

		if (mLastReadEventNumber == mostRecentEventNumber) {
			return;
		}

		if (mLastReadEventNumber < 0) { // First read: request all stored events
			eventsToRead = actualEventsCount;
			mLastReadEventNumber = mostRecentEventNumber - actualEventsCount;
			if (mLastReadEventNumber < 0) {
				mLastReadEventNumber += 65536;
			}
		} else {
			eventsToRead = mostRecentEventNumber - mLastReadEventNumber;
			if (eventsToRead < 0) { // mostRecentEventNumber wrapped around
				eventsToRead += 65536;
			}
		}

		// Too much events to read !
		if (eventsToRead > actualEventsCount) {
			for (IModbusEvents listener : mListeners) {
				listener.onEventLost(eventsToRead - actualEventsCount);
			}
			eventsToRead = actualEventsCount;
			mLastReadEventNumber = mostRecentEventNumber - (eventsToRead);
			if (mLastReadEventNumber < 0) {
				mLastReadEventNumber += 65536;
			}
		}

		int lastIndex = mostRecentEventNumber - topEventNumber;
		if (lastIndex < 0) {
			lastIndex += 65536;
		}

		int currentIndex = lastIndex - eventsToRead + 1;
		if (currentIndex < 0) {
			currentIndex += mMaxEventsCount;
		}

		while (eventsToRead > 0) {
			int eventsToReadAtOnce = lastIndex >= currentIndex ? (lastIndex - currentIndex + 1) : (mMaxEventsCount - currentIndex);
			if (eventsToReadAtOnce > MAX_EVENT_COUNT_IN_ONE_TRANSFER) {
				eventsToReadAtOnce = MAX_EVENT_COUNT_IN_ONE_TRANSFER;
			}
			// Each event row is 12 registers long
			reg = master.readInputRegisters(serial, slaveId, mTableStartAddr + 2 + (currentIndex * ModbusEventRow.REG_COUNT), eventsToReadAtOnce * ModbusEventRow.REG_COUNT);

			mLastReadEventNumber = (mLastReadEventNumber + (eventsToReadAtOnce)) % 65536;
			currentIndex = (currentIndex + (eventsToReadAtOnce)) % mMaxEventsCount;
			eventsToRead -= eventsToReadAtOnce;

			Offset offset = new Offset();
			List<ModbusEventRow> events = new ArrayList<>();
			while (eventsToReadAtOnce-- > 0) {
				events.add(new ModbusEventRow(reg, offset));
			}
			
			// Notify listeners
			for (IModbusEvents listener : mListeners) {
				listener.onNewEventsFound(events);
			}
		}
	}
}
