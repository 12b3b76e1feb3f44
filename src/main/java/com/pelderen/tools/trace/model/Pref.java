/*
 * Persists the device address in the per-user preferences node named after this class, and reading
 * returns an empty string until an address is saved.
 */
package com.pelderen.tools.trace.model;

import java.util.prefs.Preferences;

/** Keeps application preferences. */
public class Pref
{
	private static final Preferences PREFS = Preferences.userRoot().node(Pref.class.getName());
	public static String KEY_DEVICE_ADDR = "DEVICE_ADDR";

	public static String getDeviceAddr()
	{
		return PREFS.get(KEY_DEVICE_ADDR, "");
	}

	public static void setDeviceAddr(String deviceAddr)
	{
		PREFS.put(KEY_DEVICE_ADDR, deviceAddr);
	}
}
