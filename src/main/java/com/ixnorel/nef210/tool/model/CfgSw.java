package com.ixnorel.nef210.tool.model;

import java.util.prefs.Preferences;

/** Keeps the software configuration and the application preferences. */
public class CfgSw
{
	private static final Preferences PREFS = Preferences.userRoot().node(CfgSw.class.getName());
	public static String KEY_DEVELOPPER_MODE = "DEVELOPPER_MODE";
	public static String KEY_CHECK_FOR_UPDATE = "CHECK_FOR_UPDATE";

	public static boolean isDevelopperMode()
	{
		return PREFS.getBoolean(KEY_DEVELOPPER_MODE, false);
	}

	public static Preferences getPreferences()
	{
		return PREFS;
	}

	public static boolean isCheckForUpdate()
	{
		return PREFS.getBoolean(KEY_CHECK_FOR_UPDATE, true);
	}

	public static void setIsCheckForUpdate(boolean isCheckForUpdate)
	{
		PREFS.putBoolean(KEY_CHECK_FOR_UPDATE, isCheckForUpdate);
	}
}
