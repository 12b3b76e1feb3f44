/*
 * Holds a named number with an optional unit, formats it to at most three decimals, and turns a
 * list of such values into a two-column HTML table of names and values with units.
 */
package com.ixnorel.lib.common.test;

import java.text.DecimalFormat;
import java.util.List;

public class TestValue 
{
	String mName = "";
	double mValue = 0;
	String mUnit = "";
	/**
	 * One formatter is shared by all instances, and "#.###" drops trailing zeros, so 2.5 prints as
	 * "2.5" and 1.23456 as "1.235".
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat ("#.###");

	public TestValue(String name) 
	{
		mName = name;
	}

	public TestValue(String name, double value) 
	{
		mName = name;
		mValue = value;
	}

	public TestValue(String name, String unit) 
	{
		mName = name;
		mUnit = unit;
	}

	public TestValue(String name, double value, String unit) 
	{
		mName = name;
		mValue = value;
		mUnit = unit;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public double getValue() {
		return mValue;
	}

	public void setValue(double value) {
		this.mValue = value;
	}

	public String getUnit() {
		return mUnit;
	}

	public void setUnit(String unit) {
		this.mUnit = unit;
	}

	public String getValueString()
	{
		return DECIMAL_FORMAT.format(mValue);
	}

	@Override
	public String toString()
	{
		return DECIMAL_FORMAT.format(mValue);
	}

	public static String formatValuesToHtmlTable(String title, List<TestValue> values)
	{
		// A null or empty list gives null, not an empty table, so callers must check for null.
		if (values == null)
			return null;
		if (values.size() <= 0)
			return null;
		
		String html = "<html><table style='width:100%' border='1'>";
		
		if (title != null)
			html += "<tr><td colspan='2'>"+title+"</td></tr>";
		
		for (TestValue value : values)
		{
			// The unit is appended with no separator, so value 3.5 with unit "V" shows as "3.5V".
			html += "<tr><td><i>"+value.getName()+":</td><td></i><b>"+value.getValueString()+value.getUnit()+"</td></b></tr>";
		}
		
		html += "</table></html>";
		
		return html;
	}
}
