/*
 * Starts the desktop tool: main applies the look and feel first, then the constructor wires a
 * controller into a view and shows it in a window that exits the program on close.
 */
package com.pelderen.tools.netconfig;

import com.ixnorel.lib.common.IxnorelLookAndFeel;
import com.pelderen.tools.netconfig.ctrl.CtrlNetConfig;
import com.pelderen.tools.netconfig.view.ViewNetConfig;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class NetConfig
{
    public NetConfig()
    {
        JFrame frame = new JFrame();
        
        CtrlNetConfig ctrl = new CtrlNetConfig(56789);
        ViewNetConfig view = new ViewNetConfig(ctrl);
        
        frame.add(view);
        
        // Packing after the view is added sizes the window to fit it.
        frame.pack();

        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        frame.setTitle("embKernel NetConfig");
        frame.setVisible(true);
    }

    public static void main(String[] args)
    {
        IxnorelLookAndFeel.setAsCurrent();
        new NetConfig();
    }
}
