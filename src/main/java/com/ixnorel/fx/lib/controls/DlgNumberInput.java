/*
 * Lets the user type a number on an on-screen keypad drawn over an existing scene and reports it,
 * clamped to a range, to a callback. A single shared Dlg builds the OK and exit buttons, title,
 * optional sign button, value label and a three-column keypad once. show fills in the name, unit,
 * starting value and range, then swaps the scene root for a StackPane with the old root beneath
 * the keypad. Key and sign presses edit the text in mStrValue and reparse it into mValue with
 * DECIMAL_FORMAT. OK clamps mValue and calls the listener, and OK and exit both call hide to
 * restore the old root on the JavaFX thread.
 */
package com.ixnorel.fx.lib.controls;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

public class DlgNumberInput {

    public interface Listener {
        /**
         * Called when the user confirms the entered number
         *
         * @param number the entered value
         */
        void onFinished(double number);
    }

    static class Dlg extends FlowPane {

        Scene mScene;
        Parent mPreviousParent;
        Effect mPreviousEffect;
        StackPane mStackPane;
        Label mTextName;
        Label mTextValue;
        /**
         * The text being edited, without the unit. The label shows mStrValue + mStrUnit, and
         * mValue follows the text after each successful parse.
         */
        String mStrName;
        String mStrValue;
        String mStrUnit;

        Listener mListener;
        /**
         * True until the first keypad press after show, which discards the displayed starting
         * value but keeps a leading minus. Starting at -3, pressing 7 gives -7; starting at 12.5,
         * it gives 7.
         */
        boolean mIsFirstWrite = true;
        double mValue;
        double mValueMin;
        double mValueMax;
        /**
         * Gates the '.' key; while this is false, a decimal point cannot be typed.
         */
        boolean mHasDecimal = true;
        /**
         * The root locale fixes '.' as the decimal separator whatever the system locale is. The
         * pattern writes at most three fraction digits and no grouping, so 2.5 shows as 2.5, 0 as
         * 0 and 1.23456 as 1.235.
         */
        public final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));

        /**
         * A keypad entry: the caption shown on its button and the character it appends, where '\b'
         * means delete the last character.
         */
        class Key {
            String mLabel;
            char mValue;

            public Key(String label, char value) {
                mLabel = label;
                mValue = value;
            }

            public String getLabel() {
                return mLabel;
            }

            public char getValue() {
                return mValue;
            }
        }

        /**
         * Keys are laid out three per row from grid row 3 down, in this order, so 1 to 9 fill rows
         * 3 to 5 and '.', 0 and Back share row 6.
         */
        private final Key[] KEYS = {
                new Key("1", '1'),
                new Key("2", '2'),
                new Key("3", '3'),
                new Key("4", '4'),
                new Key("5", '5'),
                new Key("6", '6'),
                new Key("7", '7'),
                new Key("8", '8'),
                new Key("9", '9'),
                new Key(".", '.'),
                new Key("0", '0'),
                new Key("Back", '\b'),
        };

        SimpleButton mBtnSign;
        GridPane mGridPane;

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

            // OK
            final SimpleButton btnOk = new SimpleButton("OK");
            btnOk.setMinSize(56, 32);

            btnOk.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // Adjust for drag
                    if (!event.isStillSincePress()) {
                        return;
                    }
                    if (mListener != null) {
                        // The value is clamped only here. With range 0 to 100, a typed 150 is
                        // reported as 100 and -5 as 0.
                        mListener.onFinished(Math.min(Math.max(mValue, mValueMin), mValueMax));
                    }
                    // The dialog closes whether or not a listener is set.
                    hide();
                }
            });
            mGridPane.add(btnOk, 0, 0);

            // Name
            mTextName = new Label("...");
            mTextName.getStyleClass().add("nx-dialog-title");
            mTextName.setAlignment(Pos.CENTER);
            mTextName.setMinHeight(32);
            mTextName.setMaxWidth(156);
            GridPane.setHalignment(mTextName, HPos.CENTER);
            // Row 1 is the title spanning all three columns, below row 0, which holds OK at column
            // 0 and exit at column 2.
            mGridPane.add(mTextName, 0, 1, 3, 1);

            // (+/-)
            mBtnSign = new SimpleButton("+/-");
            mBtnSign.setMinSize(56, 32);
            mBtnSign.setOnMouseClicked(new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    // Toggles a leading minus on the text: "-4" becomes "4", "4" becomes "-4", a
                    // lone "-" becomes empty and empty becomes "-". This does not clear
                    // mIsFirstWrite.
                    if (mStrValue.startsWith("-")) {
                        if (mStrValue.length() > 1) {
                            mStrValue = mStrValue.substring(1);
                        } else {
                            mStrValue = "";
                        }
                    } else {
                        mStrValue = "-" + mStrValue;
                    }

                    try {
                        // The label is updated before parsing. When the text is empty or only "-",
                        // the parse throws, the trace is printed and mValue keeps its previous
                        // number.
                        mTextValue.setText(mStrValue + mStrUnit);
                        mValue = DECIMAL_FORMAT.parse(mStrValue).doubleValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Value
            mTextValue = new Label("...");
            mTextValue.setAlignment(Pos.CENTER);
            mTextValue.setMinHeight(32);
            mTextValue.setMaxWidth(Double.MAX_VALUE);
            mTextValue.setStyle("-fx-border-color: white;");
            GridPane.setHalignment(mTextValue, HPos.CENTER);

            // Exit
            final SimpleButton btnExit = new SimpleButton();
            btnExit.setMinSize(56, 32);
            btnExit.setGraphic(new ImageView(new Image(getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-exit.png"))));
            btnExit.setOnMouseClicked(new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    hide();
                }
            });
            mGridPane.add(btnExit, 2, 0);

            int index = 0;
            for (final Key key : KEYS) {
                final SimpleButton btn = new SimpleButton(key.getLabel());

                // The Back key shows an icon instead of its caption; its value stays '\b'.
                if (key.getLabel().compareToIgnoreCase("Back") == 0) {
                    btn.setText("");
                    btn.setGraphic(new ImageView(new Image(getClass().getClassLoader().getResourceAsStream("com/ixnorel/fx/resources/icons/icon-back.png"))));
                }

                btn.setMinSize(56, 32);

                btn.setOnMouseClicked(new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        if (mIsFirstWrite) {
                            mStrValue = mStrValue.startsWith("-") ? "-" : "";
                            mIsFirstWrite = false;
                        }
                        String str = mStrValue;

                        // Edits a copy so that mStrValue changes only if the result is accepted
                        // below.
                        if (key.getValue() == '\b') {
                            if (str.length() > 0) {
                                str = str.substring(0, str.length() - 1);
                            }
                        } else if (key.getValue() == '.') {
                            // A second '.' is ignored, so the text never holds two decimal points.
                            if (!str.contains(".") && mHasDecimal) {
                                str = str + '.';
                            }
                        } else {
                            str += key.getValue();
                        }

                        // Partial inputs that cannot be parsed yet are shown as typed and count as
                        // 0, so the user can go on to type "-.5" without an error.
                        if (str.length() <= 0 || str.equals("-") || str.equals(".") || str.equals("-.")) {
                            mStrValue = str;
                            mTextValue.setText(mStrValue + mStrUnit);
                            mValue = 0;
                            return;
                        }

                        try {
                            // Any other text must parse; on failure the trace is printed and both
                            // the text and mValue stay as before. DecimalFormat stops at the first
                            // character it cannot read, so "12." parses as 12 while the label
                            // still shows the trailing point.
                            mValue = DECIMAL_FORMAT.parse(str).doubleValue();
                            mStrValue = str;
                            mTextValue.setText(mStrValue + mStrUnit);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Index 9 ('.') lands at column 0, row 6, and index 11 (Back) at column 2, row 6.
                mGridPane.add(btn, index % 3, 3 + (index / 3));
                ++index;
            }
            getChildren().add(mGridPane);
        }

        /**
         * Fields are stored at once, while the layout, root swap and label text are set in the
         * deferred step on the JavaFX thread. mIsFirstWrite is reset so that the first key press
         * replaces the starting value.
         */
        public void show(Scene scene, String name, String unit, double initialValue, double valueMin, double valueMax, final Listener listener) {
            mScene = scene;
            mStrName = name;
            mStrUnit = unit;
            mValue = initialValue;
            mValueMin = valueMin;
            mValueMax = valueMax;
            mListener = listener;
            mIsFirstWrite = true;

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // The sign button and value label are removed and re-added on each show
                    // because their placement depends on the range.
                    mGridPane.getChildren().remove(mBtnSign);
                    mGridPane.getChildren().remove(mTextValue);

                    // Sign button only when negative values are allowed
                    if (mValueMin < 0d) {
                        mGridPane.add(mBtnSign, 0, 2, 1, 1);
                        mTextValue.setMaxWidth(110);
                        mGridPane.add(mTextValue, 1, 2, 2, 1);
                    } else {
                        mTextValue.setMaxWidth(156 + 6);
                        mGridPane.add(mTextValue, 0, 2, 3, 1);
                    }

                    // The old root and its effect are saved before dimming so that hide can
                    // restore them.
                    mPreviousParent = mScene.getRoot();
                    mPreviousEffect = mPreviousParent.getEffect();
                    mPreviousParent.setEffect(Effects.BACKGROUND);
                    mStackPane = new StackPane();
                    mStackPane.getChildren().add(mPreviousParent);
                    mStackPane.getChildren().add(Dlg.this);

                    mScene.setRoot(mStackPane);
                    mTextName.setText(mStrName);
                    // The starting value is shown through the same format used for parsing, so
                    // 3.14159 starts as 3.142 and later edits begin from that text.
                    mStrValue = DECIMAL_FORMAT.format(mValue);
                    mTextValue.setText(mStrValue + mStrUnit);
                }
            });
        }

        /**
         * Restores the effect, then detaches the old root from the stack pane, which JavaFX
         * requires before a node can become a scene root, and reinstates it as the root.
         */
        public void hide() {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    mPreviousParent.setEffect(mPreviousEffect);
                    mStackPane.getChildren().remove(mPreviousParent);
                    mScene.setRoot(mPreviousParent);
                }
            });
        }
    }

    /**
     * One dialog is shared by all calls, so each show overwrites the name, range, value and
     * listener of the one before.
     */
    static Dlg sDlg;

    static {
        sDlg = new Dlg();
    }

    /**
     * OK applies the maximum with valueMin before the minimum with valueMax, so if valueMin
     * exceeds valueMax, OK always reports valueMax.
     */
    public static void show(Scene scene, String name, String unit, double initialValue, double valueMin, double valueMax, final Listener listener) {
        sDlg.show(scene, name, unit, initialValue, valueMin, valueMax, listener);
    }
}
