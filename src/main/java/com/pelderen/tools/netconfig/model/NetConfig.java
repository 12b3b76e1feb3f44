/*
 * Holds a device's network settings and converts them to and from a byte array through the
 * Structure base. setArrayFromFields and setFieldsFromArray pass one Offset through the same fixed
 * sequence of calls, so that sequence sets the byte layout. Both methods must keep the same order,
 * or a written array reads back with its fields shifted. The getters return the held IpAddress
 * objects themselves, so changing a returned address changes this configuration.
 */
package com.pelderen.tools.netconfig.model;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;
import com.pelderen.lib.net.IpAddress;

public class NetConfig extends Structure
{
    String mDeviceName = ""; //$NON-NLS-1$
    IpAddress mIpAddr = new IpAddress();
    IpAddress mMask = new IpAddress();
    IpAddress mGatewayIpAddr = new IpAddress();
    IpAddress mDnsIpAddr = new IpAddress();
    boolean mIsDhcpEnabled;

    /**
     * Counts 31 name bytes, four addresses of 4 bytes and one flag byte, 48 in all. The conversion
     * methods below put the addresses before the name, so this total is what must match them, not
     * the order.
     */
    @Override
    public int getArrayLength()
    {
        // device name, four IP addresses, DHCP flag
        return 31 + 4 * 4 + 1;
    }

    public NetConfig()
    {
    }

    /**
     * Decodes starting at position 0 of the buffer.
     */
    public NetConfig(byte[] buffer)
    {
        setFieldsFromArray(buffer, 0);
    }

    /**
     * Decodes from the given offset, so this structure can sit inside a larger buffer.
     */
    public NetConfig(byte[] buffer, Offset offset)
    {
        setFieldsFromArray(buffer, offset);
    }

    public void setArrayFromFields(byte[] buffer, Offset offset)
    {
        mIpAddr.setArrayFromFields(buffer, offset);
        mMask.setArrayFromFields(buffer, offset);
        mGatewayIpAddr.setArrayFromFields(buffer, offset);
        mDnsIpAddr.setArrayFromFields(buffer, offset);
        // The name takes a 31-byte field after the four addresses, the same width the read below
        // uses.
        Converter.setString(mDeviceName, buffer, offset, 31);
        Converter.setBool(mIsDhcpEnabled, buffer, offset);
    }

    public void setFieldsFromArray(byte[] buffer, Offset offset)
    {
        mIpAddr.setFieldsFromArray(buffer, offset);
        mMask.setFieldsFromArray(buffer, offset);
        mGatewayIpAddr.setFieldsFromArray(buffer, offset);
        mDnsIpAddr.setFieldsFromArray(buffer, offset);
        // Read at the same position and width as it is written above, so a stored name
        // round-trips.
        mDeviceName = Converter.getString(buffer, offset, 31);
        mIsDhcpEnabled = Converter.getBool(buffer, offset);
    }

    public String getDeviceName()
    {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName)
    {
        mDeviceName = deviceName;
    }

    public IpAddress getIpAddr()
    {
        return mIpAddr;
    }

    public void setIpAddr(IpAddress ipAddr)
    {
        mIpAddr = ipAddr;
    }

    public IpAddress getMask()
    {
        return mMask;
    }
    
    public void setMask(IpAddress mask)
    {
        mMask = mask;
    }

    public IpAddress getGatewayIpAddr()
    {
        return mGatewayIpAddr;
    }
    
    public void setGatewayIpAddr(IpAddress gatewayIpAddr)
    {
        mGatewayIpAddr = gatewayIpAddr;
    }

    public IpAddress getDnsIpAddr()
    {
        return mDnsIpAddr;
    }
    
    public void setDnsIpAddr(IpAddress dnsIpAddr)
    {
        mDnsIpAddr = dnsIpAddr;
    }

    public boolean isDhcpEnabled()
    {
        return mIsDhcpEnabled;
    }
    
    public void setDhcpEnabled(boolean isDhcpEnabled)
    {
        mIsDhcpEnabled = isDhcpEnabled;
    }
    /**
     * Gives all six fields on one line, e.g. "Name=x, IP addr=..., Mask=..., Gateway=..., DNS=...,
     * DHCP=false".
     */
    public String toString()
    {
        String str = ""; //$NON-NLS-1$
        str += "Name="+mDeviceName + ", ";
        str += "IP addr=" + mIpAddr + ", ";
        str += "Mask=" + mMask + ", ";
        str += "Gateway=" + mGatewayIpAddr + ", ";
        str += "DNS=" + mDnsIpAddr + ", ";
        str += "DHCP=" + mIsDhcpEnabled;

        return str;
    }
}
