package com.ixnorel.lib.modbus.model;

public class DefaultLogFormatter implements ILogFormatter {
	
	protected ModbusTableLoader mTable;
	
	public DefaultLogFormatter(ModbusTableLoader table) {
		mTable = table;
	}
	
	@Override
	public String getName(ModbusLogRecord log){
		/* Default name <not found> */
		String name = "Undefined";
		/* First look for field in the loaded memory table */
		ModbusField field = mTable.getFieldFromAddress(log.getIdentifier());
		/* If field found use the name property */
		if (field != null) {
			name = field.getName();
		}
		
		return name;
	}
	
	@Override
	public String getFormattedValue1(ModbusLogRecord log) {
		/* Default value <none> */
		String value = "";
		/* First look for field in the loaded memory table */
		ModbusField field = mTable.getFieldFromAddress(log.getIdentifier());
		/* If field found use its formatter */
		if (field != null) {
			value = field.formatUserObjectToString(log.getValue1());
		}
		
		return value;
	}
	
	@Override
	public String getFormattedValue2(ModbusLogRecord log) {
		/* Default value <none> */
		String value = "";
		/* First look for field in the loaded memory table */
		ModbusField field = mTable.getFieldFromAddress(log.getIdentifier());
		/* Without field there is nothing to format */
		if (field == null) {
			return value;
		}
		
		if (field.getAttributes().contains(ModbusField.ATTRIBUTE.HAS_LOG_VALUE2_FORMATTER)) {
			try {
				value = String.format(field.getValue2Formatter((int)log.getValue1()), log.getValue2());
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return value;
	}
	
	public String toString(ModbusLogRecord log) {
		String logString = "";
		logString += String.format("Idx: %d", log.getIdx());
		logString += ", ";
		logString += getName(log);
		logString += ", ";
		logString += "Date: " + log.getDateAndTime().toString();
		logString += ", ";
		logString += "Value1: " + getFormattedValue1(log);
		logString += ", ";
		logString += "Value2: " + getFormattedValue2(log);
		return logString;
	}
}
