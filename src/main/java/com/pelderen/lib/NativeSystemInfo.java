/*
 * Works out the OS family and processor width once, in a static initializer, and exposes them and
 * the raw lowercased os.name and os.arch strings through static getters. On Windows the width also
 * comes from environment variables rather than from os.arch alone.
 */
package com.pelderen.lib;

import java.util.Locale;
import java.util.logging.Logger;

public class NativeSystemInfo {
	private static final Logger LOGGER = Logger.getLogger("global");

	public static enum OsType {
		WINDOWS, LINUX, IOS, UNKNOWN
	};

	public static enum OsArch {
		x86, x64, UNKNOWN
	};

	private static final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
	private static final String OS_ARCH = System.getProperty("os.arch").toLowerCase(Locale.US);

	private static OsType OS_TYPE;
	private static OsArch ARCH_TYPE;

	static {
		// Detect OS type
		if (OS_NAME.toLowerCase().startsWith("windows")) {
			OS_TYPE = OsType.WINDOWS;
		} else if (OS_NAME.toLowerCase().startsWith("linux")) {
			OS_TYPE = OsType.LINUX;
		} else if (OS_NAME.toLowerCase().startsWith("mac os x")) {
			// A name starting with mac os x is reported as IOS.
			OS_TYPE = OsType.IOS;
		} else {
			OS_TYPE = OsType.UNKNOWN;
		}

		// Detect processor arch type
		if (OS_TYPE == OsType.WINDOWS) {
			String arch = System.getenv("PROCESSOR_ARCHITECTURE");
			// A 32-bit process on 64-bit Windows has PROCESSOR_ARCHITEW6432 set, e.g. x86 JVM with
			// PROCESSOR_ARCHITECTURE x86 and PROCESSOR_ARCHITEW6432 AMD64 gives realArch 64 and so
			// x64.
			String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
			String realArch = arch.endsWith("64") || wow64Arch != null && wow64Arch.endsWith("64") ? "64" : "32";
			if (OS_ARCH.contains("64") || realArch.contains("64")) {
				ARCH_TYPE = OsArch.x64;
			} else {
				ARCH_TYPE = OsArch.x86;
			}
		} else {
			// Any os.arch containing 64, such as amd64 or aarch64, counts as x64, and every other
			// value as x86.
			if (OS_ARCH.contains("64")) {
				ARCH_TYPE = OsArch.x64;
			} else {
				ARCH_TYPE = OsArch.x86;
			}
		}

		LOGGER.info("Running on " + OS_TYPE + " " + ARCH_TYPE);
	}

	public static String getOsName() {
		return OS_NAME;
	}

	public static String getOsArch() {
		return OS_ARCH;
	}

	public static OsType getOsType() {
		return OS_TYPE;
	}

	public static OsArch getArchType() {
		return ARCH_TYPE;
	}

}
