package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileExtractorTest {

	@Test
	void mainCopiesTheClasspathFolderIntoTheTemporaryFolder(@TempDir Path tmp) throws Exception {
		String tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.toString());
		try {
			FileExtractor.main(new String[0]);
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
		String self = "pelderen/lib/FileExtractorTest.class";
		File src = new File(FileExtractor.class.getClassLoader().getResource("com/" + self).toURI());
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(tmp.resolve("test/" + self)));
	}
}
