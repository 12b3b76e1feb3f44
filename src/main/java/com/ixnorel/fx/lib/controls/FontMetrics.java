package com.ixnorel.fx.lib.controls;

import javafx.geometry.Bounds;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * <p>
 * Font metrics computed from the layout bounds of a {@link Text} node.
 * 
 */
public class FontMetrics {
    
   private final Text mText = new Text();

   private final float mAscent;
   private final float mDescent;
   private final float mLineHeight;
   
    
    public FontMetrics(Font fnt) {
        mText.setFont(fnt);
        final Bounds b = mText.getLayoutBounds();
        mLineHeight = (float)b.getHeight();
        mAscent = (float)-b.getMinY();
        mDescent = (float)b.getMaxY();
    }

    public float computeStringWidth(String txt) {
        mText.setText(txt);
        return (float)mText.getLayoutBounds().getWidth();
    }
    // Return the maximum ascent of font (same as ascent here)
    public float getMaxAscent() {
        return mAscent;
    }

    public float getAscent() {
        return mAscent;
    }

    
    // return Maximum descent of font (same as descent here)
    public float getMaxDescent() {
        return mDescent;
    }

    public float getDescent() {
        return mDescent;
    }

    public float getLineHeight() {
        return mLineHeight;
    }
}
