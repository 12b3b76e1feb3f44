/*
 * Maps numeric packet command codes to named commands, with a reverse lookup table built once when
 * the enum loads.
 */
package com.pelderen.examples.stm32f3discovery.model;

import java.util.TreeMap;

public enum Cmd
{
    GET_LEDS(0x0010), // Get Leds status
    SET_LEDS(0x0011), // Set Leds status
    CMD_GET_ACC_XYZ(0x0012),
    CMD_GET_ADC(0x0013),
    UNDEFINED(0xFFFF),
    ;

    private final int mValue;
    private static TreeMap<Integer, Cmd> mMap = new TreeMap<Integer, Cmd>();

    Cmd(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }
    
    /**
     * Runs after all constants exist, filling the map keyed by each constant's code.
     */
    static
    {
        for (Cmd cmd : Cmd.values())
        {
            mMap.put(cmd.getValue(), cmd);
        }
    }
    
    /**
     * Returns UNDEFINED rather than null for unknown codes, e.g. 0x0012 gives CMD_GET_ACC_XYZ and
     * 0x0020 gives UNDEFINED.
     */
    public static Cmd lookup(int value)
    {
        Cmd c = mMap.get(value);
        if (c == null)
        {
            return Cmd.UNDEFINED;
        }
        return c;
    }
}
