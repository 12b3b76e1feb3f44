/*
 * Prints a lookup table that maps ADC codes from an NTC thermistor divider to temperatures. The
 * constructor samples the Beta-model resistance every 0.01 °C from minT to maxT. It then turns the
 * two end resistances into digital codes. For each code between them it inverts the divider and
 * scans the curve for a temperature, printing one scaled integer per line.
 */
package com.ixnorel.lib.common.tools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class NtcCalculator 
{
	DecimalFormat decimalFormat = new DecimalFormat("#.##");
	List <Double> mResistances = new ArrayList<Double> ();
	List <Double> mTemperatures = new ArrayList<Double> ();
	double mUperR;
	int mDigitalFullRangeValue;
	
	private int getDigValue(double ntcR)
	{
		// Divider with upperR on top and the NTC below, truncated: R=10000, upperR=10000 and full
		// range 256 give 128.
		double value = (double) mDigitalFullRangeValue * ntcR / (mUperR + ntcR);
		return (int) value;
	}
	
	
	private double getTemperatureFromDig(int dig)
	{
		// Inverse of getDigValue: code 128 with upperR 10000 and full range 256 gives back 10000
		// ohms.
		double r = (double) dig * mUperR / (double)( mDigitalFullRangeValue - dig);
		// The curve runs from cold to hot, so resistance falls along it. The first entry below r
		// gives the temperature, and the hottest entry is the fallback.
		for (int i=0; i<mResistances.size(); i++)
			if (mResistances.get(i) < r)
				return mTemperatures.get(i);
		
		return mTemperatures.get(mTemperatures.size()-1);
	}
	
	private NtcCalculator(double r0, double upperR, double beta, double t0, int minT, int maxT, int resolution, int digits)
	{
		mUperR = upperR;
		// An 8-bit resolution gives a full range of 256.
		mDigitalFullRangeValue = (int) Math.pow(2, resolution);
		//Generate curve
		for (int t=minT*100; t<=maxT*100; t++)
		{
			// t counts hundredths of a degree, so t=-2500 is -25.00 °C.
			double celsiusT = t*0.01;
			double kelvinT = celsiusT + 273.15;
			// Beta equation in kelvin; at t0 (25 °C) the result equals r0.
			double result = r0*Math.exp( beta*((1/kelvinT)-(1/(t0+273.15))));
			mResistances.add(result);
			mTemperatures.add(celsiusT);
		}
		
		// Empty only when minT is greater than maxT.
		if (mResistances.size() <= 0)
			return;
		
		//Get min e max value
		double minR = mResistances.get(mResistances.size()-1);
		double maxR = mResistances.get(0);
		int minDigitalValue =  getDigValue(minR);
		int maxDigitalValue =  getDigValue(maxR);
		
		String output = "";
		for (int dig = minDigitalValue; dig<=maxDigitalValue; dig++)
		{
			double temperature = getTemperatureFromDig(dig);
			// With digits=1, 23.45 °C becomes 234, truncated toward zero.
			int intT = (int) (temperature * Math.pow(10, digits));
			output += intT + ",//Dig:" + dig + " - T:" + decimalFormat.format(temperature) + "°C\r\n";
		}
		
		System.out.println(output);
	}
	
	
    /**
     * Main program
     *
     * @param args The command line arguments
     */
	public static void main(String[] args) 
	{
		// 10 kΩ NTC, 10 kΩ pull-up, Beta 3400, -25 to 85 °C, 8-bit, one decimal.
		new NtcCalculator (10000, 10000, 3400, 25, -25, 85, 8, 1);
	}

}
