package com.pelderen.lib.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class Font2cTest {

	@Test
	void generatedBitfieldHoldsTheDrawnGlyphs() throws Exception {
		Font2c[] frame = new Font2c[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new Font2c());
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			Thread generate = new Thread(frame[0]::onGenerate);
			generate.start();
			// onGenerate ends with a "Content copied to clipboard" message
			JDialog dialog = null;
			for (int i = 0; i < 100 && dialog == null; i++) {
				Thread.sleep(50);
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						dialog = (JDialog) w;
			}
			assertNotNull(dialog);
			SwingUtilities.invokeAndWait(dialog::dispose);
			generate.join(5000);
		} finally {
			System.setOut(out);
			SwingUtilities.invokeAndWait(frame[0]::dispose);
		}
		String[] lines = buffer.toString(StandardCharsets.UTF_8).split("\r\n");
		int glyphs = 0;
		for (String line : lines) {
			int mark = line.indexOf(" // char: ");
			if (mark < 0 || line.startsWith("//"))
				continue;
			char c = line.charAt(mark + 10);
			String[] bytes = line.substring(0, mark).split(",");
			int width = Integer.decode(bytes[0].trim());
			int height = Integer.parseInt(line.substring(line.indexOf("height:") + 7));
			// the 1-bit glyph drawn in comments, packed most significant bit first
			int row = indexOf(lines, "//  " + c + String.format(" 0x%02X", (int) c)) + 1;
			int value = 0, bits = 0, index = 1;
			for (int y = 0; y < height; y++) {
				String pixels = lines[row + y].substring(4);
				assertEquals(width, pixels.length());
				for (int x = 0; x < width; x++) {
					value = (value << 1) | (pixels.charAt(x) == 'X' ? 1 : 0);
					if (++bits == 8) {
						assertEquals(value, Integer.decode(bytes[index++].trim()), "char " + c);
						value = bits = 0;
					}
				}
			}
			if (bits != 0)
				assertEquals(value << (8 - bits), Integer.decode(bytes[index++].trim()), "char " + c);
			assertEquals(bytes.length - (bytes[bytes.length - 1].isBlank() ? 1 : 0), index);
			glyphs++;
		}
		assertEquals(95, glyphs);
		assertTrue(buffer.toString(StandardCharsets.UTF_8).contains("extern const UiFont FONT_"));
	}

	private static int indexOf(String[] lines, String line) {
		for (int i = 0; i < lines.length; i++)
			if (lines[i].equals(line))
				return i;
		throw new AssertionError("no " + line);
	}
}
