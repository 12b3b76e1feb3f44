/*
 * Pairs a network configuration with the local interface name, interface address and MAC address
 * it is associated with. The constructor sets all four, each setter replaces one, and toString
 * joins the configuration text with the interface name and address for display.
 */
package com.pelderen.tools.netconfig.model;

import com.pelderen.lib.net.MacAddress;

import java.net.InetAddress;

public class Device
{
    String mIfaceName;
    InetAddress mIfaceAddress;
    MacAddress mMacAddr;
    NetConfig mConfig;
    
    public Device(String ifaceName, InetAddress ifaceAddress, MacAddress macAddr, NetConfig netConfig)
    {
        mIfaceName = ifaceName;
        mIfaceAddress = ifaceAddress;
        mMacAddr = macAddr;
        mConfig = netConfig;
    }

    public String getIfaceName()
    {
        return mIfaceName;
    }

    public void setIfaceName(String ifaceName)
    {
        mIfaceName = ifaceName;
    }

    public InetAddress getIfaceAddress()
    {
        return mIfaceAddress;
    }

    public void setIfaceAddress(InetAddress ifaceAddress)
    {
        mIfaceAddress = ifaceAddress;
    }

    public MacAddress getMacAddr()
    {
        return mMacAddr;
    }

    public void setMacAddr(MacAddress macAddr)
    {
        mMacAddr = macAddr;
    }
    
    public NetConfig getConfig()
    {
        return mConfig;
    }

    public void setConfig(NetConfig config)
    {
        mConfig = config;
    }

    @Override
    public String toString()
    {
        // Yields the configuration text, then " on ", the interface name and the address in
        // parentheses; a null field prints as "null".
        return mConfig + " on " + mIfaceName + "(" + mIfaceAddress + ")";
    }
}
