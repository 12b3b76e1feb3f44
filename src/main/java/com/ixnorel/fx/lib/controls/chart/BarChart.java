/*
 * A LineChart subclass that adds nothing; its constructor only calls the parent's.
 */
package com.ixnorel.fx.lib.controls.chart;

public class BarChart extends LineChart
{
	public BarChart()
	{
		super();
	}
}
