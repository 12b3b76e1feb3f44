/*
 * Installs Nimbus as the Swing look and feel with a blue accent, a custom painter for enabled
 * indeterminate progress bars and larger scroll bar thumbs. setAsCurrent is the only entry point:
 * it creates the private painter and registers it in the Nimbus defaults, where Nimbus uses it to
 * draw those bars' foreground.
 */
package com.ixnorel.lib.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.Painter;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

public class IxnorelLookAndFeel {
    /**
     * Paints the indeterminate foreground: a raised block of the given colour over the left half
     * of the bar, then a vertical gloss gradient over that same block.
     */
    private static class IxnorelProgressBarPainter implements Painter<JProgressBar> {
        private final Color mColor;
        
         
        public IxnorelProgressBarPainter(Color c) {
            mColor = c;
        }
         
        @Override
        public void paint(Graphics2D g, JProgressBar object, int width, int height) {
            g.setPaint(mColor);
            // Width is halved and height reduced by one, so for a 200x20 bar the block covers x
            // 0..99 and y 0..18.
            g.fill3DRect(0, 0, width / 2, height - 1, true);
             
            // The gradient runs top to bottom over the bar height: fully transparent at the top,
            // half-transparent white at 30 percent and half-transparent black at the bottom, so
            // the base colour shows through with a highlight near the top.
            LinearGradientPaint gradient = new LinearGradientPaint(
                    new Point(0, 0),
                    new Point(0, height),
                    new float[]{0f, 0.3f, 1f},
                    new Color[]{
                    new Color(0x00, 0x00,0x00,0x00),
                    new Color(0xFF, 0xFF,0xFF,128),
                    new Color(0x00, 0x00,0x00,128)}
                    );
     
            g.setPaint(gradient);
            g.fill3DRect(0, 0, width / 2, height - 1, true);
            // This second, flat fill lays the gradient over the same area again, so its alpha adds
            // up.
            g.fillRect(0, 0, width / 2, height - 1); 
        }
    }

    /**
     * Call this before frames and dialogs are created, because the decoration flags only apply to
     * windows built afterwards.
     */
    public static void setAsCurrent() {
	    try  {
		    JFrame.setDefaultLookAndFeelDecorated(true);
		    JDialog.setDefaultLookAndFeelDecorated(true);
	        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
	            if ("Nimbus".equals(info.getName())) {
	                // Nimbus is found by display name; if it is not installed, the loop ends with
	                // no change and only the scroll bar size below is applied.
	                UIManager.setLookAndFeel(info.getClassName());
	                ColorUIResource colorResource = new ColorUIResource(new Color(0, 128, 255));
	                UIManager.put("nimbusOrange", colorResource);
	                // Goes into the look and feel defaults, so it must follow setLookAndFeel,
	                // which installs a fresh set of those defaults; the colour matches
	                // nimbusOrange above.
	                UIManager.getLookAndFeelDefaults().put("ProgressBar[Enabled+Indeterminate].foregroundPainter", new IxnorelProgressBarPainter(new Color(0, 128, 255)));
	                break;
	            }
	        }
	        // Set outside the loop so it applies to whatever look and feel is active, but skipped
	        // if any earlier step throws.
	        UIManager.put("ScrollBar.minimumThumbSize", new java.awt.Dimension(32, 32));
	    } catch (Exception e) {
	        // Failures are ignored; the current look and feel is kept.
	    }
    }
}
