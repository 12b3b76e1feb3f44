/*
 * Packs and unpacks the 12-byte header that starts every datagram: command, request id, MAC
 * address, key and payload length, in that order. Reading and writing advance an Offset, so a
 * payload can be written or parsed right after the header. Each instance takes the next value of a
 * process-wide counter as its id, which lets a sender match a reply to its request.
 */
package com.pelderen.tools.netconfig.model;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;
import com.pelderen.lib.net.MacAddress;

public class Header extends Structure
{
    /**
     * Written into every outgoing header unless setKey changes it.
     */
    static final int KEY = 0x5A;
    static int sId = 0;
    
    Cmd mCmd = Cmd.UNDEFINED;
    /**
     * Field initializers run before any constructor body, so even a parsed header takes a counter
     * value before the received id replaces it.
     */
    int mId = sId++;
    MacAddress mMacAddress = new MacAddress();
    int mKey = KEY;
    int mLen = 0;

    /**
     * 2+2+6+1+1 = 12 bytes: cmd at bytes 0–1, id at 2–3, MAC at 4–9, key at 10 and len at 11.
     */
    public int getArrayLength()
    {
        // cmd, id, MAC address, key, len
        return 2 + 2 + 6 + 1 + 1;
    }

    public Header(Cmd cmd, MacAddress dstMacAddr, int len)
    {
        mCmd = cmd;
        // The MAC object is stored by reference, so later changes to it show up in this header.
        mMacAddress = dstMacAddr;
        mLen = len;
    }
    /**
     * Parses from the start of the buffer, for callers that need no position after the header.
     */
    public Header(byte[] buffer)
    {
        setFieldsFromArray(buffer, 0);
    }

    public Header(byte[] buffer, Offset offset)
    {
        setFieldsFromArray(buffer, offset);
    }

    public void setArrayFromFields(byte[] buffer, Offset offset)
    {
        Converter.setU16(mCmd.getValue(), buffer, offset);
        Converter.setU16(mId, buffer, offset);
        mMacAddress.setArrayFromFields(buffer, offset);
        Converter.setU8(mKey, buffer, offset);
        Converter.setU8(mLen, buffer, offset);
    }

    public void setFieldsFromArray(byte[] buffer, Offset offset)
    {
        // Same field order as setArrayFromFields, so a header written and then read back gives the
        // same fields.
        mCmd = Cmd.lookup(Converter.getU16(buffer, offset));
        mId = Converter.getU16(buffer, offset);
        mMacAddress.setFieldsFromArray(buffer, offset);
        mKey = Converter.getU8(buffer, offset);
        mLen = Converter.getU8(buffer, offset);
    }
    
    public Cmd getCmd()
    {
        return mCmd;
    }

    public void setCmd(Cmd cmd)
    {
        mCmd = cmd;
    }

    public int getId()
    {
        return mId;
    }
    
    public void setId(int id)
    {
        mId = id;
    }

    public MacAddress getMacAddress()
    {
        return mMacAddress;
    }

    public void setMacAddress(MacAddress macAddress)
    {
        mMacAddress = macAddress;
    }

    public int getKey()
    {
        return mKey;
    }

    public void setKey(int key)
    {
        mKey = key;
    }

    public int getLen()
    {
        return mLen;
    }

    public void setLen(int len)
    {
        this.mLen = len;
    }

    public String toString()
    {
        String str = ""; //$NON-NLS-1$
        str += "Cmd=" + mCmd + ", ";
        str += "Id=" + mId + ", ";
        
        str += "DstMAc=" + mMacAddress + ", ";
        str += "Key=" + mKey + ", ";
        str += "Len=" + mLen;

        return str;
    }
}
