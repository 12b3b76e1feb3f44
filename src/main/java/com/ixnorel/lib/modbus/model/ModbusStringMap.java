/*
 * Pairs an integer code with a display label built from the code and a name, and offers static
 * lookups between codes and labels over a list of such pairs.
 */
package com.ixnorel.lib.modbus.model;

import java.util.ArrayList;
import java.util.List;

public class ModbusStringMap
{		
	private final int mValue;
	private final String mString;
		
	public ModbusStringMap(int value,String name)	
	{
		mValue =value;
		// The label pads the code to two columns, so value 5 and name "Run" give " 5:Run";
		// findValue compares against this full label.
		mString =String.format("%2d:%s",value, name);		
	}

	static List<String> getStrings(List<ModbusStringMap> arr)
	{
		final List<String> tmp=new ArrayList<String>();
		for (final ModbusStringMap s : arr)
			tmp.add(s.mString);
		return tmp;
	}

	static List<Integer> getValues(List<ModbusStringMap> arr)
	{
		final List<Integer> tmp=new ArrayList<Integer>();
		for (final ModbusStringMap s : arr)
			tmp.add(s.mValue);
		return tmp;
	}

	static String findString(List<ModbusStringMap> arr,int value)
	{
		if (arr==null)
			return "Undefined";
		for (final ModbusStringMap s : arr)
			if (value==s.mValue)
				return s.mString;
		return "";
	}

	/**
	 * A null list and no match both return 0, the same as an entry whose value is 0.
	 */
	static int findValue(List<ModbusStringMap> arr,String str)
	{
		if (arr==null)
			return 0;

		for (final ModbusStringMap s : arr)
			if (str.compareTo(s.mString)==0)
				return s.mValue;
		return 0;
	}
	
	public int getValue(){return mValue;}	
	public String getString(){return mString;}
	@Override
	public String toString(){return mString;}
}
