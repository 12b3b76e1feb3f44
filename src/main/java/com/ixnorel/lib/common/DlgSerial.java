/*
 * Presents a modal form that composes a serial string from eight masked parts. Each part starts
 * disabled until its Edit box is ticked. Every text change in any part reruns updateResult, which
 * joins the parts in a fixed order, upper-cases them and shows the string in a bold label.
 * showDialog blocks while the dialog is visible and returns that label's text only when OK closed
 * it. incrementProgressiveNumber rewrites the five-digit part in place, which also refreshes the
 * label through the same listeners.
 */
package com.ixnorel.lib.common;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

public class DlgSerial extends JDialog
{
	/**
	 * Bundles the label, masked text field and Edit checkbox for one part of the serial, and wires
	 * the checkbox to the field's enabled state and every document change to the outer
	 * updateResult.
	 */
	private class Field
	{
		JLabel mLabel;
		JFormattedTextField mTextField;
		JCheckBox mCheckBoxEdit;

		public Field(final String name, final String value, final String format, final boolean isEdit)
		{
			super();
			mLabel = new JLabel(name);
			// If the mask pattern does not parse, the error is printed and formatter stays null,
			// which is passed on to the text field as is.
			MaskFormatter formatter = null;
			try
			{
				formatter = new MaskFormatter(format);
			}
			catch (ParseException exc)
			{
				System.err.println("formatter is bad: " + exc.getMessage());
			}
			mTextField = new JFormattedTextField(formatter);
			mTextField.setText(value);
			mCheckBoxEdit = new JCheckBox("Edit");
			mCheckBoxEdit.setSelected(isEdit);
			// The field's enabled state starts out matching the checkbox, so a part given isEdit
			// false is read-only until the box is ticked.
			mTextField.setEnabled(isEdit);

			mCheckBoxEdit.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(final ItemEvent e)
				{
					// Reads the box's current state rather than the event type, so ticking and
					// unticking both set the field correctly.
					mTextField.setEnabled(mCheckBoxEdit.isSelected());
				}
			});

			// Registered after the initial setText, so filling in the starting value does not call
			// updateResult. That call would fail while the later Field objects and mLblResult are
			// still unset; the dialog's constructor renders the first result instead.
			mTextField.getDocument().addDocumentListener(new DocumentListener()
			{
				@Override
				public void removeUpdate(final DocumentEvent e)
				{
					updateResult();
				}

				@Override
				public void insertUpdate(final DocumentEvent e)
				{
					updateResult();
				}

				@Override
				public void changedUpdate(final DocumentEvent e)
				{
					updateResult();
				}
			});
		}
	}

	private static final long serialVersionUID = 4388680968032189564L;
	/**
	 * Kept so showDialog can position the dialog relative to it.
	 */
	private Frame mOwner;
	private Field mFieldYear;
	private Field mFieldWeek;
	private Field mFieldType;
	private Field mFieldNumVersion;
	private Field mFieldProgressiveNum;
	private Field mFieldBrand;
	private Field mFieldAlphaVersion;
	private Field mFieldOem;
	private JLabel mLblResult;
	/**
	 * Set only by the OK button and reset at the start of each showDialog, so any other way of
	 * closing counts as not confirmed.
	 */
	private boolean mIsOk;

	/**
	 * Create the dialog.
	 */
	public DlgSerial(final Frame owner, final String year, final String week, final String type, final String numVersion, final String progressiveNum, final String oem, final String brand, final String alphaNum)
	{
		super(owner);
		mOwner = owner;
		// updateResult must run after initComponents, because it reads every Field and writes
		// mLblResult, all of which initComponents creates.
		initComponents(year, week, type, numVersion, progressiveNum, oem, brand, alphaNum);
		updateResult();
		// Application modality makes setVisible(true) in showDialog block until the dialog is
		// hidden.
		setModalityType(ModalityType.APPLICATION_MODAL);
		pack();
	}


	private void updateResult()
	{
		// Year and week are joined without a separator, and OEM, brand and alphanumeric version
		// are also joined without separators. For example 24, 05, 123, 01, 00042, a, bc, x1 gives
		// 2405.123.01.00042.abcx1.
		String str = mFieldYear.mTextField.getText() + mFieldWeek.mTextField.getText() + "." + mFieldType.mTextField.getText() + "." + mFieldNumVersion.mTextField.getText() + "." + mFieldProgressiveNum.mTextField.getText()
							+ "." + mFieldOem.mTextField.getText() + mFieldBrand.mTextField.getText() + mFieldAlphaVersion.mTextField.getText();
		// Upper-casing turns that example into 2405.123.01.00042.ABCX1. The letter positions of
		// the OEM, brand and alphanumeric masks can be typed in either case.
		mLblResult.setText(str.toUpperCase());
	}


	/**
	 * Each of the eight parts fills one row (rows 1 to 8), with its label in column 1, its field
	 * in column 2 and its Edit box in column 3. Columns 0 and 4 and rows 0, 9, 11 and 13 are
	 * 16-pixel spacers, the result sits in row 10 and OK in row 12.
	 */
	private void initComponents(final String year, final String week, final String type, final String numVersion, final String progressiveNum, final String oem, final String brand, final String alphaNum)
	{
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 16, 0, 128, 0, 16, 0 };
		gridBagLayout.rowHeights = new int[] { 16, 0, 0, 0, 0, 0, 0, 0, 0, 16, 0, 16, 0, 16, 0 };
		// Only column 2 has weight, so widening the dialog stretches just the text fields, which
		// are 128 pixels wide at minimum.
		gridBagLayout.columnWeights = new double[] {0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		// In MaskFormatter, # accepts one digit, so the year takes exactly two digits.
		mFieldYear = new Field("Year [YY]:", year, "##", false);
		GridBagConstraints gbc_lblYear = new GridBagConstraints();
		gbc_lblYear.anchor = GridBagConstraints.EAST;
		gbc_lblYear.insets = new Insets(0, 0, 5, 5);
		gbc_lblYear.gridx = 1;
		gbc_lblYear.gridy = 1;
		getContentPane().add(mFieldYear.mLabel, gbc_lblYear);

		GridBagConstraints gbc_TextFieldYear = new GridBagConstraints();
		gbc_TextFieldYear.insets = new Insets(0, 0, 5, 5);
		gbc_TextFieldYear.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextFieldYear.gridx = 2;
		gbc_TextFieldYear.gridy = 1;
		getContentPane().add(mFieldYear.mTextField, gbc_TextFieldYear);

		GridBagConstraints gbc_checkBoxYear = new GridBagConstraints();
		gbc_checkBoxYear.insets = new Insets(0, 0, 5, 5);
		gbc_checkBoxYear.gridx = 3;
		gbc_checkBoxYear.gridy = 1;
		getContentPane().add(mFieldYear.mCheckBoxEdit, gbc_checkBoxYear);

		mFieldWeek = new Field("Week [WW]:", week, "##", false);
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 1;
		gbc_lblNewLabel.gridy = 2;
		getContentPane().add(mFieldWeek.mLabel, gbc_lblNewLabel);

		GridBagConstraints gbc_TextFieldWeek = new GridBagConstraints();
		gbc_TextFieldWeek.insets = new Insets(0, 0, 5, 5);
		gbc_TextFieldWeek.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextFieldWeek.gridx = 2;
		gbc_TextFieldWeek.gridy = 2;
		getContentPane().add(mFieldWeek.mTextField, gbc_TextFieldWeek);

		GridBagConstraints gbc_checkBoxWeek = new GridBagConstraints();
		gbc_checkBoxWeek.insets = new Insets(0, 0, 5, 5);
		gbc_checkBoxWeek.gridx = 3;
		gbc_checkBoxWeek.gridy = 2;
		getContentPane().add(mFieldWeek.mCheckBoxEdit, gbc_checkBoxWeek);

		// Three digits, matching the three-letter placeholder in the label.
		mFieldType = new Field("Type [TAB]:", type, "###", false);
		GridBagConstraints gbc_lblTypetab = new GridBagConstraints();
		gbc_lblTypetab.anchor = GridBagConstraints.EAST;
		gbc_lblTypetab.insets = new Insets(0, 0, 5, 5);
		gbc_lblTypetab.gridx = 1;
		gbc_lblTypetab.gridy = 3;
		getContentPane().add(mFieldType.mLabel, gbc_lblTypetab);

		GridBagConstraints gbc_TextFieldType = new GridBagConstraints();
		gbc_TextFieldType.insets = new Insets(0, 0, 5, 5);
		gbc_TextFieldType.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextFieldType.gridx = 2;
		gbc_TextFieldType.gridy = 3;
		getContentPane().add(mFieldType.mTextField, gbc_TextFieldType);

		GridBagConstraints gbc_checkBoxType = new GridBagConstraints();
		gbc_checkBoxType.insets = new Insets(0, 0, 5, 5);
		gbc_checkBoxType.gridx = 3;
		gbc_checkBoxType.gridy = 3;
		getContentPane().add(mFieldType.mCheckBoxEdit, gbc_checkBoxType);

		mFieldNumVersion = new Field("Numeric version [RR]:", numVersion, "##", false);
		GridBagConstraints gbc_lblNumericVersionrr = new GridBagConstraints();
		gbc_lblNumericVersionrr.anchor = GridBagConstraints.EAST;
		gbc_lblNumericVersionrr.insets = new Insets(0, 0, 5, 5);
		gbc_lblNumericVersionrr.gridx = 1;
		gbc_lblNumericVersionrr.gridy = 4;
		getContentPane().add(mFieldNumVersion.mLabel, gbc_lblNumericVersionrr);

		GridBagConstraints gbc_TextFieldNumVersion = new GridBagConstraints();
		gbc_TextFieldNumVersion.insets = new Insets(0, 0, 5, 5);
		gbc_TextFieldNumVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextFieldNumVersion.gridx = 2;
		gbc_TextFieldNumVersion.gridy = 4;
		getContentPane().add(mFieldNumVersion.mTextField, gbc_TextFieldNumVersion);

		GridBagConstraints gbc_checkBoxNumericVersion = new GridBagConstraints();
		gbc_checkBoxNumericVersion.insets = new Insets(0, 0, 5, 5);
		gbc_checkBoxNumericVersion.gridx = 3;
		gbc_checkBoxNumericVersion.gridy = 4;
		getContentPane().add(mFieldNumVersion.mCheckBoxEdit, gbc_checkBoxNumericVersion);

		// Five digits; incrementProgressiveNumber writes its zero-padded result back into this
		// mask.
		mFieldProgressiveNum = new Field("Progressive number [XXXXX]:", progressiveNum, "#####", false);
		GridBagConstraints gbc_lblProgressiveNumberxxxxx = new GridBagConstraints();
		gbc_lblProgressiveNumberxxxxx.anchor = GridBagConstraints.EAST;
		gbc_lblProgressiveNumberxxxxx.insets = new Insets(0, 0, 5, 5);
		gbc_lblProgressiveNumberxxxxx.gridx = 1;
		gbc_lblProgressiveNumberxxxxx.gridy = 5;
		getContentPane().add(mFieldProgressiveNum.mLabel, gbc_lblProgressiveNumberxxxxx);

		GridBagConstraints gbc_TextFieldProgressiveNum = new GridBagConstraints();
		gbc_TextFieldProgressiveNum.insets = new Insets(0, 0, 5, 5);
		gbc_TextFieldProgressiveNum.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextFieldProgressiveNum.gridx = 2;
		gbc_TextFieldProgressiveNum.gridy = 5;
		getContentPane().add(mFieldProgressiveNum.mTextField, gbc_TextFieldProgressiveNum);

		GridBagConstraints gbc_checkBoxProgressiveNumber = new GridBagConstraints();
		gbc_checkBoxProgressiveNumber.insets = new Insets(0, 0, 5, 5);
		gbc_checkBoxProgressiveNumber.gridx = 3;
		gbc_checkBoxProgressiveNumber.gridy = 5;
		getContentPane().add(mFieldProgressiveNum.mCheckBoxEdit, gbc_checkBoxProgressiveNumber);

		// A ? in the mask accepts one letter, so OEM is a single letter.
		mFieldOem = new Field("OEM [N]:", oem, "?", false);
		GridBagConstraints gbc_lblOem = new GridBagConstraints();
		gbc_lblOem.anchor = GridBagConstraints.EAST;
		gbc_lblOem.insets = new Insets(0, 0, 5, 5);
		gbc_lblOem.gridx = 1;
		gbc_lblOem.gridy = 6;
		getContentPane().add(mFieldOem.mLabel, gbc_lblOem);

		GridBagConstraints gbc_TextFieldOem = new GridBagConstraints();
		gbc_TextFieldOem.insets = new Insets(0, 0, 5, 5);
		gbc_TextFieldOem.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextFieldOem.gridx = 2;
		gbc_TextFieldOem.gridy = 6;
		getContentPane().add(mFieldOem.mTextField, gbc_TextFieldOem);

		GridBagConstraints gbc_checkBoxOem = new GridBagConstraints();
		gbc_checkBoxOem.insets = new Insets(0, 0, 5, 5);
		gbc_checkBoxOem.gridx = 3;
		gbc_checkBoxOem.gridy = 6;
		getContentPane().add(mFieldOem.mCheckBoxEdit, gbc_checkBoxOem);

		mFieldBrand = new Field("Brand [BB]:", brand, "??", false);
		GridBagConstraints gbc_lblBrandn = new GridBagConstraints();
		gbc_lblBrandn.anchor = GridBagConstraints.EAST;
		gbc_lblBrandn.insets = new Insets(0, 0, 5, 5);
		gbc_lblBrandn.gridx = 1;
		gbc_lblBrandn.gridy = 7;
		getContentPane().add(mFieldBrand.mLabel, gbc_lblBrandn);

		GridBagConstraints gbc_TextFieldBrand = new GridBagConstraints();
		gbc_TextFieldBrand.insets = new Insets(0, 0, 5, 5);
		gbc_TextFieldBrand.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextFieldBrand.gridx = 2;
		gbc_TextFieldBrand.gridy = 7;
		getContentPane().add(mFieldBrand.mTextField, gbc_TextFieldBrand);

		GridBagConstraints gbc_checkBoxBrand = new GridBagConstraints();
		gbc_checkBoxBrand.insets = new Insets(0, 0, 5, 5);
		gbc_checkBoxBrand.gridx = 3;
		gbc_checkBoxBrand.gridy = 7;
		getContentPane().add(mFieldBrand.mCheckBoxEdit, gbc_checkBoxBrand);

		// A accepts a letter or a digit, so this part is one alphanumeric character followed by
		// one digit.
		mFieldAlphaVersion = new Field("Alphanumeric version [RR]:", alphaNum, "A#", false);
		GridBagConstraints gbc_lblAlphanumericVersionrr = new GridBagConstraints();
		gbc_lblAlphanumericVersionrr.anchor = GridBagConstraints.EAST;
		gbc_lblAlphanumericVersionrr.insets = new Insets(0, 0, 5, 5);
		gbc_lblAlphanumericVersionrr.gridx = 1;
		gbc_lblAlphanumericVersionrr.gridy = 8;
		getContentPane().add(mFieldAlphaVersion.mLabel, gbc_lblAlphanumericVersionrr);

		GridBagConstraints gbc_TextFieldAlphaVersion = new GridBagConstraints();
		gbc_TextFieldAlphaVersion.insets = new Insets(0, 0, 5, 5);
		gbc_TextFieldAlphaVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextFieldAlphaVersion.gridx = 2;
		gbc_TextFieldAlphaVersion.gridy = 8;
		getContentPane().add(mFieldAlphaVersion.mTextField, gbc_TextFieldAlphaVersion);

		GridBagConstraints gbc_checkBoxAlphaVersion = new GridBagConstraints();
		gbc_checkBoxAlphaVersion.insets = new Insets(0, 0, 5, 5);
		gbc_checkBoxAlphaVersion.gridx = 3;
		gbc_checkBoxAlphaVersion.gridy = 8;
		getContentPane().add(mFieldAlphaVersion.mCheckBoxEdit, gbc_checkBoxAlphaVersion);

		JLabel lblResult = new JLabel("Result:");
		GridBagConstraints gbc_lblResult = new GridBagConstraints();
		gbc_lblResult.anchor = GridBagConstraints.EAST;
		gbc_lblResult.insets = new Insets(0, 0, 5, 5);
		gbc_lblResult.gridx = 1;
		gbc_lblResult.gridy = 10;
		getContentPane().add(lblResult, gbc_lblResult);

		// Created after all eight Field objects; this is safe only because none of their document
		// listeners has fired yet.
		mLblResult = new JLabel("");
		mLblResult.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		GridBagConstraints gbc_mLblResult = new GridBagConstraints();
		gbc_mLblResult.insets = new Insets(0, 0, 5, 5);
		gbc_mLblResult.gridx = 2;
		gbc_mLblResult.gridy = 10;
		getContentPane().add(mLblResult, gbc_mLblResult);

		JButton btnOk = new JButton("OK");
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The flag is set before hiding, because hiding is what releases the blocked
				// setVisible call in showDialog, which then reads the flag.
				mIsOk = true;
				setVisible(false);
			}
		});
		GridBagConstraints gbc_btnOk = new GridBagConstraints();
		gbc_btnOk.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnOk.insets = new Insets(0, 0, 5, 5);
		// Spans columns 1 to 3 so the button lines up under the label, field and checkbox columns.
		gbc_btnOk.gridwidth = 3;
		gbc_btnOk.gridx = 1;
		gbc_btnOk.gridy = 12;
		getContentPane().add(btnOk, gbc_btnOk);
	}


	public String showDialog()
	{
		// The first call centers the dialog on the screen. The second places it relative to the
		// owner, and when the owner is null it centers on the screen again.
		setLocationRelativeTo(null);
		setLocationRelativeTo(mOwner);
		// Reset before the blocking setVisible so that a previous confirmation does not carry over
		// to this session.
		mIsOk = false;
		setVisible(true);
		if (mIsOk)
		{
			// The label already holds the upper-cased, joined serial kept current by the field
			// listeners.
			return mLblResult.getText();
		}
		// An empty string, not null, signals that the dialog was closed without pressing OK.
		return "";
	}


	public void incrementProgressiveNumber()
	{
		try
		{
			// Parses the raw field text. For example, 00042 parses to 42 and is written back as
			// 00043. Text still holding unfilled mask positions does not parse and reaches the
			// catch below.
			int value = Integer.parseInt(mFieldProgressiveNum.mTextField.getText());
			value++;
			// setText fires the field's document listener, so the result label updates as well,
			// even while the field is disabled.
			mFieldProgressiveNum.mTextField.setText(String.format("%05d", value));
		}
		catch (Exception exc)
		{
			// leave the field unchanged if it does not hold a number
		}
	}
}
