/*
 * Persists the last device address between runs in the user's Java preferences, under a node named
 * after this class.
 */
package com.pelderen.tools.netconfig.model;

import java.util.prefs.Preferences;

public class Pref
{
    private static final Preferences PREFS = Preferences.userRoot().node(Pref.class.getName());

    public static String KEY_DEVICE_ADDR = "DEVICE_ADDR";

    public static String getDeviceAddr()
    {
        // Returns an empty string when nothing has been stored yet.
        return PREFS.get(KEY_DEVICE_ADDR, ""); //$NON-NLS-1$
    }

    public static void setDeviceAddr(String addr)
    {
        PREFS.put(KEY_DEVICE_ADDR, addr);
    }
}
