package com.pelderen.lib.stdfu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelderen.lib.usb.LibUsb;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class StdfuTest {

	private static Stdfu connect() throws IOException {
		Stdfu stdfu = new Stdfu();
		stdfu.connect(LibUsb.discoverByVidPid(0x0483, 0xdf11).get(0));
		stdfu.clrStatus();
		return stdfu;
	}

	@Test
	void eraseGoesThroughTheDownloadStates() throws IOException {
		Stdfu stdfu = connect();
		assertEquals("Status=OK, State=DFU_IDLE", String.valueOf(stdfu.getStatus()));
		stdfu.dnloadMassErase();
		assertEquals(Stdfu.State.DFU_DOWNLOAD_SYNC, stdfu.getState());
		assertEquals("Status=OK, State=DFU_DOWNLOAD_BUSY", String.valueOf(stdfu.getStatus()));
		assertEquals("Status=OK, State=DFU_DOWNLOAD_IDLE", String.valueOf(stdfu.getStatus()));
		stdfu.dnloadErase(0x08000000L);
		assertEquals("Status=OK, State=DFU_DOWNLOAD_BUSY", String.valueOf(stdfu.getStatus()));
		assertEquals("Status=OK, State=DFU_DOWNLOAD_IDLE", String.valueOf(stdfu.getStatus()));
		stdfu.close();
	}

	@Test
	void anEraseOutsideTheFlashLeavesTheDeviceInErrorUntilTheStatusIsCleared() throws IOException {
		Stdfu stdfu = connect();
		stdfu.dnloadErase(0x07000000L);
		assertEquals("Status=ERR_TARGET, State=DFU_ERROR", String.valueOf(stdfu.getStatus()));
		assertThrows(IOException.class, () -> stdfu.dnloadMassErase());
		stdfu.clrStatus();
		assertEquals(Stdfu.State.DFU_IDLE, stdfu.getState());
		stdfu.close();
	}
}
