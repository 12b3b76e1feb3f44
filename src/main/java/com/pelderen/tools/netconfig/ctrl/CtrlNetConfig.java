/*
 * Discovers devices and writes their network configuration over UDP on background threads,
 * reporting progress to registered listeners. discoverDevices sends a READ_CONFIG request with a
 * broadcast MAC from each eligible local interface address and turns each matching reply into a
 * Device. setNetConfig sends one WRITE_CONFIG packet aimed at a single device MAC and waits for
 * one reply. Both send to the address from Pref, or to the limited broadcast address when that is
 * empty, on the port given at construction. Replies are matched to their request by command and
 * header id.
 */
package com.pelderen.tools.netconfig.ctrl;

import com.pelderen.lib.Offset;
import com.pelderen.lib.net.MacAddress;
import com.pelderen.tools.netconfig.model.Cmd;
import com.pelderen.tools.netconfig.model.Device;
import com.pelderen.tools.netconfig.model.Header;
import com.pelderen.tools.netconfig.model.NetConfig;
import com.pelderen.tools.netconfig.model.Pref;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CtrlNetConfig
{
    /**
     * The Started callbacks run on the thread that calls the operation; every other callback runs
     * on the worker thread the operation starts.
     */
    public interface ICtrlNetConfig
    {
        public void onDevicesDiscoverStarted();
        public void onDevicesDiscoverFinished();
        public void onDevicesDiscovered(Device device);
        
        public void onSetConfigStarted();
        public void onSetConfigFinished(boolean isOk);
    }
    
    /**
     * Copy-on-write lets the worker threads iterate while listeners are added or removed from
     * another thread, without a ConcurrentModificationException.
     */
    CopyOnWriteArrayList<ICtrlNetConfig> mListeners = new CopyOnWriteArrayList<ICtrlNetConfig>();

    public void addListener(ICtrlNetConfig listener)
    {
        // Duplicates are ignored, so a listener added twice is still notified once per event.
        if (mListeners.indexOf(listener) == -1)
            mListeners.add(listener);
    }

    public void removeListener(ICtrlNetConfig listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Destination UDP port for every request; the local sockets bind to an ephemeral port instead.
     */
    int mPort;

    public CtrlNetConfig(int port)
    {
        mPort = port;
    }

    /**
     * Returns at once. onDevicesDiscoverFinished fires even when enumerating interfaces or opening
     * a socket throws, but such an exception skips all remaining addresses.
     */
    public void discoverDevices()
    {
        for (ICtrlNetConfig listener : mListeners)
            listener.onDevicesDiscoverStarted();

        new Thread(new Runnable()
        {
            public void run()
            {
                try {
                    Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                    for (NetworkInterface iface : Collections.list(ifaces))
                    {
                        if (iface.isLoopback())
                            continue;
                        List<InterfaceAddress> ifAddress = iface.getInterfaceAddresses();
                        if (ifAddress == null)
                            continue;
                        for (InterfaceAddress ifAddr : ifAddress)
                        {
                            // Each remaining address is probed in turn with its own socket, so
                            // discovery takes at least one receive timeout per address.
                            if ((ifAddr != null) && (!iface.isVirtual()) && (!iface.isPointToPoint()))
                            {
                                InetAddress ifaceAddr = ifAddr.getAddress();
                                // Port 0 picks a free ephemeral port, and binding to the interface
                                // address makes the request leave through that interface, so
                                // replies can be tied to it.
                                DatagramSocket socket = new DatagramSocket(0, ifaceAddr);
                                discoverOnIface(socket, iface.getDisplayName(), ifaceAddr);
                                socket.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                for (ICtrlNetConfig listener : mListeners)
                    listener.onDevicesDiscoverFinished();

            }
        }).start();
    }

    /**
     * Sends one READ_CONFIG request and reports every matching reply until a second passes with no
     * packet. The timeout exception ends both the loop and the method, and any other failure ends
     * them silently too.
     */
    private void discoverOnIface(DatagramSocket socket, String ifaceName, InetAddress ifaceAddr)
    {
        InetAddress broadcastAddress;
        try {
            // An empty preference falls back to the limited broadcast address; otherwise requests
            // go only to the configured host.
            broadcastAddress = InetAddress.getByName(Pref.getDeviceAddr().isEmpty() ? "255.255.255.255" : Pref.getDeviceAddr()); //$NON-NLS-1$
        } catch (UnknownHostException e) {
            return;
        }
        // The broadcast MAC lets every device answer, and the length is 0 because the request
        // carries no payload.
        Header header = new Header(Cmd.READ_CONFIG, MacAddress.BROADCAST, 0);

        byte[] txBuff = new byte[header.getArrayLength()];

        header.setArrayFromFields(txBuff, 0);

        DatagramPacket txPacket = new DatagramPacket(txBuff, txBuff.length, broadcastAddress, mPort);
        try {
            socket.send(txPacket);

            // Must hold a reply header plus its NetConfig; the socket truncates longer datagrams
            // to this size.
            byte[] rxBuff = new byte[534];
            DatagramPacket rxPacket = new DatagramPacket(rxBuff, rxBuff.length, null, 0);

            // The timeout applies to each receive call, so every reply restarts the one-second
            // window.
            socket.setSoTimeout(1000);
            // Collect replies until the receive times out
            while (true)
            {
                socket.receive(rxPacket);
                byte[] data = rxPacket.getData();
                // The shared Offset advances past the 12-byte header, so NetConfig parses from the
                // byte right after it.
                Offset offset = new Offset();
                Header rxHdr = new Header(data, offset);

                // Packets with other commands, or replies to other requests such as an earlier
                // probe, are dropped.
                if ((rxHdr.getCmd() == Cmd.READ_CONFIG_REPLY) && (rxHdr.getId() == header.getId()))
                {
                    NetConfig netConfig = new NetConfig(data, offset);
                    Device device = new Device(ifaceName, ifaceAddr, rxHdr.getMacAddress(), netConfig);

                    for (ICtrlNetConfig listener : mListeners)
                        listener.onDevicesDiscovered(device);
                }
            } // while (true)
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Sends from ifaceAddress and reports true only when the first packet received within five
     * seconds is a WRITE_CONFIG_REPLY with this request's id. A mismatched packet, a timeout or an
     * I/O failure reports false.
     */
    public void setNetConfig(final InetAddress ifaceAddress, final MacAddress dstMac, final NetConfig config)
    {
        for (ICtrlNetConfig listener : mListeners)
            listener.onSetConfigStarted();

        new Thread(new Runnable()
        {
            public void run()
            {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket(0, ifaceAddress);

                    InetAddress broadcastAddress = InetAddress.getByName(Pref.getDeviceAddr().isEmpty() ? "255.255.255.255" : Pref.getDeviceAddr()); //$NON-NLS-1$

                    // The header's length field carries the payload size, so the receiver knows
                    // how many config bytes follow.
                    Header header = new Header(Cmd.WRITE_CONFIG, dstMac, config.getArrayLength());

                    byte[] txBuff = new byte[header.getArrayLength() + config.getArrayLength()];

                    // One Offset runs through both writes, so the config bytes start right after
                    // the 12-byte header.
                    Offset offset = new Offset();
                    header.setArrayFromFields(txBuff, offset);
                    config.setArrayFromFields(txBuff, offset);

                    DatagramPacket txPacket = new DatagramPacket(txBuff, txBuff.length, broadcastAddress, mPort);
                    socket.send(txPacket);

                    byte[] rxBuff = new byte[534];
                    DatagramPacket rxPacket = new DatagramPacket(rxBuff, rxBuff.length, null, 0);

                    // Only one packet is read. A timeout raises SocketTimeoutException, which is
                    // an IOException and reports false below.
                    socket.setSoTimeout(5000);
                    socket.receive(rxPacket);

                    byte[] data = rxPacket.getData();
                    Header rxHdr = new Header(data);
                    if ((rxHdr.getCmd() == Cmd.WRITE_CONFIG_REPLY) && (rxHdr.getId() == header.getId()))
                    {
                        for (ICtrlNetConfig listener : mListeners)
                            listener.onSetConfigFinished(true);
                    }
                    else
                    {
                        for (ICtrlNetConfig listener : mListeners)
                            listener.onSetConfigFinished(false);
                    }
                    socket.close();
                } catch (UnknownHostException e) {
                    socket.close();
                    for (ICtrlNetConfig listener : mListeners)
                        listener.onSetConfigFinished(false);
                } catch (SocketException e) {
                    e.printStackTrace();
                    // The socket can be null here because its constructor itself throws
                    // SocketException.
                    if (socket != null)
                        socket.close();
                    for (ICtrlNetConfig listener : mListeners)
                        listener.onSetConfigFinished(false);
                } catch (IOException e) {
                    e.printStackTrace();
                    socket.close();
                    for (ICtrlNetConfig listener : mListeners)
                        listener.onSetConfigFinished(false);
                }
            }
        }).start();

    }

}
