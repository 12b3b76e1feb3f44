/*
 * Picks the native library that matches the running OS and processor, copies it from the classpath
 * resources to a temporary file and loads it with System.load, all inside the constructor. The
 * lowercased os.name and os.arch strings decide both the resource folder and the extension.
 * getFileName then reports where the extracted copy was written.
 */
package com.pelderen.lib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

//NATIVE LIBRARY AUTOLOADER FOR MULTIPLATFORM LOADING


public class NativeLibLoader {
	/**
	 * Lowercased with Locale.US so the startsWith checks below give the same result whatever the
	 * default locale is.
	 */
	private final String	osName			= System.getProperty("os.name").toLowerCase(Locale.US);
	private final String	osArch			= System.getProperty("os.arch").toLowerCase(Locale.US);
	private String			mLibPath		= null;
	private String			mLibName		= null;

	private String			mLibExtention	= null;
	private File			mFileOut;											// THIS WILL BE A FULL PATH TO LOADED LIBRARY

	public NativeLibLoader(String libName) {

		mLibName = libName;
		//STEP 0 PICK THE LIBRARY FOR EACH PLATFORM
		if (osName.toLowerCase().startsWith("windows")) {
			mLibExtention = ".dll";
			// Any architecture string not starting with amd64 or x86_64 goes to the x86 folder.
			if (osArch.toLowerCase().startsWith("amd64") || osArch.toLowerCase().startsWith("x86_64")) {
				mLibPath = "/lib/windows/x64/" + mLibName + mLibExtention;
				System.out.println("loading " + libName + " windows amd64");
			} else {
				mLibPath = "/lib/windows/x86/" + mLibName + mLibExtention;
				System.out.println("loading " + libName + " windows x86");
			}
		} else if (osName.toLowerCase().startsWith("linux")) {

			mLibExtention = ".so";
			if (osArch.toLowerCase().startsWith("amd64") || osArch.toLowerCase().startsWith("x86_64")) {
				// On Linux the resource name gets a lib prefix, so libName "foo" on amd64 becomes
				// /lib/linux/x64/libfoo.so.
				mLibPath = "/lib/linux/x64/lib" + mLibName + mLibExtention;
				System.out.println("loading " + libName + " linux amd64");
			} else {
				mLibPath = "/lib/linux/x86/lib" + mLibName + mLibExtention;
				System.out.println("loading " + libName + " linux x86");
			}

		}

		//STEP 1 OPEN AN INPUT STREAM
		if (mLibPath != null) {
			System.out.println("Opening " + mLibPath);
			InputStream in = getClass().getResourceAsStream(mLibPath);
			System.out.println("Input stream =" + in);
			//OPEN OUTPUT STREAM TEMPORARY FILE
			try {
				// createTempFile puts a generated part between the name and the extension, so each
				// run writes its own file.
				mFileOut = File.createTempFile(mLibName, mLibExtention);
			} catch (IOException e1) {
				e1.printStackTrace();
				// Fallback target is the fixed path tmpdir/lib/name plus extension, which is why
				// the parent directory is created below.
				String n = System.getProperty("java.io.tmpdir") + "/lib";
				File tmpDir = new File(n);
				mFileOut = new File(tmpDir, mLibName + mLibExtention);
			}
			System.out.println("Output stream =" + mFileOut.getAbsolutePath());
			mFileOut.deleteOnExit();
			mFileOut.getParentFile().mkdirs();
			OutputStream out;
			try {
				//STEP 2 COPY THE FILE FROM RESOURCES TO SYSTEM
				out = new FileOutputStream(mFileOut);
				//create buffer and transfer bytes
				int n = 0;
				// read may fill less than the buffer, so exactly n bytes are written each pass
				// until it returns -1.
				byte[] buffer = new byte[4096];
				while ((n = in.read(buffer, 0, buffer.length)) != -1) {
					out.write(buffer, 0, n);
				}
				out.flush();
				// The output is closed before System.load so the whole file is on disk when it is
				// loaded.
				out.close();
				in.close();
				// FINALLY LOAD THE LIBRARY
				System.load(mFileOut.getAbsolutePath());

				System.out.println("loaded " + libName);
			} catch (FileNotFoundException e) {
				// if file exists try and load
				System.load(mFileOut.getAbsolutePath());
				// Reached when the output file could not be opened for writing but a file already
				// at that path loaded.
				System.out.println("loaded " + libName + " on second try" + " [" + e.getMessage() + "]");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

	public String getFileName() {
		return mFileOut.getAbsolutePath();
	}

}
