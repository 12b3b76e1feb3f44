/*
 * Opens PDF files with a SumatraPDF executable that is extracted from the classpath into the temp
 * directory once, when the class loads.
 */
package com.ixnorel.lib.common.pdf;

import com.pelderen.lib.FileExtractor;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class PdfReader {
	private static Runtime sRuntime = Runtime.getRuntime();
	private static File sFileSumatraExe = new File(System.getProperty("java.io.tmpdir")
			+ "/ixnorel/doc/reader/SumatraPDF.exe");

	static {
		FileExtractor.extractFile(PdfReader.class.getClassLoader().getResourceAsStream(
				"com/ixnorel/lib/common/pdf/app/SumatraPDF.exe"), sFileSumatraExe);
	}

	public static void openFile(File file) {
		try {
			sRuntime.exec(new String[] { sFileSumatraExe.getAbsolutePath(), file.getAbsolutePath() });
		} catch (IOException e1) {

			// Runs only when exec throws; errors from this desktop fallback are printed, not
			// rethrown.
			try {
				Desktop.getDesktop().open(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
