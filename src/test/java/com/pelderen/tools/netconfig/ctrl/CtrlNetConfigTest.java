package com.pelderen.tools.netconfig.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.pelderen.lib.net.IpAddress;
import com.pelderen.lib.net.MacAddress;
import com.pelderen.tools.netconfig.model.Device;
import com.pelderen.tools.netconfig.model.NetConfig;
import com.pelderen.tools.netconfig.model.Pref;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import stubs.board.NetConfigService;

class CtrlNetConfigTest {

	/** Discovers the board the test starts on 127.0.0.1 (device address setting 127.0.0.1), writes it, reads it back. */
	@Test
	void discoversAndWritesABoardOnLoopback() throws Exception {
		assumeTrue(NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.anyMatch(a -> a instanceof Inet4Address && !a.isLoopbackAddress()), "needs a non-loopback IPv4 interface");
		Preferences prefs = Preferences.userRoot().node(Pref.class.getName());
		String saved = prefs.get(Pref.KEY_DEVICE_ADDR, null);
		Pref.setDeviceAddr("127.0.0.1");
		NetConfigService board = new NetConfigService(0);
		board.start();
		try {
			CtrlNetConfig ctrl = new CtrlNetConfig(board.getPort());
			BlockingQueue<Object> events = events(ctrl);

			ctrl.discoverDevices();
			Device device = (Device) events.poll(5, TimeUnit.SECONDS);
			assertEquals("02-00-00-00-F4-01", device.getMacAddr().toString());
			assertEquals("STM32F4DISCOVERY", device.getConfig().getDeviceName());
			assertEquals("192.168.1.100", device.getConfig().getIpAddr().toString());
			assertFinished(events);
			long sockets = openSockets();

			NetConfig config = device.getConfig();
			config.setDeviceName("lab-board");
			config.setIpAddr(new IpAddress(new byte[] { 10, 0, 0, 42 }));
			ctrl.setNetConfig(device.getIfaceAddress(), device.getMacAddr(), config);
			assertEquals(Boolean.TRUE, events.poll(5, TimeUnit.SECONDS));

			ctrl.discoverDevices();
			device = (Device) events.poll(5, TimeUnit.SECONDS);
			assertEquals("lab-board", device.getConfig().getDeviceName());
			assertEquals("10.0.0.42", device.getConfig().getIpAddr().toString());
			assertFinished(events);
			assertTrue(openSockets() <= sockets, "the discovery closes its sockets");
		} finally {
			board.close();
			restoreDeviceAddr(prefs, saved);
		}
	}

	/** A write that cannot be sent (device address unknown, interface address gone) ends not OK. */
	@Test
	void aWriteThatCannotBeSentEndsNotOk() throws Exception {
		Preferences prefs = Preferences.userRoot().node(Pref.class.getName());
		String saved = prefs.get(Pref.KEY_DEVICE_ADDR, null);
		Pref.setDeviceAddr("board.invalid");
		try {
			CtrlNetConfig ctrl = new CtrlNetConfig(56789);
			BlockingQueue<Object> events = events(ctrl);
			ctrl.setNetConfig(InetAddress.getLoopbackAddress(), MacAddress.BROADCAST, new NetConfig());
			assertEquals(Boolean.FALSE, events.poll(5, TimeUnit.SECONDS));
			ctrl.setNetConfig(InetAddress.getByName("203.0.113.9"), MacAddress.BROADCAST, new NetConfig());
			assertEquals(Boolean.FALSE, events.poll(5, TimeUnit.SECONDS));
		} finally {
			restoreDeviceAddr(prefs, saved);
		}
	}

	/** The discovered devices, "finished" after each discovery and the outcome of each write, in order. */
	private static BlockingQueue<Object> events(CtrlNetConfig ctrl) {
		BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		ctrl.addListener(new CtrlNetConfig.ICtrlNetConfig() {
			public void onDevicesDiscoverStarted() {
			}
			public void onDevicesDiscoverFinished() {
				events.add("finished");
			}
			public void onDevicesDiscovered(Device device) {
				events.add(device);
			}
			public void onSetConfigStarted() {
			}
			public void onSetConfigFinished(boolean isOk) {
				events.add(isOk);
			}
		});
		return events;
	}

	private static void restoreDeviceAddr(Preferences prefs, String saved) throws BackingStoreException {
		if (saved == null)
			prefs.remove(Pref.KEY_DEVICE_ADDR);
		else
			prefs.put(Pref.KEY_DEVICE_ADDR, saved);
		prefs.flush();
	}

	/** The sockets this process has open (Linux). */
	private static long openSockets() throws IOException {
		return Files.list(Path.of("/proc/self/fd")).filter(fd -> {
			try {
				return Files.readSymbolicLink(fd).toString().startsWith("socket:");
			} catch (IOException e) {
				return false;
			}
		}).count();
	}

	/** After the devices (one per interface address that reached the board), the discovery says it has finished. */
	private static void assertFinished(BlockingQueue<Object> events) throws InterruptedException {
		Object event;
		while ((event = events.poll(5, TimeUnit.SECONDS)) instanceof Device)
			;
		assertEquals("finished", event);
	}
}
