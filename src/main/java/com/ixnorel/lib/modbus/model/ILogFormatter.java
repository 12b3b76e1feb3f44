/*
 * Turns a ModbusLogRecord into a display name and two formatted value strings.
 */
package com.ixnorel.lib.modbus.model;

public interface ILogFormatter {
	
	public String getName(ModbusLogRecord log);
	public String getFormattedValue1(ModbusLogRecord log);
	public String getFormattedValue2(ModbusLogRecord log);
	
}
