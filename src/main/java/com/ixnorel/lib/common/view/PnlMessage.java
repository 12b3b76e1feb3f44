/*
 * Shows a raised card with a bold title bar over a body text. Each text sits in its own opaque
 * label with its own background colour, laid out in one column where the body takes the extra
 * height.
 */
package com.ixnorel.lib.common.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

public class PnlMessage extends JPanel { 
	private static final long serialVersionUID = -8653149737286304692L;
	
	private final String mTitle;
	private final String mDescription;

	/**
	 * Read only in initComponents during this constructor, so a subclass that assigns them in its
	 * own constructor runs too late to change the label colours.
	 */
	protected Color mHeaderColor = Color.ORANGE;
	protected Color mBodyColor = Color.YELLOW.brighter();
	
	public PnlMessage(String title, String description) {
		setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, null, null, null));
		
		mTitle = title; 
		mDescription = description;
		
		initComponents();
	}

	void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[2];
		gridBagLayout.rowHeights = new int[3];
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		// Only row 1 has weight, so the title keeps its preferred height and the description
		// absorbs any extra height.
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);

		// The html wrapper makes JLabel render the text as HTML, which also lets long text wrap.
		JLabel lblTitle = new JLabel("<html>"+mTitle+"</html>");
		lblTitle.setHorizontalAlignment(SwingConstants.CENTER);
		lblTitle.setFont(new Font("SansSerif", Font.BOLD, 12));
		lblTitle.setBackground(mHeaderColor);
		// JLabel is not opaque by default, and without this the background colour would not be
		// painted.
		lblTitle.setOpaque(true);
		GridBagConstraints gbc_lblTitle = new GridBagConstraints();
		gbc_lblTitle.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblTitle.gridx = 0;
		gbc_lblTitle.gridy = 0;
		add(lblTitle, gbc_lblTitle);

		JLabel lblDescription = new JLabel("<html>"+mDescription+"</html>");
		lblDescription.setBackground(mBodyColor);
		lblDescription.setOpaque(true);
		GridBagConstraints gbc_lblDescription = new GridBagConstraints();
		gbc_lblDescription.fill = GridBagConstraints.BOTH;
		gbc_lblDescription.gridx = 0;
		gbc_lblDescription.gridy = 1;
		add(lblDescription, gbc_lblDescription);
	}

	protected boolean isActive() {
		return false;
	}

}
