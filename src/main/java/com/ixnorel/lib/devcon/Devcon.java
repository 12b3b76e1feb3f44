/*
 * Lists serial ports by running an external program and parsing its standard output: on Windows a
 * "devcon" executable with "hwids =ports", and on Linux bash running a shell script that the
 * static initializer copies from resources into a temp file. Each listener buffers stdout and
 * parses it only when the process finishes, adding PortDescriptor entries and then signalling the
 * caller through a one-slot blocking queue that the caller waits on. PortDescriptor pulls VID, PID
 * and MI codes from the device path. For FTDI paths it swaps in the FTDI description and caches it
 * in a static map for later use. restartPort and getPortNames build on the listing.
 */
package com.ixnorel.lib.devcon;

import com.pelderen.lib.FileExtractor;
import com.pelderen.lib.NativeExeLoader;
import com.pelderen.lib.NativeExeLoader.Listener;
import com.pelderen.lib.NativeSystemInfo;
import com.pelderen.lib.NativeSystemInfo.OsType;
import com.ftdi.FTDevice;
import com.ixnorel.lib.common.QuietWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Devcon {
	/**
	 * Matches a parenthesised COM name with one to three digits, such as "(COM12)"; callers strip
	 * the parentheses.
	 */
	public static final Pattern PATTERN_COM_PORT = Pattern.compile("\\(COM[0-9]{1,3}\\)");
	/**
	 * Only the first match in the path is used; the constructor drops the 4-character prefix, so
	 * "VID_0403" yields "0403".
	 */
	public static final Pattern PATTERN_VID = Pattern.compile("VID_[A-Fa-f0-9]{4}");
	public static final Pattern PATTERN_PID = Pattern.compile("PID_[A-Fa-f0-9]{4}");
	public static final Pattern PATTERN_MI = Pattern.compile("MI_[A-Fa-f0-9]{2}");
	
	public static class PortDescriptor {
		String mPath;
		String mName;
		String mCom;
		String mVid;
		String mPid;
		String mMi;
		
		/**
		 * Any code that is absent from the path is stored as an empty string.
		 */
		public PortDescriptor(String path, String name, String com) {
			mPath = path;
			mName = name;
			mCom = com;
			
			//
			// VID
			//
			Matcher vidMatcher = PATTERN_VID.matcher(path);
			if (vidMatcher.find()) {
				String str = vidMatcher.group();
				mVid = str.substring(4);
			} else {
				mVid = "";
			}
			
			//
			// PID
			//
			Matcher pidMatcher = PATTERN_PID.matcher(path);
			if (pidMatcher.find()) {
				String str = pidMatcher.group();
				mPid = str.substring(4);
			} else {
				mPid  = "";
			}
			
			//
			// MI
			//
			Matcher miMatcher = PATTERN_MI.matcher(path);
			if (miMatcher.find()) {
				String str = miMatcher.group();
				// "MI_" is three characters, so "MI_01" yields "01".
				mMi = str.substring(3);
			} else {
				mMi = "";
			}
			
			//
			// FTDI
			//
			// Name is changed to FTDI description if this is an FTDI device.
			if (path.toUpperCase().startsWith("FTDIBUS")) {
				boolean isFound = false;
				try {
					java.util.List<FTDevice> devices = FTDevice.getDevices();
					for (FTDevice device: devices) {
						int comPortNumber = device.getComPortNumber();
						if (("COM" + comPortNumber).compareTo(mCom) == 0) {
							mName = device.getDevDescription() + " (" + mCom + ")";
							// Save name of this FTDI device for later usage when the serial port is hold open by the application.
							if (sMapFtdiNames.containsKey(mPath) == false) {
								sMapFtdiNames.put(path, mName);
							}
							isFound = true;
						}	
					}
				} catch (IOException e) {
				}
				// Use previous name for FTDI devices which can not be accessed.
				if (!isFound) {
					String ftdiName = sMapFtdiNames.get(mPath);
					if (ftdiName != null) {
						mName = ftdiName;
					}
				}
			}
		}
		public String getPath() {
			return mPath;
		}
		public String getName() {
			return mName;
		}
		public String getCom() {
			return mCom;
		}
		public String getVid() {
			return mVid;
		}
		public String getPid() {
			return mPid;
		}
		public String getMi() {
			return mMi;
		}
		
		@Override
		public String toString() {
			String str = "";
			str += mPath;
			str += " - ";
			str += mName;
			if (mVid != null) {
				str += " - VID=" + mVid;
			}
			if (mPid != null) {
				str += " PID=" + mPid;
			}
			if (mMi != null) {
				str += " MI=" + mMi;
			}
			return str;
		}
	}
	
	/**
	 * Keyed by device path and shared by all descriptors for the life of the class.
	 */
	private static Map<String,String> sMapFtdiNames = new HashMap<String,String>();

	private static NativeExeLoader sExe;
	private static File sFileScriptFindTty;
	static {
		if (NativeSystemInfo.getOsType() == OsType.WINDOWS) {
			sExe = new NativeExeLoader("devcon");
		} else if (NativeSystemInfo.getOsType() == OsType.LINUX) {
			sExe = new NativeExeLoader(new File("/bin/bash"));
			InputStream isFindTty = Devcon.class.getResourceAsStream("/com/ixnorel/lib/resources/script/script-find-tty.sh");
			try {
				// "-c <path>" makes bash run the file as a command, which is why execute
				// permission is set below (rwxr-xr-x).
				sFileScriptFindTty = File.createTempFile("script-find-tty", "");
				sFileScriptFindTty.deleteOnExit();
				FileExtractor.extractFile(isFindTty, sFileScriptFindTty);
				isFindTty.close();

				Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
				//add owners permission
				perms.add(PosixFilePermission.OWNER_READ);
				perms.add(PosixFilePermission.OWNER_WRITE);
				perms.add(PosixFilePermission.OWNER_EXECUTE);
				//add group permissions
				perms.add(PosixFilePermission.GROUP_READ);
				perms.add(PosixFilePermission.GROUP_EXECUTE);
				//add others permissions
				perms.add(PosixFilePermission.OTHERS_READ);
				perms.add(PosixFilePermission.OTHERS_EXECUTE);
				
				Files.setPosixFilePermissions(Paths.get(sFileScriptFindTty.getAbsolutePath()), perms);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Returns an empty list on other operating systems. A non-zero exit code also yields an empty
	 * list, because the listener adds entries only on success.
	 */
	public static List<PortDescriptor> listPortsDescriptor() {
		 // Capacity one is enough because each listener offers exactly once, when the process
		 // finishes.
		 final BlockingQueue<Boolean> queue = new ArrayBlockingQueue<Boolean>( 1 );
		 final List<PortDescriptor> ports = new ArrayList<PortDescriptor>();
		 
		if (NativeSystemInfo.getOsType() == OsType.WINDOWS) {
		 
			sExe.executeCommand("hwids =ports", new Listener() {
				String mStrResult = "";
				@Override
				public void onStdout(String line) {
					mStrResult += (line + "\r\n");
				}
				
				@Override
				public void onStderr(String line) {
				}
				
				@Override
				public void onProcessStarted(String path) {
				}
				
				@Override
				public void onProcessFinished(int exitValue) {
					if (exitValue != 0) {
						queue.offer (false);
					} else {
						// Stdout is parsed once the process has finished so that
						// all lines have been received.
						String[] lines = mStrResult.split( "\\r?\\n" );
						
						String path = "";
						if (lines != null) {
							for(String line : lines) {
								if (line.length() > 0) {
									// An unindented line holds the hardware path, and the indented
									// "Name:" lines that follow it belong to that path. For
									// example, "Name: USB Serial Port (COM3)" gives the name "USB
									// Serial Port (COM3)" after substring(6) drops "Name: ", and
									// the COM value "COM3". Each COM match on the line adds a
									// descriptor.
									if (!line.startsWith(" ")) { 
										//This is path
										path = line;
									} else {
										line = line.trim();
										if (line.toUpperCase().startsWith("NAME:")) {
											//this is name
											Matcher matcher = PATTERN_COM_PORT.matcher(line);
											while (matcher.find()) {
												String str = matcher.group();
												str = str.substring(1,str.length()-1);
												ports.add(new PortDescriptor(path, line.substring(6), str));
											}
										}
									}
								}
							}
						}
						
						queue.offer (true);
					}
				}
			});
		} else if (NativeSystemInfo.getOsType() == OsType.LINUX) {
			String command =  "-c " + sFileScriptFindTty.getAbsolutePath();
			sExe.executeCommand(command, new Listener() {
				String mStrResult = "";
				@Override
				public void onStdout(String line) {
					mStrResult += (line + "\r\n");
				}
				
				@Override
				public void onStderr(String line) {
				}
				
				@Override
				public void onProcessStarted(String path) {
				}
				
				@Override
				public void onProcessFinished(int exitValue) {
					if (exitValue != 0) {
						queue.offer (false);
					} else {
						// Stdout is parsed once the process has finished so that
						// all lines have been received.
						String[] lines = mStrResult.split( "\\r?\\n" );
						if (lines != null) {
							for(String line : lines) {
								if (line.length() > 0) {
									line = line.trim();
									if (line.toLowerCase().startsWith("/dev/tty")) {
										// Fields are separated by " | ", and at least four are
										// required. For example, "/dev/ttyUSB0 | a | FT232R | b"
										// gives the name "FT232R (/dev/ttyUSB0)" and the COM value
										// "/dev/ttyUSB0". The whole line becomes the path, so
										// VID/PID parsing runs over it.
										String[] values = line.split("\\ \\|\\ ");
										if ((values != null) && (values.length >= 4)) {
											ports.add(new PortDescriptor(line, values[2] + " (" + values[0] + ")", values[0]));
										}
									}
								}
							}
						}
						
						queue.offer (true);
					}
				}
			});
		} else {
			return ports;
		}
		
		try {
			// Blocks until the listener reports. On interrupt, the interrupt flag is restored and
			// an empty list is returned instead of a partial one.
			queue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return new ArrayList<PortDescriptor>();
		}
		return ports;
	}
	
	/**
	 * On Windows, asks devcon to restart the device by its hardware path and returns true only on
	 * a zero exit code. On Linux nothing is restarted: it waits one second and reports success.
	 * Other systems get false.
	 */
	public static boolean restartPort(final PortDescriptor port) {
		if (NativeSystemInfo.getOsType() == OsType.WINDOWS) {
			final BlockingQueue<Boolean> queue = new ArrayBlockingQueue<Boolean>( 1 );
			String cmd = "restart =ports @\"" + port.getPath() + "\"";
			
			sExe.executeCommand(cmd, new Listener() {
				String mStrResult = "";
				@Override
				public void onStdout(String line) {
					mStrResult += (line + "\r\n");
				}
				
				@Override
				public void onStderr(String line) {
				}
				
				@Override
				public void onProcessStarted(String path) {
				}
				
				@Override
				public void onProcessFinished(int exitValue) {
					System.out.println(mStrResult);
					if (exitValue != 0) {
						queue.offer (false);
					} else {
						queue.offer (true);
					}
				}
			});
			
			try {
				boolean result = queue.take();
		        if (result) { 
		            return true;
		        } else {
		        	return false;
		        }
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
			return false;
		} else if (NativeSystemInfo.getOsType() == OsType.LINUX) {
			QuietWrapper.sleep(1000);
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * The comparison is against the full display name, such as "USB Serial Port (COM3)", not
	 * "COM3". The first equal name wins, and no match returns false.
	 */
	public static boolean restartPort(String portName) {
		List<PortDescriptor> ports = listPortsDescriptor();
		for (PortDescriptor port: ports) {
			if (port.getName().compareTo(portName) == 0) {
				return restartPort(port);
			}
		}
		return false;
	}
	
	/**
	 * Runs a fresh listing each call and returns display names in listing order.
	 */
	public static List<String> getPortNames() {
		 List<PortDescriptor> portsDesc = listPortsDescriptor();
		 List<String> ports = new ArrayList<String>();
		 for (PortDescriptor portDesc: portsDesc) {
			 ports.add(portDesc.getName());
		 }
		 return ports;
	}
	
	/**
	 * "USB Serial Port (COM3)" becomes "COM3"; input without a COM match comes back unchanged, and
	 * null returns null.
	 */
	public static String extractComPortString(String name) {
		if (name == null) return name;
		Matcher matcher = PATTERN_COM_PORT.matcher(name);
		if (matcher.find()) {
			String str = matcher.group();
			return str.substring(1,str.length()-1);
		}
		return name;
	}
	
	public static void main(String[] args) {
		List<PortDescriptor> descriptors = Devcon.listPortsDescriptor();
		for (PortDescriptor descriptor: descriptors) {
			System.out.println(descriptor.toString());
		}
	}

	/**
	 * Reports whether the Windows or Linux executable is present; other systems always get false.
	 */
	public static boolean exists() {
		if (NativeSystemInfo.getOsType() == OsType.WINDOWS) {
			return sExe.exeExists();
		} else if (NativeSystemInfo.getOsType() == OsType.LINUX) {
			return sExe.exeExists();
		} else {
			return false;
		}
	}
	
}
