package com.pelderen.lib.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Img2cTest {

	@TempDir
	Path mDir;

	private static <T extends Component> T find(Component c, Class<T> cls, Predicate<T> p) {
		if (cls.isInstance(c) && p.test(cls.cast(c)))
			return cls.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, cls, p);
				if (found != null)
					return found;
			}
		return null;
	}

	private static JDialog dialog() throws InterruptedException {
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return (JDialog) w;
		throw new AssertionError("no dialog");
	}

	/** Runs a button's job on the EDT and answers its file chooser (and, with name==true, its name dialog). */
	private static void click(Runnable job, boolean name, File file) throws Exception {
		CompletableFuture<Void> done = CompletableFuture.runAsync(job, SwingUtilities::invokeLater);
		if (name) {
			JDialog d = dialog();
			SwingUtilities.invokeAndWait(() -> find(d, JButton.class,
					b -> b.getText().equals(UIManager.getString("OptionPane.okButtonText"))).doClick());
		}
		JDialog d = dialog();
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser chooser = find(d, JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		done.get(5, TimeUnit.SECONDS);
	}

	private String convert(Img2c img2c, String format) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> combo = find(img2c.getContentPane(), JComboBox.class, c -> true);
			for (int i = 0; i < combo.getItemCount(); i++)
				if (combo.getItemAt(i).toString().equals(format))
					combo.setSelectedIndex(i);
		});
		File out = mDir.resolve("bits." + format + ".cpp").toFile(); // two dots: still saved under this name
		click(img2c::onBtnConvert, true, out);
		String text = Files.readString(out.toPath());
		return text.substring(text.lastIndexOf("bits"));
	}

	private Img2c open(int size, int... argb) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, size, size, argb, 0, size);
		File png = mDir.resolve("t" + argb.length + ".png").toFile();
		ImageIO.write(image, "png", png);
		Img2c[] img2c = new Img2c[1];
		SwingUtilities.invokeAndWait(() -> img2c[0] = new Img2c());
		click(img2c[0]::onBtnOpen, false, png);
		return img2c[0];
	}

	@Test
	void writesExactlyThePixelsOfANinePixelImage() throws Exception {
		Img2c img2c = open(3, 0xFFFF0000, 0xFF00FF00, 0x000000FF, 0xFFFFFFFF, 0x00000000, 0xFF123456, 0x80808080,
				0x7F00FF00, 0xFFFF8008);
		try {
			assertEquals("bitsIMG_T9[] = {\r\n    0xF800, 0x07E0, 0x001F, 0xFFFF, 0x0000, 0x11AA, 0x8410, 0x07E0,//\r\n"
					+ "    0xFC01//\r\n};\r\n\r\n", convert(img2c, "RGB565"));
			// one bit per pixel, first pixel in bit 0: the ninth pixel starts a second byte
			assertEquals("bitsIMG_T9[] = {\r\n    0x6B, 0x01//\r\n};\r\n\r\n", convert(img2c, "A1"));
		} finally {
			SwingUtilities.invokeAndWait(img2c::dispose);
		}
	}

	@Test
	void writesAnA1ImageOfOneByteAsThatByteAlone() throws Exception {
		Img2c img2c = open(2, 0xFF000000, 0x00000000, 0xFF000000, 0xFF000000);
		try {
			assertEquals("bitsIMG_T4[] = {\r\n    0x0D//\r\n};\r\n\r\n", convert(img2c, "A1"));
		} finally {
			SwingUtilities.invokeAndWait(img2c::dispose);
		}
	}
}
