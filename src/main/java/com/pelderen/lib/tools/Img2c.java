/*
 * A Swing window loads a PNG, previews it at its natural size on white or on a checkerboard, and
 * on Convert writes a C++ source file holding a UiImage initializer plus an array of pixel values.
 * The open handler fills mImage and mImageName, which the convert handler and the preview panel
 * read; nothing is converted or drawn until an image has loaded. The chosen Format sets the array
 * element type, how each pixel is encoded and whether a palette name is referenced.
 */
package com.pelderen.lib.tools;

import com.pelderen.lib.DlgFileChooser;
import com.ixnorel.lib.common.IxnorelLookAndFeel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class Img2c extends JFrame {

    private static final long serialVersionUID = -7449023965493426343L;

    /**
     * User preference node named after the lowercased class name; the open dialog gets it with the
     * key KEY_LAST_PATH, while the save dialog is given none.
     */
    private final Preferences mPrefs;
    /**
     * Stays null until a file is read; ImageIO.read also returns null when no reader accepts the
     * file, which leaves Convert and painting doing nothing.
     */
    BufferedImage mImage = null;
    String mImageName;
    private JPanel mPanelDraw;
    private JCheckBox mCheckChessBackground;
    private JComboBox<Format> mComboFormat;

    public Img2c() {
	setPreferredSize(new Dimension(800, 600));
	setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	initComponents();
	pack();
	mPrefs = Preferences.userRoot().node(this.getClass().getName().toLowerCase());
    }

    public void onBtnOpen() {
	File file = DlgFileChooser.openFile(this, mPrefs, "KEY_LAST_PATH", "PNG file", "png");
	if (file == null)
	    return;
	try {

	    mImage = ImageIO.read(file);
	    // For example logo.png becomes IMG_LOGO.PNG and then IMG_LOGO; this is the default C
	    // identifier offered by Convert.
	    mImageName = "IMG_" + file.getName().toUpperCase();
	    if (mImageName.lastIndexOf('.') >= 0)
		mImageName = mImageName.substring(0, mImageName.lastIndexOf('.'));
	    invalidate();
	    repaint();

	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    public void onBtnConvert() {
	if (mImage == null)
	    return;

	// Prefilled with the current name; Cancel returns null and stops the conversion.
	mImageName = JOptionPane.showInputDialog(this, "Image name: ",mImageName );
	if (mImageName == null)
	    return;

	File fileOut = DlgFileChooser.saveFile(this, null, null, "C++ file", "cpp");
	if (fileOut == null)
	    return;

	String typeSize = null;

	int width = mImage.getWidth();
	int height = mImage.getHeight();
	Map<Integer, Color> lut = new HashMap<>();

	// The combo model is built from Format.values(), so the selection is always a Format, the
	// first constant by default.
	Format format = (Format) mComboFormat.getSelectedItem();
	int pixelBitSize = format.getPixelBitSize();
	boolean hasPalette = format.getHasPalette();

	// Every Format uses 1, 4, 8, 16 or 32 bits; sub-byte formats share uint8_t because several
	// pixels are packed per element.
	switch (pixelBitSize) {
	    case 1:
	    case 4:
	    case 8:
		typeSize = "uint8_t";
		break;
	    case 16:
		typeSize = "uint16_t";
		break;
	    case 32:
		typeSize = "uint32_t";
		break;
	    default:
		return;
	}
	FileWriter writer = null;
	try {
	    writer = new FileWriter(fileOut);
	    {

		writer.write("//Generated using com.pelderen.lib.tools.Img2c\r\n");
		writer.write("#include \"UiImage.hpp\"\r\n\r\n");
		// Integer division, e.g. a 16x16 RGB565 image gives 16*16*16/8 = 512 bytes.
		writer.write("//Bitfield size= " + ((width * height * pixelBitSize) / 8) + "bytes\r\n\r\n");
		writer.write("extern const UiImage " + mImageName + ";\r\n");
		writer.write("extern const " + typeSize + " bits" + mImageName + "[];\r\n\r\n");
		writer.write("const UiImage " + mImageName + "= (UiImage){\r\n");
		// The enum constant's name is written verbatim as UiImage::NAME, so renaming a constant
		// changes the generated code.
		writer.write("    UiImage::" + format + ",//mType\r\n");
		writer.write("    " + width + ",//mWidth\r\n");
		writer.write("    " + height + ",//mHeight\r\n");
		writer.write("    bits" + mImageName + ",//mBitfield\r\n");
		// The palette identifier is referenced only for formats flagged with a palette; otherwise
		// 0 is emitted.
		writer.write("    " + (hasPalette ? "lut" + mImageName : "0") + "//mPalette\r\n");
		writer.write("};\r\n\r\n");

		writer.write("const " + typeSize + " bits" + mImageName + "[] = {\r\n    ");
		int value = 0;
		int c = 0;
		int byteCount = 0;
		for (int y = 0; y < height; y++) {
		    // c counts pixels over the whole image rather than per row, so line breaks and bit
		    // packing run across row ends without padding.
		    for (int x = 0; x < width; x++, c++) {
			// The true flag keeps the alpha byte from getRGB.
			Color color = new Color(mImage.getRGB(x, y), true);
			// Distinct ARGB values are collected once each, keyed by their packed int, and only
			// for palette formats.
			if (hasPalette && lut.get(color.getRGB()) == null) {
			    lut.put(color.getRGB(), color);
			}

			switch (format) {
			    case ARGB8888:
				value = color.getRGB();
				// Values are comma separated, with a line break every 8 values; the first value
				// has no leading separator.
				if (c > 0) {
				    if (c % 8 == 0)
					writer.write(",//\r\n    ");
				    else
					writer.write(", ");
				}
				writer.write(String.format("0x%08X", value));
				break;
			    case RGB888:
				// Alpha is masked off but the value still fills a 32-bit element and is printed
				// with 8 hex digits.
				value = color.getRGB() & 0x00FFFFFF;
				if (c > 0) {
				    if (c % 8 == 0)
					writer.write(",//\r\n    ");
				    else
					writer.write(", ");
				}
				writer.write(String.format("0x%08X", value));
				break;
			    case RGB565:
				// Keep the top 5/6/5 bits of red/green/blue
				value = (color.getRed() & 0xF8) << 8;
				// Example: RGB (255,128,64) gives 0xF800 + 0x0400 + 0x08 = 0xFC08.
				value += (color.getGreen() & 0xFC) << 3;
				value += color.getBlue() >> 3;

				if (c > 0) {
				    if (c % 8 == 0)
					writer.write(",//\r\n    ");
				    else
					writer.write(", ");
				}
				writer.write(String.format("0x%04X", value));
				break;
			    case ARGB1555:
				JOptionPane.showMessageDialog(this, "ARGB1555 not implemented yet");
				return;
			    case ARGB4444:
				JOptionPane.showMessageDialog(this, "ARGB4444 not implemented yet");
				return;
			    case L8:
				JOptionPane.showMessageDialog(this, "L8 not implemented yet");
				return;
			    case AL44:
				JOptionPane.showMessageDialog(this, "AL44 not implemented yet");
				return;
			    case AL88:
				JOptionPane.showMessageDialog(this, "AL88 not implemented yet");
				return;
			    case L4:
				JOptionPane.showMessageDialog(this, "L4 not implemented yet");
				return;
			    case A8:
				value = color.getAlpha();
				if (c > 0) {
				    if (c % 8 == 0)
					writer.write(",//\r\n    ");
				    else
					writer.write(", ");
				}
				writer.write(String.format("0x%02X", value));
				break;
			    case A4:
			    case A1:
				// Several pixels are packed into one byte; flush it when a new byte starts
				int alpha = color.getAlpha() >> (8 - pixelBitSize);
				// True at the first pixel of each byte: every 8th pixel for A1, every 2nd for A4.
				// The byte finished so far is written then, after a separator that breaks the line
				// every 16 bytes.
				if ((c * pixelBitSize) % 8 == 0) {
				    if (byteCount >= 1) {
					if (byteCount % 16 == 0)
					    writer.write(",//\r\n    ");
					else
					    writer.write(String.format(", ", value));
				    }
				    if (c > 0) {
					writer.write(String.format("0x%02X", value));
					byteCount++;
					value = 0;
				    }
				}
				// Pixels fill each byte from the low bits up, so in A4 pixel 0 sits in bits 0-3
				// and pixel 1 in bits 4-7.
				value += alpha << ((c * pixelBitSize) % 8);
				break;
			}
		    }
		}
		// The last byte is never flushed inside the loop, so it is written here; with no earlier
		// bytes (e.g. an image of up to 8 pixels in A1) no leading comma is needed.
		if (pixelBitSize < 8)
		    writer.write(String.format(byteCount > 0 ? ", 0x%02X" : "0x%02X", value));
		writer.write("//\r\n};\r\n\r\n");

		writer.close();
	    }

	} catch (IOException e) {
	    e.printStackTrace();
	} finally {
	    // Closes the writer when an exception skipped the close above; closing an already closed
	    // Writer has no effect.
	    if (writer != null) {
		try {
		    writer.close();
		} catch (IOException e) {
		}
	    }
	}
    }

    private void initComponents() {
	GridBagLayout gridBagLayout = new GridBagLayout();
	// Five columns and three rows; columns 2 and 4 take spare width, and row 2, holding the
	// preview panel, takes spare height.
	gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0, 0, 0 };
	gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0 };
	gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE };
	gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 1.0, Double.MIN_VALUE };
	getContentPane().setLayout(gridBagLayout);

	JButton btnOpen = new JButton("Open");
	GridBagConstraints gbc_btnOpen = new GridBagConstraints();
	gbc_btnOpen.fill = GridBagConstraints.HORIZONTAL;
	gbc_btnOpen.insets = new Insets(0, 0, 5, 5);
	gbc_btnOpen.gridx = 0;
	gbc_btnOpen.gridy = 0;
	getContentPane().add(btnOpen, gbc_btnOpen);
	btnOpen.addActionListener(new ActionListener() {

	    @Override
	    public void actionPerformed(ActionEvent e) {
		onBtnOpen();
	    }
	});

	JButton btnConvert = new JButton("Convert");
	btnConvert.addActionListener(new ActionListener() {

	    @Override
	    public void actionPerformed(ActionEvent e) {
		onBtnConvert();
	    }
	});
	GridBagConstraints gbc_btnConvert = new GridBagConstraints();
	gbc_btnConvert.insets = new Insets(0, 0, 5, 5);
	gbc_btnConvert.gridx = 1;
	gbc_btnConvert.gridy = 0;
	getContentPane().add(btnConvert, gbc_btnConvert);

	JLabel lblFormat = new JLabel("Format:");
	GridBagConstraints gbc_lblFormat = new GridBagConstraints();
	gbc_lblFormat.fill = GridBagConstraints.HORIZONTAL;
	gbc_lblFormat.insets = new Insets(0, 0, 5, 5);
	gbc_lblFormat.gridx = 0;
	gbc_lblFormat.gridy = 1;
	getContentPane().add(lblFormat, gbc_lblFormat);

	mComboFormat = new JComboBox<Format>();
	mComboFormat.setModel(new DefaultComboBoxModel<Format>(Format.values()));
	GridBagConstraints gbc_mComboFormat = new GridBagConstraints();
	gbc_mComboFormat.gridwidth = 2;
	gbc_mComboFormat.insets = new Insets(0, 0, 5, 5);
	gbc_mComboFormat.fill = GridBagConstraints.HORIZONTAL;
	gbc_mComboFormat.gridx = 1;
	gbc_mComboFormat.gridy = 1;
	getContentPane().add(mComboFormat, gbc_mComboFormat);
	
	mCheckChessBackground = new JCheckBox("Chess background");
	// Toggling the checkbox only repaints the preview; the generated file is unaffected.
	mCheckChessBackground.addItemListener(new ItemListener() {
		
	    @Override
	    public void itemStateChanged(ItemEvent e) {
		invalidate();
		repaint();
	    }
	});
	GridBagConstraints gbc_mCheckChessBackground = new GridBagConstraints();
	gbc_mCheckChessBackground.fill = GridBagConstraints.HORIZONTAL;
	gbc_mCheckChessBackground.insets = new Insets(0, 0, 5, 0);
	gbc_mCheckChessBackground.gridx = 4;
	gbc_mCheckChessBackground.gridy = 1;
	getContentPane().add(mCheckChessBackground, gbc_mCheckChessBackground);

	mPanelDraw = new JPanel() {
	    private static final long serialVersionUID = 2783771369890194973L;

	    @Override
	    public void paintComponent(Graphics g) {
		// Draw background
		if (mImage != null) {

		    Rectangle r = new Rectangle(mImage.getWidth(), mImage.getHeight());
		    if (mCheckChessBackground.isSelected()) {
			int s = 4;
			// Squares are 4 pixels; rows where y is a multiple of 8 start one square in, so filled
			// squares alternate and cover only the image rectangle, in the graphics context's
			// current colour.
			for (int y = r.y / s; y < r.y + r.height; y += s) {
			    int o = (y % (2 * s)) == 0 ? s : 0;
			    for (int x = (r.x / s) + o; x < r.x + r.width; x += 2 * s) {
				g.fillRect(x, y, s, s);
			    }
			}
		    } else {
			((Graphics2D) g).setPaint(Color.WHITE);
			g.fillRect(0, 0, r.width, r.height);
		    }

		    // Drawn last so transparent pixels show the background painted beneath.
		    g.drawImage(mImage, 0, 0, null);
		}
	    }
	};
	GridBagConstraints gbc_mPanelDraw = new GridBagConstraints();
	gbc_mPanelDraw.fill = GridBagConstraints.BOTH;
	gbc_mPanelDraw.gridwidth = 5;
	gbc_mPanelDraw.gridx = 0;
	gbc_mPanelDraw.gridy = 2;
	getContentPane().add(mPanelDraw, gbc_mPanelDraw);

	this.setVisible(true);

    }

    public static void main(String[] args) {
	// Applied before the frame is built so the new components pick up the look and feel.
	IxnorelLookAndFeel.setAsCurrent();
	new Img2c();
    }

    private static enum Format {
	/**
	 * Each constant carries its bits per pixel and whether it uses a palette; Convert reads both.
	 */
	ARGB8888(32, false), RGB888(32, false), RGB565(16, false), ARGB1555(16, false), ARGB4444(16, false), L8(8, true), AL44(8, true), AL88(16, true), L4(
		4, true), A8(8, false), A4(4, false), A1(1, false);

	int mPixelBitSize;
	boolean mHasPalette;

	private Format(int pixelBitSize, boolean hasPalette) {
	    mPixelBitSize = pixelBitSize;
	    mHasPalette = hasPalette;
	}

	public int getPixelBitSize() {
	    return mPixelBitSize;
	}

	public boolean getHasPalette() {
	    return mHasPalette;
	}
    }

}
