/*
 * Runs a production test station's end-of-line steps: flashing firmware with a progress dialog,
 * then writing a serial over Modbus and saving a tab-separated test report. saveReport follows a
 * fixed order: confirm failed tests, ask for a serial, write three or four command registers,
 * write the serial, advance the serial counter, then write the report file. Any failing step shows
 * a message and returns false before the later steps run. writeSerial repeats the serial-writing
 * step without any dialogs.
 */
package com.ixnorel.lib.common.test;

import com.ixnorel.lib.common.DlgSerial;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.stm32.stlink.StLinkCli;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusIdentification;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class TestCommonAction 
{
	/**
	 * Opens an indeterminate, non-closable progress dialog and hands both firmware images to
	 * StLinkCli.programm; the listener echoes process output to stdout and, once the process ends,
	 * waits 2.5 s, hides the dialog and reports success only for exit code 0.
	 */
	public static void programmDevice(final Window owner, File fileFwBoot, File fileFwMain, long validationKeyAddr, long validationKey)
	{
		final JDialog dlg = new JDialog (owner, "Programming");
		JProgressBar progress = new JProgressBar(0, 100);
		progress.setIndeterminate(true);
		dlg.setContentPane(progress);
		dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dlg.setMinimumSize(new Dimension(500, 50));
		dlg.pack();
		dlg.setLocationRelativeTo(owner);
		dlg.setVisible(true);
		
		StLinkCli.programm(fileFwBoot, fileFwMain, validationKeyAddr, validationKey,
				new StLinkCli.Listener () {

					@Override
					public void onStdout(String line) 
					{
						System.out.println(line);
					}

					@Override
					public void onStderr(String line) 
					{
						System.out.println(line);

					}

					@Override
					public void onProcessStarted(String line) 
					{
						System.out.println(line);

					}

					@Override
					public void onProcessFinished(int result) 
					{
						QuietWrapper.sleep(2500);
						dlg.setVisible(false);
						System.out.println("Result: " + result);
						if (result == 0)
							JOptionPane.showMessageDialog(owner, "Programming finished", "", JOptionPane.INFORMATION_MESSAGE);
						else
							JOptionPane.showMessageDialog(owner, "Programming failed with error code " + result, "", JOptionPane.ERROR_MESSAGE);
					}
					
				}
		);
	}
	

	/**
	 * Builds a name such as deviceName-YYYY-MM-DD-HHhMMmSSs-serial.xls from the current local
	 * time, zero-padding each field; MONTH is zero-based in GregorianCalendar, hence the +1.
	 */
	public static String getFileName(String serial, String deviceName)
	{
		GregorianCalendar gc = new GregorianCalendar();
		String fileName = deviceName +
				'-' + String.format("%04d", gc.get(GregorianCalendar.YEAR)) +
				'-' + String.format("%02d", gc.get(GregorianCalendar.MONTH)+1) +
				'-' + String.format("%02d", gc.get(GregorianCalendar.DAY_OF_MONTH)) +
				'-' + String.format("%02d", gc.get(GregorianCalendar.HOUR_OF_DAY)) + 'h' +
				String.format("%02d", gc.get(GregorianCalendar.MINUTE)) + 'm' +
				String.format("%02d", gc.get(GregorianCalendar.SECOND)) + 's' +
				'-' + serial + ".xls"
		;
		return fileName;
	}

	/**
	 * Same as the full overload with resetFlashData set to true, so register 51 is also written.
	 */
	public static boolean saveReport(Window owner, List<Test> tests, DlgSerial dlgSerial, ModbusCtrl mbCtrl, String swVersion, ModbusIdentification bootIdentification, ModbusIdentification mainIdentification, String reportPath, String deviceName) 
	{
		return TestCommonAction.saveReport(owner, tests, dlgSerial, mbCtrl, swVersion, bootIdentification, mainIdentification, reportPath, deviceName, true);
	}
	
	public static boolean saveReport(Window owner, List<Test> tests, DlgSerial dlgSerial, ModbusCtrl mbCtrl, String swVersion, ModbusIdentification bootIdentification, ModbusIdentification mainIdentification, String reportPath, String deviceName, boolean resetFlashData) 
	{
		// Asks at most once: the first non-PASS test triggers the confirmation, and break skips
		// the remaining tests whether or not another one also failed.
		for (Test test : tests)
			if (test.getResult() != Test.Result.PASS)
			{
				if (JOptionPane.showConfirmDialog(owner, "Not all test are PASS. Are you sure you want to write serial and report?") != JOptionPane.OK_OPTION)
					return false;
				else
					break;
			}

		String serial =  dlgSerial.showDialog();
		if (serial == null)
			return false;
		// A cancelled dialog (null), an empty serial and a one-character serial all abort before
		// anything is written to the device.
		if (serial.length() <= 1)
			return false;
		
		
		try 
		{
			// Registers 48, 49 and, if requested, 51 get fixed command values with a 200 ms pause
			// after each; any exception stops here so no serial or report is written.
			mbCtrl.writeHoldingRegisters(48, 1,new int[] {17340});
			QuietWrapper.sleep(200L);
			mbCtrl.writeHoldingRegisters(49, 1,new int[] {30755});			
			QuietWrapper.sleep(200L);
			if (resetFlashData)
			{
				mbCtrl.writeHoldingRegisters(51, 1,new int[] {53660});
				QuietWrapper.sleep(200L);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(owner, "Communication error on clear log, data and settings.\r\n" + e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
			return false;
		} 
		
		
		// Packs two characters per 16-bit register, low byte first, keeping only the low 8 bits of
		// each char; for example "AB" gives values[0] = 0x42<<8 | 0x41 = 0x4241. The 16 slots hold
		// at most 32 characters, and unused slots stay 0.
		int[] values = new int[16];
		if (serial != null)
		{
			for (int i=0; i<serial.length(); i++)
			{
				char c = serial.charAt(i);
				if (i%2 == 0)
				{
					values[i/2] += c & 0xFF;
				}
				else
				{
					values[i/2] += (c & 0xFF)<<8;
				}
			}
	
			try
			{
				// Register 50 is set to a fixed value before the 16 serial registers at 32 are
				// written and is reset to 0 afterwards.
				mbCtrl.writeHoldingRegisters(50, 1,new int[] {23521});
				mbCtrl.writeHoldingRegisters(32, values.length, values);
				mbCtrl.writeHoldingRegisters(50, 1,new int[] {0});
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(owner, "Commincation error on write serial.\r\n" + e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
	
		}
		
		 // Reached only after the serial write succeeded, so a failed write does not use up a
		 // serial number.
		 dlgSerial.incrementProgressiveNumber();
		
		String strReport = "SW version:\t" + swVersion + "\r\n";
		strReport += "FW Bootloader version:\t" + bootIdentification.getVersionAndBuildTimeString() + "\r\n";
		strReport += "FW Main version:\t" + mainIdentification.getVersionAndBuildTimeString() + "\r\n";
		strReport += "Device:\t" + deviceName + "\r\n";
		strReport += "Serial:\t" + serial + "\r\n";
		strReport += "Date:\t" + (new SimpleDateFormat("yyyy-MM-dd '@' HH:mm:ss")).format(new Date()) + "\r\n";
		
		strReport += "\r\nTest\tTime\tResult\tMessage";
		strReport += "\tValues";
		strReport += "\r\n";
		
		for (Test test : tests)
		{
			strReport += test.getName();
			strReport += "\t";
			strReport += test.getTestDateString();
			strReport += "\t";
			strReport += test.getResult();	
			strReport += "\t";
			// Commas in the message become semicolons; fields are separated by tabs and lines end
			// in CRLF.
			strReport += test.getResultMessage().replace(',', ';');
			int counter = 0;
			for (TestValue value : test.getValues())
			{
				// The first value stays on the test's row; each further value starts a new line
				// with four tabs so it lines up under the Values column.
				if (counter > 0)strReport += "\r\n\t\t\t\t"; else strReport += "\t";
				counter++;
				strReport += value.getName() + ":\t" + value.getValueString() + value.getUnit();
			}
			strReport += "\r\n";
		}

		File file = new File (reportPath + "/" + getFileName(serial, deviceName));
		// Creates the report folder if needed; the finally block closes the writer even when write
		// throws.
		file.getParentFile().mkdirs();
		try
		{
			FileWriter w = new FileWriter(file);  
			try
			{
				w.write(strReport);
			}
			finally
			{
				w.close();
			}
			JOptionPane.showMessageDialog(owner, "Report saved in " + file.getAbsolutePath() , "Report", JOptionPane.INFORMATION_MESSAGE);
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(owner, "Could not save report.\r\n" + e.getMessage() , "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	
	}

	/**
	 * Uses the same byte packing and register 50 sequence as saveReport, but returns true only
	 * when a write throws, and false both on success and for a null serial.
	 */
	public static boolean writeSerial(ModbusCtrl mbCtrl, String serial) 
	{
		int[] values = new int[16];
		if (serial != null)
		{
			for (int i=0; i<serial.length(); i++)
			{
				char c = serial.charAt(i);
				if (i%2 == 0)
				{
					values[i/2] += c & 0xFF;
				}
				else
				{
					values[i/2] += (c & 0xFF)<<8;
				}
			}
	
			try
			{
				mbCtrl.writeHoldingRegisters(50, 1,new int[] {23521});
				mbCtrl.writeHoldingRegisters(32, values.length, values);
				mbCtrl.writeHoldingRegisters(50, 1,new int[] {0});
				return false;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return true;
			}
	
		}		
		return false;
	}
}
