package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParserS19Test {

	private static ParserS19 parse(String s19) throws IOException {
		return new ParserS19(new ByteArrayInputStream(s19.getBytes()));
	}

	@Test
	void readsS3RecordsIntoBlocksSplitAtAddressGaps() throws IOException {
		List<ParserS19.DataBlock> blocks = parse("S0050000686929\r\n" + "S3090800000001020304E4\r\n"
				+ "S307080000040506E1\r\n" + "S30608001000AA37\r\n" + "S70508000000F2\r\n").getBlocks();

		assertEquals(2, blocks.size());
		assertEquals(0x08000000L, blocks.get(0).getStartAddress());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, blocks.get(0).getByteArray());
		assertEquals(0x08001000L, blocks.get(1).getStartAddress());
		assertArrayEquals(new byte[] { (byte) 0xAA }, blocks.get(1).getByteArray());
	}

	@Test
	void refusesARecordWithAWrongChecksum() {
		assertThrows(IOException.class, () -> parse("S3090800000001020304E5\n"));
	}
}
