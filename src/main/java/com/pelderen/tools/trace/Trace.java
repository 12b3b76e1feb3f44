package com.pelderen.tools.trace;

import com.ixnorel.lib.common.IxnorelLookAndFeel;
import com.pelderen.tools.trace.ctrl.CtrlTrace;
import com.pelderen.tools.trace.view.ViewTrace;

import javax.swing.JFrame;

/**
 * Main frame.
 * 
 * <p>
 * This include the GUI, the {@link ViewTrace} , connects the contoller, the {@link CtrlTrace}, with the
 * the view.
 * 
 */
public class Trace
{
	public Trace()
	{
		JFrame frame = new JFrame();

		frame.add(new ViewTrace(new CtrlTrace(), ViewTrace.CONNECTIONS.USB_AND_ETHERNET));
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("embKernel Trace");
		frame.setVisible(true);
	}

	public static void main(String[] args)
	{
		IxnorelLookAndFeel.setAsCurrent();
		new Trace();
	}
}
