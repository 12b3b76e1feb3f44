/*
 * Offers one shared modal color chooser dialog, which the static initializer builds once and every
 * call then reuses. showDialog sets the chooser's starting color and clears a static OK flag. It
 * then shows the modal dialog, which blocks, and returns the chosen color only if the OK listener
 * set the flag, otherwise null.
 */
package com.ixnorel.lib.common;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.JDialog;

public class DlgColorPicker extends JDialog
{

	private static final long serialVersionUID = -319716072186891448L;
	private static boolean sIsColorDlgOkClick;
	private static final JColorChooser sColorChooser;
	private static final JDialog sDlgColorChooser;

	static
	{
		// Only the OK action sets the flag; the dialog made by createDialog hides itself, so
		// cancel or close leaves the flag false.
		ActionListener colorChangeListener = new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				sIsColorDlgOkClick = true;
			}
		};
		sColorChooser = new JColorChooser();
		sDlgColorChooser = JColorChooser.createDialog(null, "Pick up a color", true, DlgColorPicker.sColorChooser,
				colorChangeListener, null);
	}

	public static JColorChooser getColorChooser()
	{
		return DlgColorPicker.sColorChooser;
	}

	public static Color showDialog(final Color initialColor)
	{
		if (initialColor != null)
		{
			DlgColorPicker.sColorChooser.setColor(initialColor);
		}
		else
		{
			// With no initial color, the chooser keeps whatever color it held after the previous
			// call.
			DlgColorPicker.sColorChooser.setColor(DlgColorPicker.sColorChooser.getColor());
		}

		// The flag is cleared before showing because setVisible on this modal dialog blocks until
		// it closes, and the check below reads the state left by that one session.
		DlgColorPicker.sIsColorDlgOkClick = false;
		DlgColorPicker.sDlgColorChooser.setVisible(true);
		if (!DlgColorPicker.sIsColorDlgOkClick)
		{
			return null;
		}
		return DlgColorPicker.sColorChooser.getColor();
	}

	public static Color showDialog()
	{
		return DlgColorPicker.showDialog(null);
	}

}
