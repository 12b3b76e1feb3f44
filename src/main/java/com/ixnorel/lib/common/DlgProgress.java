/*
 * Builds a small dialog that shows a centered message label above a horizontal progress bar, both
 * in a single GridBag column. Callers drive it through the exposed bar and label, or replace the
 * message with setText. After construction the dialog never changes them itself.
 */
package com.ixnorel.lib.common;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class DlgProgress extends JDialog
{

	private static final long serialVersionUID = 9081896117389268002L;
	private final JProgressBar mProgressBar;
	private final JLabel mLabel;

	/**
	 * Create the dialog.
	 */
	public DlgProgress(final Window parent, final String message)
	{
		super(parent);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
		// The one column takes all extra width, so the label and the bar stretch when the dialog
		// widens.
		gridBagLayout.columnWeights = new double[] {1.0, Double.MIN_VALUE};
		// Zero row weights keep both rows at their preferred height.
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		mLabel = new JLabel(message);
		mLabel.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gbc_Label = new GridBagConstraints();
		gbc_Label.fill = GridBagConstraints.HORIZONTAL;
		gbc_Label.insets = new Insets(0, 0, 5, 0);
		gbc_Label.gridx = 0;
		gbc_Label.gridy = 0;
		getContentPane().add(mLabel, gbc_Label);

		mProgressBar = new JProgressBar();
		GridBagConstraints gbc_ProgressBar = new GridBagConstraints();
		gbc_ProgressBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_ProgressBar.gridx = 0;
		gbc_ProgressBar.gridy = 1;
		getContentPane().add(mProgressBar, gbc_ProgressBar);
		// A 256-pixel minimum width keeps the bar usable even for a short message, and the later
		// pack cannot shrink the window below it.
		this.setMinimumSize(new Dimension(256, 0));
		// The title-bar close button does nothing, so only the code that opened the dialog can
		// hide it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		pack();
	}


	public JProgressBar getProgressBar()
	{
		return mProgressBar;
	}


	public void setText(final String text)
	{
		mLabel.setText(text);
	}


	public JLabel getLabel()
	{
		return mLabel;
	}
}
