package com.pelderen.lib.com;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PktDissectorTest {

	@Test
	void aPacketSplitAcrossReadsComesWholeAndTwoPacketsInOneReadComeOneByOne() throws IOException {
		byte[] first = new Pkt(0x1234, new byte[] { 1, 2, 3 }).toByteArray();
		assertArrayEquals(new byte[] { 0x34, 0x12, 3, 0, 1, 2, 3 }, first);
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(first);
		both.write(new Pkt(0x21).toByteArray());

		// a link that hands over one byte per read
		InputStream trickle = new ByteArrayInputStream(first) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		Pkt pkt = new PktDissector().dissectPkt(trickle);
		assertEquals(0x1234, pkt.getCmd());
		assertArrayEquals(new byte[] { 1, 2, 3 }, pkt.getData());

		InputStream in = new ByteArrayInputStream(both.toByteArray());
		PktDissector dissector = new PktDissector();
		assertEquals(3, dissector.dissectPkt(in).getDataLen());
		pkt = dissector.dissectPkt(in);
		assertEquals(0x21, pkt.getCmd());
		assertEquals(0, pkt.getDataLen());
	}

	@Test
	void theEndOfTheStreamIsAnIOExceptionAlsoInsideAPacket() {
		PktDissector dissector = new PktDissector();
		assertThrows(IOException.class, () -> dissector.dissectPkt(new ByteArrayInputStream(new byte[0])));
		byte[] cut = Arrays.copyOf(new Pkt(0x10, new byte[] { 1, 0, 1, 1 }).toByteArray(), 6);
		assertThrows(IOException.class, () -> dissector.dissectPkt(new ByteArrayInputStream(cut)));
	}
}
