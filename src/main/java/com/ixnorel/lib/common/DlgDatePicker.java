/*
 * Shows a modal, non-resizable dialog with a spinner-style date chooser and an Ok button, and
 * reports whether the user confirmed the choice. Callers build it, may call setDate, then call
 * showDialog, which blocks until the dialog is disposed, and then read the value with getDate.
 */
package com.ixnorel.lib.common;

import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JSpinnerDateEditor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;

public class DlgDatePicker extends JDialog
{

	private static final long serialVersionUID = 976200016508838746L;
	private JDateChooser mDateChooser;
	/**
	 * Only the Ok button sets this to true, so closing the window any other way leaves it false.
	 */
	private boolean mIsBtnOkClicked;


	/**
	 * Create the dialog.
	 */
	public DlgDatePicker(final Component parent)
	{
		super();
		init(parent);
	}
	public DlgDatePicker(final Component parent, final String dateFormat)
	{
		super();
		init(parent);
		// This has to follow init, because the chooser only exists after initComponents has run.
		mDateChooser.setDateFormatString(dateFormat);
	}


	private void init(final Component parent)
	{
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// Application modality makes the setVisible call in showDialog block until dispose runs.
		setModalityType(ModalityType.APPLICATION_MODAL);
		initComponents();
		this.setResizable(false);
		// This runs after the pack call in initComponents, so the dialog is centred using its
		// final size.
		this.setLocationRelativeTo(parent);
	}


	private void initComponents()
	{
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 160, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] {1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		// The chooser starts at the current date and time.
		mDateChooser = new JDateChooser(new Date(),null,new JSpinnerDateEditor());
		mDateChooser.getJCalendar().setTodayButtonVisible(true);

		GridBagConstraints gbc_Date = new GridBagConstraints();
		gbc_Date.insets = new Insets(0, 0, 5, 0);
		gbc_Date.fill = GridBagConstraints.BOTH;
		gbc_Date.gridx = 0;
		gbc_Date.gridy = 0;
		getContentPane().add(mDateChooser, gbc_Date);

		JButton btnNewButton = new JButton("Ok");
		btnNewButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DlgDatePicker.this.mIsBtnOkClicked=true;
				dispose();
			}
		});
		GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
		gbc_btnNewButton.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnNewButton.gridx = 0;
		gbc_btnNewButton.gridy = 1;
		getContentPane().add(btnNewButton, gbc_btnNewButton);
		pack();
	}


	public boolean showDialog()
	{
		// Resetting the flag keeps a second call from returning a true left over from an earlier
		// Ok.
		mIsBtnOkClicked = false;
		setVisible(true);
		return mIsBtnOkClicked;
	}


	public void setDate(final Date date)
	{
		mDateChooser.setDate(date);
	}


	public Date getDate()
	{
		// The chooser stays in the field after dispose, so the chosen date can still be read once
		// showDialog returns.
		return mDateChooser.getDate();
	}

}
