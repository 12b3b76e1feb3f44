package com.pelderen.lib.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class File2cTest {

	@Test
	void writesTheFilesOfAFolderAsArraysAndATableOrReportsAMissingFolder(@TempDir Path dir) throws Exception {
		Path src = Files.createDirectories(dir.resolve("www/sub"));
		Path a = Files.write(dir.resolve("www/a.txt"), "ABC".getBytes());
		byte[] b = new byte[17];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i + 0xF0);
		Files.write(src.resolve("b.bin"), b);
		a.toFile().setLastModified(1000000000L);
		src.resolve("b.bin").toFile().setLastModified(2000000000L);

		File2c.main(new String[] { dir.resolve("www").toString(), dir.toString(), "webFiles" });

		assertEquals("//Files generated using File2c.java includes in embtools. Dont edit.\r\n\r\n"
				+ "#include \"FsStatic.hpp\"\r\n\r\n" + "extern FsStatic::Entry webFiles[];\r\n",
				Files.readString(dir.resolve("WebFiles.hpp")));
		assertEquals("//Files generated using File2c.java includes in embtools. Dont edit.\r\n\r\n"
				+ "#include \"WebFiles.hpp\"\r\n" + "\r\n//Total files size: 20bytes\r\n"
				+ "\r\n//a.txt (3bytes)\r\n" + "const static uint8_t fileArray0[]={//\r\n" + "0x41,0x42,0x43,\r\n};\r\n"
				+ "\r\n//sub/b.bin (17bytes)\r\n" + "const static uint8_t fileArray1[]={//\r\n"
				+ "0xF0,0xF1,0xF2,0xF3,0xF4,0xF5,0xF6,0xF7,0xF8,0xF9,0xFA,0xFB,0xFC,0xFD,0xFE,0xFF,//0\r\n" + "0x00,\r\n};\r\n"
				+ "\r\nFsStatic::Entry webFiles[]={//\r\n" + "{\"a.txt\",fileArray0,3UL,1000000UL},//\r\n"
				+ "{\"sub/b.bin\",fileArray1,17UL,2000000UL},//\r\n" + "{0,0,0,0}//\r\n" + "};\r\n",
				Files.readString(dir.resolve("WebFiles.cpp")));

		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream saved = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			File2c.main(new String[] { a.toString(), dir.resolve("missing").toString() });
		} finally {
			System.setErr(saved);
		}
		assertTrue(err.toString().contains(dir.resolve("missing").resolve("StaticFiles.hpp").toString()), "a missing folder is reported");
	}
}
