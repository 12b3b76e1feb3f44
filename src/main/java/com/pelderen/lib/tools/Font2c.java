/*
 * Renders a chosen system font into a hidden image one printable ASCII character at a time and
 * turns the pixel coverage into C source for a UiFont table. The Swing frame collects size,
 * family, style, bits per pixel, antialiasing and top/bottom trim. Every style control goes
 * through getSelectedFont, so the sample label previews the same Font that generation uses.
 * onGenerate then builds three text blocks in one pass over the characters: an offset list, a
 * packed byte array and commented ASCII-art previews. It prints the joined text, copies it to the
 * clipboard and confirms with a dialog.
 */
package com.pelderen.lib.tools;

import com.ixnorel.lib.common.IxnorelLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * All controls are fields, and every listener and getSelectedFont read them, so initComponents
 * must run before anything else touches the frame.
 */
public class Font2c extends JFrame {

	private static final long serialVersionUID = -4721828846286992473L;

	/**
	 * Each constant ties together three values: the label shown in the combo via toString, the
	 * name written into the C output as UiFont::<type>, and the pixel depth used for packing.
	 * Every depth divides 8, which onGenerate relies on so that a byte fills exactly when its bit
	 * counter reaches 8.
	 */
	private enum BitsPerPixel {
		BPP1("1bit", "BIT_PER_PIXEL_1", 1), BPP2("2bit", "BIT_PER_PIXEL_2", 2), BPP4("4bit", "BIT_PER_PIXEL_4",
				4), BPP8("8bit", "BIT_PER_PIXEL_8", 8);

		String mName;
		String mType;
		int mBits;

		private BitsPerPixel(String name, String type, int bits) {
			mName = name;
			mType = type;
			mBits = bits;
		}

		public int getBits() {
			return mBits;
		}

		public String getType() {
			return mType;
		}

		public String toString() {
			return mName;
		}
	}

	/**
	 * Printable ASCII from space through tilde in code order, 95 characters. A character's
	 * position here is its position in the generated offset list and byte array; the string is
	 * also the preview text.
	 */
	String mStrCharList = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
	private JSpinner mSpinnerSize;
	private JComboBox<String> mComboFont;
	private JLabel mLabelExample;
	private JCheckBox mCheckBold;
	private JCheckBox mCheckItalic;
	private JLabel lblBitsPerPixel;
	private JComboBox<BitsPerPixel> mComboBitsPerPixel;
	private JCheckBox mCheckAntialiased;
	private JSpinner mSpinnerTop;
	private JSpinner mSpinnerBottom;

	/**
	 * The preview label keeps its default font until the last line applies the initial control
	 * state: size 8, first family, plain.
	 */
	public Font2c() {

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		initComponents();
		pack();
		setVisible(true);
		mLabelExample.setFont(getSelectedFont());
	}

	public void initComponents() {
		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[] { 0, 0, 0, 0, 500 };
		gbl_panel.rowHeights = new int[] { 32, 32, 0, 0, 32, 32, 0, 0, 0 };
		gbl_panel.columnWeights = new double[] { 0.0, 1.0, 0.0, 0.0, 1.0 };
		gbl_panel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		panel.setLayout(gbl_panel);

		JLabel lblWidth = new JLabel("Size:");
		GridBagConstraints gbc_lblWidth = new GridBagConstraints();
		gbc_lblWidth.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblWidth.insets = new Insets(0, 0, 5, 5);
		gbc_lblWidth.gridx = 0;
		gbc_lblWidth.gridy = 0;
		panel.add(lblWidth, gbc_lblWidth);

		mSpinnerSize = new JSpinner();
		// Size starts at 8 with no lower or upper bound, so whatever integer the spinner holds is
		// passed straight to the Font constructor.
		mSpinnerSize.setModel(new SpinnerNumberModel(Integer.valueOf(8), null, null, Integer.valueOf(1)));
		GridBagConstraints gbc_SpinnerSize = new GridBagConstraints();
		gbc_SpinnerSize.gridwidth = 4;
		gbc_SpinnerSize.fill = GridBagConstraints.HORIZONTAL;
		gbc_SpinnerSize.insets = new Insets(0, 0, 5, 0);
		gbc_SpinnerSize.gridx = 1;
		gbc_SpinnerSize.gridy = 0;
		panel.add(mSpinnerSize, gbc_SpinnerSize);
		mSpinnerSize.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				onSpinnerSizeChanged();
			}
		});

		JLabel lblFont = new JLabel("Font:");
		GridBagConstraints gbc_lblFont = new GridBagConstraints();
		gbc_lblFont.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblFont.insets = new Insets(0, 0, 5, 5);
		gbc_lblFont.gridx = 0;
		gbc_lblFont.gridy = 1;
		panel.add(lblFont, gbc_lblFont);

		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// Family names are listed, and the first one becomes the initial selection.
		String[] envfonts = gEnv.getAvailableFontFamilyNames();
		Vector<String> vector = new Vector<String>();
		for (int i = 0; i < envfonts.length; i++) {
			vector.addElement(envfonts[i]);
		}
		mComboFont = new JComboBox<String>(vector);
		mComboFont.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onComboBoxAction();
			}
		});
		GridBagConstraints gbc_ComboFont = new GridBagConstraints();
		gbc_ComboFont.gridwidth = 4;
		gbc_ComboFont.insets = new Insets(0, 0, 5, 0);
		gbc_ComboFont.fill = GridBagConstraints.HORIZONTAL;
		gbc_ComboFont.gridx = 1;
		gbc_ComboFont.gridy = 1;
		panel.add(mComboFont, gbc_ComboFont);

		mCheckBold = new JCheckBox("Bold");
		mCheckBold.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onCheckBoldAction();
			}
		});

		lblBitsPerPixel = new JLabel("Bits per pixel:");
		GridBagConstraints gbc_lblBitsPerPixel = new GridBagConstraints();
		gbc_lblBitsPerPixel.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblBitsPerPixel.insets = new Insets(0, 0, 5, 5);
		gbc_lblBitsPerPixel.gridx = 0;
		gbc_lblBitsPerPixel.gridy = 2;
		panel.add(lblBitsPerPixel, gbc_lblBitsPerPixel);

		mComboBitsPerPixel = new JComboBox<BitsPerPixel>();
		mComboBitsPerPixel.setModel(new DefaultComboBoxModel<BitsPerPixel>(BitsPerPixel.values()));
		GridBagConstraints gbc_mComboBitsPerPixel = new GridBagConstraints();
		gbc_mComboBitsPerPixel.gridwidth = 4;
		gbc_mComboBitsPerPixel.insets = new Insets(0, 0, 5, 0);
		gbc_mComboBitsPerPixel.fill = GridBagConstraints.HORIZONTAL;
		gbc_mComboBitsPerPixel.gridx = 1;
		gbc_mComboBitsPerPixel.gridy = 2;
		panel.add(mComboBitsPerPixel, gbc_mComboBitsPerPixel);

		JLabel lblTrim = new JLabel("Trim:");
		GridBagConstraints gbc_lblTrim = new GridBagConstraints();
		gbc_lblTrim.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblTrim.insets = new Insets(0, 0, 5, 5);
		gbc_lblTrim.gridx = 0;
		gbc_lblTrim.gridy = 3;
		panel.add(lblTrim, gbc_lblTrim);

		JPanel pnlTrim = new JPanel();
		GridBagConstraints gbc_pnlTrim = new GridBagConstraints();
		gbc_pnlTrim.gridwidth = 4;
		gbc_pnlTrim.insets = new Insets(0, 0, 5, 5);
		gbc_pnlTrim.fill = GridBagConstraints.BOTH;
		gbc_pnlTrim.gridx = 1;
		gbc_pnlTrim.gridy = 3;
		panel.add(pnlTrim, gbc_pnlTrim);
		GridBagLayout gbl_pnlTrim = new GridBagLayout();
		gbl_pnlTrim.columnWidths = new int[] { 0, 48, 16, 0, 48, 0 };
		gbl_pnlTrim.rowHeights = new int[] { 23, 0 };
		gbl_pnlTrim.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		gbl_pnlTrim.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		pnlTrim.setLayout(gbl_pnlTrim);

		JLabel lblTop = new JLabel("Top");
		GridBagConstraints gbc_lblTop = new GridBagConstraints();
		gbc_lblTop.insets = new Insets(0, 0, 0, 5);
		gbc_lblTop.gridx = 0;
		gbc_lblTop.gridy = 0;
		pnlTrim.add(lblTop, gbc_lblTop);

		// Both trim spinners use the default integer model starting at 0; onGenerate reads them to
		// shrink the exported rows.
		mSpinnerTop = new JSpinner();
		mSpinnerTop.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
			}
		});
		GridBagConstraints gbc_SpinnerTop = new GridBagConstraints();
		gbc_SpinnerTop.fill = GridBagConstraints.HORIZONTAL;
		gbc_SpinnerTop.insets = new Insets(0, 0, 0, 5);
		gbc_SpinnerTop.gridx = 1;
		gbc_SpinnerTop.gridy = 0;
		pnlTrim.add(mSpinnerTop, gbc_SpinnerTop);

		JLabel lblBotom = new JLabel("Bottom");
		GridBagConstraints gbc_lblBotom = new GridBagConstraints();
		gbc_lblBotom.insets = new Insets(0, 0, 0, 5);
		gbc_lblBotom.gridx = 3;
		gbc_lblBotom.gridy = 0;
		pnlTrim.add(lblBotom, gbc_lblBotom);

		mSpinnerBottom = new JSpinner();
		GridBagConstraints gbc_SpinnerBottom = new GridBagConstraints();
		gbc_SpinnerBottom.fill = GridBagConstraints.HORIZONTAL;
		gbc_SpinnerBottom.gridx = 4;
		gbc_SpinnerBottom.gridy = 0;
		pnlTrim.add(mSpinnerBottom, gbc_SpinnerBottom);
		// The Bold box was created earlier but is only placed here, in row 4 beside Italic and
		// Antialiased.
		GridBagConstraints gbc_CheckBold = new GridBagConstraints();
		gbc_CheckBold.insets = new Insets(0, 0, 5, 5);
		gbc_CheckBold.gridx = 1;
		gbc_CheckBold.gridy = 4;
		panel.add(mCheckBold, gbc_CheckBold);

		mCheckItalic = new JCheckBox("Italic");
		mCheckItalic.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onCheckItalicAction();
			}
		});
		GridBagConstraints gbc_CheckItalic = new GridBagConstraints();
		gbc_CheckItalic.insets = new Insets(0, 0, 5, 5);
		gbc_CheckItalic.gridx = 2;
		gbc_CheckItalic.gridy = 4;
		panel.add(mCheckItalic, gbc_CheckItalic);

		mCheckAntialiased = new JCheckBox("Antialiased");
		// On by default, but onGenerate ignores it for 1-bit output.
		mCheckAntialiased.setSelected(true);
		GridBagConstraints gbc_mCheckAntialiased = new GridBagConstraints();
		gbc_mCheckAntialiased.insets = new Insets(0, 0, 5, 5);
		gbc_mCheckAntialiased.gridx = 3;
		gbc_mCheckAntialiased.gridy = 4;
		panel.add(mCheckAntialiased, gbc_mCheckAntialiased);

		mLabelExample = new JLabel(mStrCharList);
		GridBagConstraints gbc_mLabelExample = new GridBagConstraints();
		gbc_mLabelExample.gridwidth = 5;
		gbc_mLabelExample.insets = new Insets(0, 0, 5, 0);
		gbc_mLabelExample.gridx = 0;
		gbc_mLabelExample.gridy = 5;
		panel.add(mLabelExample, gbc_mLabelExample);

		JButton btnGenerate = new JButton("Generate C code");
		btnGenerate.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onGenerate();

			}
		});
		GridBagConstraints gbc_btnGenerate = new GridBagConstraints();
		gbc_btnGenerate.insets = new Insets(0, 0, 5, 0);
		gbc_btnGenerate.gridwidth = 5;
		gbc_btnGenerate.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnGenerate.gridx = 0;
		gbc_btnGenerate.gridy = 6;
		panel.add(btnGenerate, gbc_btnGenerate);

	}

	/**
	 * All four style handlers do the same work: rebuild the Font from the current controls and
	 * apply it to the sample label.
	 */
	public void onCheckItalicAction() {
		mLabelExample.setFont(getSelectedFont());
	}

	public void onCheckBoldAction() {
		mLabelExample.setFont(getSelectedFont());
	}

	public void onSpinnerSizeChanged() {
		mLabelExample.setFont(getSelectedFont());
	}

	public void onComboBoxAction() {
		mLabelExample.setFont(getSelectedFont());
	}

	/**
	 * Bold (1) and Italic (2) are separate bits, so adding them equals OR-ing them; with both
	 * checked the style is 3, which is Font.BOLD | Font.ITALIC.
	 */
	private Font getSelectedFont() {
		int size = ((Number) mSpinnerSize.getValue()).intValue();
		int style = Font.PLAIN;
		if (mCheckBold.isSelected()) {
			style += Font.BOLD;
		}
		if (mCheckItalic.isSelected()) {
			style += Font.ITALIC;
		}
		return new Font(mComboFont.getSelectedItem().toString(), style, size);
	}

	public void onGenerate() {
		BitsPerPixel bitsPerPixel = (BitsPerPixel) mComboBitsPerPixel.getSelectedItem();
		Font font = getSelectedFont();
		// The symbol name is built from the font name, size, depth and style. For example, family
		// "Demo Sans" at size 12, 4 bit and bold gives DEMO_SANS_12_4b_bold, so the array is
		// bitsDEMO_SANS_12_4b_bold and the object is FONT_DEMO_SANS_12_4b_bold.
		String fontName = font.getName();
		fontName = fontName.toUpperCase();
		fontName = fontName.replaceAll(" ", "_");
		fontName = fontName + "_" + font.getSize();
		fontName = fontName + "_" + bitsPerPixel.getBits() + "b";
		if (mCheckBold.isSelected()) {
			fontName = fontName + "_bold";
		}
		if (mCheckItalic.isSelected()) {
			fontName = fontName + "_italic";
		}
		String fontBitsName = "bits" + fontName;
		// One 256x256 scratch image is reused for every character, so each glyph width and the
		// trimmed height must stay within 256 pixels for getRGB to read inside it.
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) image.getGraphics();
		// The background is transparent and the paint is opaque black, so after clearRect the
		// alpha channel alone holds each pixel's ink coverage, from 0 for empty to 255 for full.
		g2d.setBackground(new Color(255, 255, 255, 0));
		g2d.setPaint(new Color(0, 0, 0, 255));
		g2d.setFont(font);
		// Antialiasing only matters when a pixel can hold more than on or off; at 1 bit, alpha is
		// reduced to its top bit anyway.
		if (mCheckAntialiased.isSelected() && bitsPerPixel.getBits() > 1) {
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		FontMetrics metrics = g2d.getFontMetrics();
		int ascent = metrics.getAscent();
		int descent = metrics.getDescent();
		int topTrim = ((Number) mSpinnerTop.getValue()).intValue();
		int botTrim = ((Number) mSpinnerBottom.getValue()).intValue();

		// This is the number of rows exported per character: line height minus both trims. For
		// example, ascent 10, descent 3, top 1 and bottom 2 give 10 rows. A height of zero or less
		// exports no rows, leaving only the width byte.
		final int height = ascent + descent - topTrim - botTrim;

		String bitfield = "const uint8_t " + fontBitsName + "[] = {\r\n";
		String objectDefinition = "const UiFont FONT_" + fontName + " = (UiFont){\r\n" + "    " + height
				+ ",// Height\r\n" + "    UiFont::" + bitsPerPixel.getType() + ",//Bits per pixel\r\n"
				+ "{// offset\r\n    ";
		String charBitmapsInAscii = "";
		// Byte index in the array where the current character's record starts; after the loop it
		// equals the total array size.
		int offset = 0;
		for (int i = 0; i < mStrCharList.length(); i++) {
			char c = mStrCharList.charAt(i);
			int width = metrics.charWidth(c);
			int byteSize = 0;
			// Restores the transparent background so the previous glyph does not bleed into this
			// one.
			g2d.clearRect(0, 0, 256, 256);
			// Putting the baseline at ascent minus top trim shifts the glyph up by the trim, so
			// image row 0 is the first kept row; the bottom trim just ends the row loop earlier.
			g2d.drawString(String.format("%c", c), 0, ascent - topTrim);

			// Each record starts with one byte holding the character's advance width, and byteSize
			// counts it.
			byteSize++;
			bitfield += String.format("0x%02X", width);
			charBitmapsInAscii += "//  " + c + String.format(" 0x%02X", (int) c);
			// Pixels are packed continuously across row boundaries within a character; only the
			// end of a character flushes a partial byte.
			int bitCounter = 0, value = 0;
			int bits = bitsPerPixel.getBits();

			for (int y = 0; y < height; y++) {
				charBitmapsInAscii += "\r\n//  ";
				for (int x = 0; x < width; x++) {
					Color color = new Color(image.getRGB(x, y), true);
					int alpha = color.getAlpha();
					if (bits == 1) {
						if (alpha < 128) {
							charBitmapsInAscii += "-";
						} else {
							charBitmapsInAscii += "X";
						}
					} else {
						// The preview shows the top four alpha bits as one hex digit per pixel,
						// whether the depth is 2, 4 or 8.
						charBitmapsInAscii += String.format("%X", (alpha >> 4) & 0xFF);
					}

					// Pack the top bits of the alpha value into the current byte, most significant first
					value += (alpha >> bitCounter);
					bitCounter += bits;
					// The mask keeps only the bits filled so far. At 4 bits, alpha 0xB7 then 0x42
					// works like this: the first pixel gives 0xB7, masked by 0xF0 to 0xB0; the
					// second adds 0x04 for 0xB4, the mask 0xFF keeps it, and the byte is written.
					// At 1 bit, each step keeps one more bit, so eight pixels' top alpha bits land
					// in bits 7 down to 0.
					value &= 0xFF << (8 - bitCounter);
					if (bitCounter == 8) {
						byteSize++;
						bitfield += String.format(", 0x%02X", value);
						bitCounter = 0;
						value = 0;
					}
				}
			}
			charBitmapsInAscii += "\r\n\r\n";
			// Flushes a partly filled byte at the end of a character, with its unused low bits
			// zero. For example, 1 bit, width 5 and height 10 give 50 bits: six full bytes plus
			// one holding 2 bits, so byteSize is 1 + 7 = 8.
			if (bitCounter != 0) {
				byteSize++;
				bitfield += String.format(", 0x%02X", value);
			}
			// No comma after the last character, so the array initializer closes cleanly.
			if ((i + 1) < mStrCharList.length())
				bitfield += ",";
			bitfield += " // char: " + c + " - offset:" + offset + " - width:" + width + " -  height:" + height
					+ "\r\n";
			// Offsets are written eight per line in four-digit hex, and the first one has no
			// leading comma.
			if (i > 0) {
				if (i % 8 == 0)
					objectDefinition += String.format(",\r\n    0x%04X", offset);
				else
					objectDefinition += String.format(", 0x%04X", offset);
			} else {
				objectDefinition += String.format("0x%04X", offset);
			}
			// Moves past the width byte and the data bytes, so the next offset points at the next
			// record.
			offset += byteSize;
		}
		bitfield += "};\r\n\r\n";
		objectDefinition += "\r\n}," + "\r\n    " + fontBitsName + "//bitfield" + "\r\n};" + "\r\n\r\n";

		String forwardDeclaration = "extern const uint8_t " + fontBitsName + "[];\r\n" + "extern const UiFont FONT_"
				+ fontName + ";\r\n\r\n";
		// Assembles the file in order: header comment and include, total byte size, forward
		// declarations, the UiFont object, the array, then the previews. Every line ends in CRLF.
		String fileContent = "//Generated using com.pelderen.lib.tools.Font2c\r\n#include \"UiFont.hpp\"\r\n\r\n"
				+ "//Bitfield size=" + offset + "bytes\r\n\r\n" + forwardDeclaration + objectDefinition + bitfield
				+ charBitmapsInAscii;
		// Output goes to standard output and to the system clipboard; the dialog only confirms the
		// copy.
		System.out.println(fileContent);
		StringSelection stringSelection = new StringSelection(fileContent);
		Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
		clpbrd.setContents(stringSelection, null);
		JOptionPane.showMessageDialog(this, "Content copied to clipboard");
		g2d.dispose();
	}

	public static void main(String[] args) {
		IxnorelLookAndFeel.setAsCurrent();
		new Font2c();
	}
}
