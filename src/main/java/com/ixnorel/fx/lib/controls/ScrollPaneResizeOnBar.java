/*
 * Keeps this scroll pane's preferred viewport size in step with whether its scroll bars are shown.
 * Once a skin is installed, the code reads the skin's private horizontal and vertical bar fields
 * by reflection and listens to each bar's visible property. On each change it reads the content's
 * current size, which must be a Region. The horizontal bar sets the preferred viewport height and
 * the vertical bar sets the preferred viewport width. Each bar is looked up in its own try block,
 * so failing to find one does not stop the other.
 */
package com.ixnorel.fx.lib.controls;

import java.lang.reflect.Field;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Skin;
import javafx.scene.layout.Region;

public class ScrollPaneResizeOnBar extends ScrollPane {

    public ScrollPaneResizeOnBar(){
        super();
        init();
    }

    public ScrollPaneResizeOnBar(Node content){
        super();
        setContent(content);
        init();
    }


    /**
     * Called by both constructors. The listener only fires when the skin changes afterwards, so
     * nothing happens until a skin is created.
     */
    private void init(){
        this.skinProperty().addListener(new ChangeListener<Skin>(){
            @Override public void changed(ObservableValue<? extends Skin> observable, Skin oldSkin, Skin newSkin) {
                if(newSkin != null){
                    //Try to find hsb bar
                    try {
                        // getDeclaredField only sees fields declared on the skin's own class, not
                        // on its superclasses. If no field named hsb exists, the exception is
                        // printed and the horizontal bar goes unwatched.
                        Field hBarField = newSkin.getClass().getDeclaredField("hsb");
                        hBarField.setAccessible(true);
                        final ScrollBar hBar = (ScrollBar)hBarField.get(newSkin);
                        // Access is turned off again right after the read; the bar itself stays
                        // captured in hBar for the listener below.
                        hBarField.setAccessible(false);
                        hBar.visibleProperty().addListener(new ChangeListener<Boolean>(){
                            @Override public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldBool, Boolean newBool) {
                                Region region;
                                try{
                                    // Content that is not a Region throws ClassCastException here,
                                    // which is printed and the change ignored.
                                    region = (Region)getContent();
                                }catch(Exception e){
                                    e.printStackTrace();
                                    return;
                                }
                                if(region == null) return;
                                // With content 200 high and a bar 15 high, showing the bar sets
                                // the preferred viewport height to 200 and hiding it sets 185.
                                if(newBool){
                                    setPrefViewportHeight(region.getHeight());
                                }else{
                                    setPrefViewportHeight(region.getHeight() - hBar.getHeight());
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //Try to find vbar
                    try {
                        Field vBarField = newSkin.getClass().getDeclaredField("vsb");
                        vBarField.setAccessible(true);
                        final ScrollBar vBar = (ScrollBar)vBarField.get(newSkin);
                        vBarField.setAccessible(false);
                        // Mirrors the horizontal case using widths: content 300 wide with a bar 12
                        // wide gives 300 when the bar shows and 288 when it hides.
                        vBar.visibleProperty().addListener(new ChangeListener<Boolean>(){
                            @Override public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldBool, Boolean newBool) {
                                Region region;
                                try{
                                    region = (Region)getContent();
                                }catch(Exception e){
                                    e.printStackTrace();
                                    return;
                                }
                                if(region == null) return;
                                if(newBool){
                                    setPrefViewportWidth(region.getWidth());
                                }else{
                                    setPrefViewportWidth(region.getWidth() - vBar.getWidth());
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
