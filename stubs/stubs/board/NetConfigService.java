/*
 * Stands in for the board's NetConfig service (the embKernel UDP service that the NetConfig program discovers and
 * configures). It keeps one network configuration and answers on 127.0.0.1 only, unicast to the sender:
 * READ_CONFIG with READ_CONFIG_REPLY (its header and configuration), and WRITE_CONFIG addressed to its own MAC with
 * WRITE_CONFIG_REPLY after taking the configuration written. Layouts: netconfig.model.Header and NetConfig.
 */
package stubs.board;

import com.pelderen.lib.Offset;
import com.pelderen.lib.net.IpAddress;
import com.pelderen.lib.net.MacAddress;
import com.pelderen.tools.netconfig.model.Cmd;
import com.pelderen.tools.netconfig.model.Header;
import com.pelderen.tools.netconfig.model.NetConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

public class NetConfigService extends Thread {
	public static final int PORT = 56789;

	private final DatagramSocket mSocket;
	private final MacAddress mMacAddr = new MacAddress(new byte[] { 0x02, 0x00, 0x00, 0x00, (byte) 0xF4, 0x01 });
	private NetConfig mConfig = new NetConfig();

	/** Binds 127.0.0.1:port (0: any free port); start() serves. */
	public NetConfigService(int port) throws SocketException {
		super("NetConfigService");
		setDaemon(true);
		mSocket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		mConfig.setDeviceName("STM32F4DISCOVERY");
		mConfig.setIpAddr(new IpAddress(new byte[] { (byte) 192, (byte) 168, 1, 100 }));
		mConfig.setMask(new IpAddress(new byte[] { (byte) 255, (byte) 255, (byte) 255, 0 }));
		mConfig.setGatewayIpAddr(new IpAddress(new byte[] { (byte) 192, (byte) 168, 1, 1 }));
		mConfig.setDnsIpAddr(new IpAddress(new byte[] { (byte) 192, (byte) 168, 1, 1 }));
	}

	public int getPort() {
		return mSocket.getLocalPort();
	}

	public void close() {
		mSocket.close();
	}

	@Override
	public void run() {
		byte[] rxBuff = new byte[534];
		while (true) {
			DatagramPacket rxPacket = new DatagramPacket(rxBuff, rxBuff.length);
			try {
				mSocket.receive(rxPacket);
			} catch (IOException e) {
				return; // closed
			}
			Offset offset = new Offset();
			Header rxHdr = new Header(rxBuff, offset);
			Header txHdr;
			NetConfig txConfig = null;
			if (rxHdr.getCmd() == Cmd.READ_CONFIG) {
				txHdr = new Header(Cmd.READ_CONFIG_REPLY, mMacAddr, mConfig.getArrayLength());
				txConfig = mConfig;
			} else if (rxHdr.getCmd() == Cmd.WRITE_CONFIG
					&& Arrays.equals(rxHdr.getMacAddress().toByteArray(), mMacAddr.toByteArray())) {
				mConfig = new NetConfig(rxBuff, offset);
				txHdr = new Header(Cmd.WRITE_CONFIG_REPLY, mMacAddr, 0);
			} else {
				continue;
			}
			txHdr.setId(rxHdr.getId());
			byte[] txBuff = new byte[txHdr.getArrayLength() + txHdr.getLen()];
			Offset txOffset = new Offset();
			txHdr.setArrayFromFields(txBuff, txOffset);
			if (txConfig != null)
				txConfig.setArrayFromFields(txBuff, txOffset);
			System.out.println("NetConfigService: " + rxHdr.getCmd() + " from " + rxPacket.getSocketAddress()
					+ " -> " + txHdr.getCmd() + ", " + mConfig);
			try {
				mSocket.send(new DatagramPacket(txBuff, txBuff.length, rxPacket.getSocketAddress()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
