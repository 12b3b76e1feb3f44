package com.ixnorel.lib.common.serial.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerialPortOverTcpTest {

	/* On a new machine the folder of the list does not exist yet; a name with a space is kept whole */
	@Test
	void savesAndDeletesAConnection(@TempDir Path dir) {
		SerialPortOverTcp.setConnetionsListFilePath(new File(dir.toFile(), "Ixnorel/connections.txt").getPath());
		SerialPortOverTcp.addConnection("127.0.0.1", 50210, "NEF210 bench");
		SerialPortOverTcp.addConnection("127.0.0.1", 23, "SV");

		SerialPortOverTcp.Connection saved = SerialPortOverTcp.listConections().get(0);
		assertEquals("NEF210 bench", saved.getName());
		assertEquals(50210, saved.getRemotePort());

		SerialPortOverTcp.removeConnection(saved);
		assertEquals(Collections.singletonList("tcp://127.0.0.1:23 [SV]"), SerialPortOverTcp.listConectionsStrings());
		SerialPortOverTcp.setConnetionsListFilePath(System.getProperty("user.home") + "/Ixnorel/serial_over_tcp_connections.txt");
	}
}
