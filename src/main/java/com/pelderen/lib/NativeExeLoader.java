/*
 * Finds a native executable and runs it asynchronously; the executable is either a given file or a
 * resource for the current OS and CPU copied to the temp directory. The constructors set mFileOut,
 * and exeExists and executeCommand treat null there as no executable. executeCommand starts the
 * process on a background thread and passes output lines and the exit code to a Listener from
 * further threads, so callbacks never arrive on the caller's thread.
 */
package com.pelderen.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.logging.Logger;

public class NativeExeLoader {
	private final static Logger LOGGER=Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
	private String mExePath = null;
	private String mExeName = null;
	private String mExeExtention = null;
	private Runtime mRuntime;
	private File mFileOut;

	/**
	 * Uses the given file as is, without copying it, and leaves the extension null.
	 */
	public NativeExeLoader(File file){		
		mExeName = file.getName();
		mRuntime = Runtime.getRuntime();
		mFileOut = file;
	}
	
	/**
	 * Builds the resource path from OS and architecture: the name tool on 64-bit Windows gives
	 * /lib/windows/x64/tool.exe. On any other OS or architecture the path stays null and mFileOut
	 * is never set.
	 */
	public NativeExeLoader(String libName) {
		mExeName = libName;
		mRuntime = Runtime.getRuntime();

		switch (NativeSystemInfo.getOsType()) {
		case WINDOWS:
			mExeExtention = ".exe";
			switch (NativeSystemInfo.getArchType()) {
			case x86:
				mExePath = "/lib/windows/x86/" + mExeName + mExeExtention;
				break;
			case x64:
				mExePath = "/lib/windows/x64/" + mExeName + mExeExtention;
				break;
			case UNKNOWN:
				break;
			default:
				break;
			}
			break;
		case LINUX:
			mExeExtention = "";
			switch (NativeSystemInfo.getArchType()) {
			case x86:
				mExePath = "/lib/linux/x86/" + mExeName + mExeExtention;
				break;
			case x64:
				mExePath = "/lib/linux/x64/" + mExeName + mExeExtention;
				break;
			case UNKNOWN:
				break;
			default:
				break;
			}			
			break;
		case IOS:
			break;
		case UNKNOWN:
			break;
		default:
			break;
		}
		//Copying file
		if(mExePath!=null){
			InputStream in = getClass().getResourceAsStream(mExePath);
			if(in==null) {LOGGER.warning("File not found "+mExePath); return; }
			// The copy goes to tmpdir/exe under the name plus extension and is marked executable.
			// A later load of the same name overwrites it.
			mFileOut = new File(new File(System.getProperty("java.io.tmpdir")+"/exe"), mExeName + mExeExtention);
			mFileOut.getParentFile().mkdirs();
			OutputStream out;
			try {
				out = new FileOutputStream(mFileOut);
				{
					int n = 0;
					byte[] buffer = new byte[4096];
					while ((n = in.read(buffer, 0, buffer.length)) != -1) {
						out.write(buffer, 0, n);
					}
					out.flush();
					out.close();
					in.close();
					mFileOut.setExecutable(true);
					return;
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}

	/**
	 * Callbacks run on the threads started by executeCommand. onProcessFinished also reports -1
	 * when there is no executable, when exec fails, or when the wait is interrupted.
	 */
	public interface Listener{
		void onStdout(String msg);		
		void onStderr(String msg);	
		void onProcessStarted(String cmd);
		void onProcessFinished(int exitCode);
	}

	public void executeCommand(String parameters, final Listener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mFileOut == null) {
					if (listener != null) {
						listener.onProcessFinished(-1);
					}
					return;
				}

				try {
					final String execCmd = mFileOut.getAbsolutePath() + " " + parameters;
					if (listener != null) {
						listener.onProcessStarted(execCmd);
					}
					//the executable's path is one argument, whatever its spaces; the parameters are split on theirs
					final String[] args = ("path " + parameters).split("\\s+");
					// The placeholder first token keeps the split aligned. Parameters -v in.txt
					// give [path, -v, in.txt], and then the absolute path replaces path. Empty
					// parameters leave just the path.
					args[0] = mFileOut.getAbsolutePath();
					final Process process = mRuntime.exec(args, null);
					
					//stdout
					new Thread(new Runnable() {										
						@Override
						public void run() {
							InputStream stdout = process.getInputStream();
							BufferedReader readerOut = new BufferedReader(new InputStreamReader(stdout));
							try {
								String line;
								while ((line = readerOut.readLine()) != null) {
									if(listener!=null) listener.onStdout(line);
								}
							} catch (IOException e) {
							}
							
							try {
								// The exit code is awaited only after stdout ends, so
								// onProcessFinished follows every onStdout call, though stderr
								// lines may still arrive after it.
								int result = process.waitFor();
								if (listener != null) {
									listener.onProcessFinished(result);
								}
							} catch (InterruptedException e) {
								if (listener != null) {
									listener.onProcessFinished(-1);
								}								
							}
							
						}
					}, "Get stdout").start();
					
					//stderr
					new Thread(new Runnable() {										
						// Stderr is drained on its own thread, so a full error pipe cannot stall
						// the process while stdout is being read.
						@Override
						public void run() {							
							InputStream stderr = process.getErrorStream();
							BufferedReader readerErr = new BufferedReader(new InputStreamReader(stderr));
							try {
								String line;
								while ((line = readerErr.readLine()) != null) {
									if(listener!=null) listener.onStderr(line);
								}
							} catch (IOException e) {
							}
						}
					}, "Get stderr").start();
					
				} catch (IOException e) {
					if (listener != null) {
						listener.onProcessFinished(-1);
					}
				}
			}
		}, "Process").start();
	}

	/**
	 * Reports only whether mFileOut was set; it does not check that the file exists on disk.
	 */
	public boolean exeExists(){
		if(mFileOut!=null){
			return true;
		}
		return false;
	}
}
