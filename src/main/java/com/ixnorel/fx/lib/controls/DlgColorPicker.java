/*
 * Shows a palette of colour swatches over an existing scene and reports the clicked swatch to a
 * callback. A single shared Dlg is built once in the static initializer, with one 20×20 rectangle
 * per palette entry laid out twelve per row, and the static show forwards to it. Dlg.show replaces
 * the scene root with a StackPane that holds the old root, given a background effect, beneath the
 * palette. hide undoes that, restoring the old root and its effect. Both post their scene changes
 * through Platform.runLater, so the changes happen on the JavaFX thread after the call returns, in
 * call order.
 */
package com.ixnorel.fx.lib.controls;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.effect.Effect;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class DlgColorPicker {

    /**
     * Callback for the chosen colour. It runs on each still click on a swatch, and the dialog then
     * closes because the same click bubbles up to the stack pane.
     */
    public interface Listener {
        void onColorPicked(Color color);
    }

    /**
     * The palette node itself, a vertical FlowPane that centres the swatch grid. Its fields keep
     * what show must remember so that hide can put the scene back.
     */
    static class Dlg extends FlowPane {

        /**
         * The scene, its original root and that root's own effect are captured in show so that
         * hide can restore them exactly.
         */
        Scene mScene;
        Parent mPreviousParent;
        Effect mPreviousEffect;
        StackPane mStackPane;
        Listener mListener;
        /**
         * The last picked colour. It starts as black and is replaced only by a click on a swatch.
         */
        Color mColor = Color.BLACK;

        /**
         * Wraps an 8-bit RGB triple as an opaque Color. Each channel is divided by 255.0, so 128
         * becomes about 0.502 and 255 becomes 1.0.
         */
        static class ColorInt {
            Color mColor;

            ColorInt(int r, int g, int b) {
                mColor = new Color(r / 255.0, g / 255.0, b / 255.0, 1d);
            }
        }

        /**
         * Palette in display order. The constructor places entry i at column i % 12 and row i /
         * 12, so the first twelve fill the top row and each following twelve start a new row.
         */
        private static ColorInt[] COLORS = {
                new ColorInt(255, 255, 255),
                new ColorInt(242, 242, 242),
                new ColorInt(230, 230, 230),
                new ColorInt(204, 204, 204),
                new ColorInt(179, 179, 179),
                new ColorInt(153, 153, 153),
                new ColorInt(128, 128, 128),
                new ColorInt(102, 102, 102),
                new ColorInt(77, 77, 77),
                new ColorInt(51, 51, 51),
                new ColorInt(26, 26, 26),
                new ColorInt(0, 0, 0),

                new ColorInt(0, 51, 51),
                new ColorInt(0, 26, 128),
                new ColorInt(26, 0, 104),
                new ColorInt(51, 0, 51),
                new ColorInt(77, 0, 26),
                new ColorInt(153, 0, 0),
                new ColorInt(153, 51, 0),
                new ColorInt(153, 77, 0),
                new ColorInt(153, 102, 0),
                new ColorInt(153, 153, 0),
                new ColorInt(102, 102, 0),
                new ColorInt(0, 51, 0),
                new ColorInt(26, 77, 77),
                new ColorInt(26, 51, 153),
                new ColorInt(51, 26, 128),
                new ColorInt(77, 26, 77),
                new ColorInt(102, 26, 51),
                new ColorInt(179, 26, 26),
                new ColorInt(179, 77, 26),
                new ColorInt(179, 102, 26),
                new ColorInt(179, 128, 26),
                new ColorInt(179, 179, 26),
                new ColorInt(128, 128, 26),
                new ColorInt(26, 77, 26),
                new ColorInt(51, 102, 102),
                new ColorInt(51, 77, 179),
                new ColorInt(77, 51, 153),
                new ColorInt(102, 51, 102),
                new ColorInt(128, 51, 77),
                new ColorInt(204, 51, 51),
                new ColorInt(204, 102, 51),
                new ColorInt(204, 128, 51),
                new ColorInt(204, 153, 51),
                new ColorInt(204, 204, 51),
                new ColorInt(153, 153, 51),
                new ColorInt(51, 102, 51),
                new ColorInt(77, 128, 128),
                new ColorInt(77, 102, 204),
                new ColorInt(102, 77, 179),
                new ColorInt(128, 77, 128),
                new ColorInt(153, 77, 102),
                new ColorInt(230, 77, 77),
                new ColorInt(230, 128, 77),
                new ColorInt(230, 153, 77),
                new ColorInt(230, 179, 77),
                new ColorInt(230, 230, 77),
                new ColorInt(179, 179, 77),
                new ColorInt(77, 128, 77),
                new ColorInt(102, 153, 153),
                new ColorInt(102, 128, 230),
                new ColorInt(128, 102, 204),
                new ColorInt(153, 102, 153),
                new ColorInt(179, 102, 128),
                new ColorInt(255, 102, 102),
                new ColorInt(255, 153, 102),
                new ColorInt(255, 179, 102),
                new ColorInt(255, 204, 102),
                new ColorInt(255, 255, 77),
                new ColorInt(204, 204, 102),
                new ColorInt(102, 153, 102),
                new ColorInt(128, 179, 179),
                new ColorInt(128, 153, 255),
                new ColorInt(153, 128, 230),
                new ColorInt(179, 128, 179),
                new ColorInt(204, 128, 153),
                new ColorInt(255, 128, 128),
                new ColorInt(255, 153, 128),
                new ColorInt(255, 204, 128),
                new ColorInt(255, 230, 102),
                new ColorInt(255, 255, 102),
                new ColorInt(230, 230, 128),
                new ColorInt(128, 179, 128),
                new ColorInt(153, 204, 204),
                new ColorInt(153, 179, 255),
                new ColorInt(179, 153, 255),
                new ColorInt(204, 153, 204),
                new ColorInt(230, 153, 179),
                new ColorInt(255, 153, 153),
                new ColorInt(255, 179, 128),
                new ColorInt(255, 204, 153),
                new ColorInt(255, 230, 128),
                new ColorInt(255, 255, 128),
                new ColorInt(230, 230, 153),
                new ColorInt(153, 204, 153),
                new ColorInt(179, 230, 230),
                new ColorInt(179, 204, 255),
                new ColorInt(204, 179, 255),
                new ColorInt(230, 179, 230),
                new ColorInt(230, 179, 204),
                new ColorInt(255, 179, 179),
                new ColorInt(255, 179, 153),
                new ColorInt(255, 230, 179),
                new ColorInt(255, 230, 153),
                new ColorInt(255, 255, 153),
                new ColorInt(230, 230, 179),
                new ColorInt(179, 230, 179),
                new ColorInt(204, 255, 255),
                new ColorInt(204, 230, 255),
                new ColorInt(230, 204, 255),
                new ColorInt(255, 204, 255),
                new ColorInt(255, 204, 230),
                new ColorInt(255, 204, 204),
                new ColorInt(255, 204, 179),
                new ColorInt(255, 230, 204),
                new ColorInt(255, 255, 179),
                new ColorInt(255, 255, 204),
                new ColorInt(230, 230, 204),
                new ColorInt(204, 255, 204),
        };

        private GridPane mGridPane;

        public Dlg() {
            setOrientation(Orientation.VERTICAL);
            setColumnHalignment(HPos.CENTER);
            setRowValignment(VPos.CENTER);
            setAlignment(Pos.CENTER);

            mGridPane = new GridPane();
            mGridPane.setHgap(2);
            mGridPane.setVgap(2);
            mGridPane.setMaxWidth(Double.MAX_VALUE);
            mGridPane.setMaxHeight(Double.MAX_VALUE);
            mGridPane.getStyleClass().add("nx-pane-drop-shadow");

            int index = 0;
            for (final ColorInt colorInt : COLORS) {
                // Each swatch is its own rectangle, and its handlers capture that rectangle and
                // its ColorInt, so hover and click act on the right entry.
                final Rectangle rectangle = new Rectangle(20, 20);
                rectangle.setFill(colorInt.mColor);

                rectangle.setOnMouseEntered(new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        // The highlight is added on enter and cleared on exit, so only the swatch
                        // under the pointer glows.
                        rectangle.setEffect(Effects.GLOW);
                    }
                });

                rectangle.setOnMouseExited(new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        rectangle.setEffect(null);
                    }
                });

                rectangle.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        // Adjust for drag
                        if (!event.isStillSincePress()) {
                            return;
                        }
                        // The event is not consumed. After the listener runs, it keeps bubbling to
                        // the stack pane handler installed in show, which closes the palette.
                        mColor = colorInt.mColor;
                        // The listener may be null; the colour is still stored in mColor.
                        if (mListener != null) {
                            mListener.onColorPicked(mColor);
                        }
                    }
                });
                // Index 11 goes to column 11, row 0; index 13 goes to column 1, row 1.
                mGridPane.add(rectangle, (index % 12), (index / 12));
                ++index;
            }
            mGridPane.setStyle("-fx-grid-lines-visible: true");
            getChildren().add(mGridPane);
        }

        /**
         * Stores the scene and listener at once but defers the root swap to the JavaFX thread.
         * Because hide also posts through runLater, a hide called after show is processed after
         * this swap.
         */
        public void show(Scene scene, final Listener listener) {
            mScene = scene;
            mListener = listener;

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // The current root and its effect are saved before the root is dimmed, so hide
                    // can reinstate whatever effect was there, including none.
                    mPreviousParent = mScene.getRoot();
                    mPreviousEffect = mPreviousParent.getEffect();
                    mPreviousParent.setEffect(Effects.BACKGROUND);
                    mStackPane = new StackPane();
                    // The old root is added first so the palette is stacked above it.
                    mStackPane.getChildren().add(mPreviousParent);
                    mStackPane.getChildren().add(Dlg.this);

                    // Any still click that reaches the stack pane closes the palette, whether it
                    // came from a swatch or from elsewhere in the stack.
                    mStackPane.setOnMouseClicked(new EventHandler<MouseEvent>() {
                        @Override
                        public void handle(MouseEvent event) {
                            // Adjust for drag
                            if (!event.isStillSincePress()) {
                                return;
                            }
                            hide();
                        }
                    });

                    mScene.setRoot(mStackPane);
                }
            });
        }

        /**
         * Restores the scene: the old root gets its effect back, is detached from the stack pane
         * and becomes the root again.
         */
        public void hide() {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    mPreviousParent.setEffect(mPreviousEffect);
                    // Detaching must come first because JavaFX will not make a node the scene root
                    // while it still has a parent.
                    mStackPane.getChildren().remove(mPreviousParent);
                    mScene.setRoot(mPreviousParent);
                }
            });
        }
    }

    /**
     * One palette instance is shared by every call, so each show overwrites the scene and listener
     * of the one before.
     */
    static Dlg sDlg;

    static {
        sDlg = new Dlg();
    }

    /**
     * The scene must be non-null and have a root, since the deferred step reads that root and
     * replaces it.
     */
    public static void show(Scene scene, final Listener listener) {
        sDlg.show(scene, listener);
    }
}
