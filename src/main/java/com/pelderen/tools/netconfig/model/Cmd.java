/*
 * Maps one-byte command codes to named commands; each reply code is its request code plus one, and
 * lookup turns a received code back into a constant.
 */
package com.pelderen.tools.netconfig.model;

import java.util.TreeMap;

public enum Cmd
{
    READ_CONFIG(0x10),
    READ_CONFIG_REPLY(0x11),
    WRITE_CONFIG(0x12),
    WRITE_CONFIG_REPLY(0x13),
    WRITE_CONFIG_EXCEPT_MAC(0x14),
    WRITE_CONFIG_EXCEPT_MAC_REPLY(0x15),

    UNDEFINED(0xFF);

    private final int mValue;

    private Cmd(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }

    /**
     * Built when the class loads, after every constant exists, so each constant is keyed by its
     * code.
     */
    @SuppressWarnings("serial")
    static private TreeMap<Integer, Cmd> mMap = new TreeMap<Integer, Cmd>()
    {
        {
            for (Cmd cmd : Cmd.values())
                put(cmd.getValue(), cmd);
        }
    };

    public static Cmd lookup(int i)
    {
        Cmd cmd = mMap.get(i);
        // An unknown code such as 0x20 yields UNDEFINED, never null.
        if (cmd == null)
            return UNDEFINED;
        return cmd;
    }
}
