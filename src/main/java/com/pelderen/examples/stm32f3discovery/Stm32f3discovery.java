/*
 * Builds and shows one tabbed window holding a USB-only RTOS trace view and a communication view,
 * each given its own new controller; main sets the global look and feel before the window is
 * built.
 */
package com.pelderen.examples.stm32f3discovery;

import com.pelderen.examples.stm32f3discovery.ctrl.Ctrl;
import com.pelderen.examples.stm32f3discovery.view.View;
import com.ixnorel.lib.common.IxnorelLookAndFeel;
import com.pelderen.tools.trace.ctrl.CtrlTrace;
import com.pelderen.tools.trace.view.ViewTrace;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class Stm32f3discovery
{   
    public Stm32f3discovery()
    {
        JFrame frame = new JFrame();
        JTabbedPane tabbedPane = new JTabbedPane();
        frame.getContentPane().add(tabbedPane);

        tabbedPane.addTab("RTOS trace", new ViewTrace(new CtrlTrace(), ViewTrace.CONNECTIONS.USB_ONLY));
        tabbedPane.addTab("Comm", new View(new Ctrl()));       

        frame.setPreferredSize(new Dimension(800, 600));
        // pack runs after setPreferredSize so the frame opens at 800x600.
        frame.pack();
        // Closing the window exits the whole JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setTitle("Stm32f3discovery example");
        frame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/pelderen/resources/images/logo32.png")));
        frame.setVisible(true);
    }
    
    public static void main(String[] args)
    {
        // Set look and feel globally.
        IxnorelLookAndFeel.setAsCurrent();
        
        // Swing components built after the look and feel is set pick it up.
        new Stm32f3discovery();
    }

}
