package com.ixnorel.fx.lib.controls.chart;

import com.ixnorel.fx.lib.controls.FontMetrics;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

/**
 * LineChart UI is a canvas with X and Y axis and traces inside
 */
public class LineChart extends Pane {
    /**
     * AUTO_ZOOM recomputes bounds from the visible traces at every layout, while the other modes
     * keep the last bounds. FIXED_ZOOM ignores the mouse.
     */
    public enum PanZoomMode {
        /**
         * Automatic zoom to display all the traces
         */
        AUTO_ZOOM,

        /**
         * Manual zoom using mouse drag
         */
        MANUAL_ZOOM,

        /**
         * Manual pan using mouse drag
         */
        PAN,

        /**
         * No zoom
         *
         */
        FIXED_ZOOM
    }

    /**
     * Set of traces to display on the view
     */
    protected List<Trace> mTraces = new CopyOnWriteArrayList<>();

    /**
     * Chart area left position (in canvas coordinates)
     */
    protected double mChartLeftX = 0;

    /**
     * Chart area right position (in canvas coordinates)
     */
    protected double mChartRightX = 0;

    /**
     * Chart area top position (in canvas coordinates)
     */
    protected double mChartTopY = 0;

    /**
     * Chart area bottom position (in canvas coordinates)
     */
    protected double mChartBotY = 0;

    /**
     * Chart area width
     */
    protected double mChartWidth = 0;

    /**
     * Chart area height
     */
    protected double mChartHeight = 0;

    /**
     * Mouse position previous value used for pan operation
     */
    protected double mChartPanPreviousX = 0;

    /**
     * Mouse position previous value used for pan operation
     */
    protected double mChartPanPreviousY = 0;

    /**
     * Min X to display for traces
     */
    protected double mTracesMinX = 0;

    /**
     * Max X to display for traces
     */
    protected double mTracesMaxX = 0;

    /**
     * Range X to display for traces
     */
    protected double mTracesRangeX = 0;

    /**
     * The step used to display each X unite
     */
    protected double mTracesStepX = 0;

    /**
     * Min Y to display for traces
     */
    protected double mTracesMinY = 0;

    /**
     * Max Y to display for traces
     */
    protected double mTracesMaxY = 0;

    /**
     * Range Y to display for traces
     */
    protected double mTracesRangeY = 0;

    /**
     * The step used to display each Y unite
     */
    protected double mTracesStepY = 0;

    /**
     * Traces X range when the pan operation started
     */
    protected double mTracePanInitialRangeX = 0;

    /**
     * Traces Y range when the pan operation started
     */
    protected double mTracePanInitialRangeY = 0;

    /**
     * Axis X label positions to display at the bottom of the view
     */
    protected double[] mLabelPosAxisX = new double[0];

    /**
     * Axis Y label positions to display on the left of the view
     */
    protected double[] mLabelPosAxisY = new double[0];

    /**
     * Canvas used to display the left axis labels
     */
    private Canvas mCanvasLeftLegend = new Canvas();

    /**
     * Canvas used to display the bottom axis labels
     */
    private Canvas mCanvasBotLegend = new Canvas();

    /**
     * Canvas used to display the traces
     */
    private Canvas mCanvasTracesArea = new Canvas();

    /**
     * DropShadow used to display the line on the view
     */
    private DropShadow mLineEffect = null;

    /**
     * Color of the rectangle used to zoom
     */
    private Color mColorRectZoomFill = new Color(0.9, 0.9, 0.9, 0.2);

    /**
     * Color of the text displayed in the chart
     */
    private Paint mColorTextFill = Color.WHITE;

    /**
     * Rectange used in manual zoom operation
     */
    private Rectangle mRectZoom = new Rectangle(0, 0, 0, 0);

    /**
     * Format used to display numbers in the chart
     */
    public final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.#");

    /**
     * Font used to display axis labels
     */
    public final static Font AXIS_LABEL_FONT = new Font("Consolas", 10);

    /**
     * Metrics of the font used to display axis labels
     */
    public final static FontMetrics AXIS_LABEL_FONT_METRICS = new FontMetrics(AXIS_LABEL_FONT);

    /**
     * Color of the axis
     */
    public final static Color COLOR_AXIS = Color.rgb(128, 128, 128);

    /**
     * Axis Y to trace area top gap
     */
    public final static double TOP_GAP = 2;

    /**
     * The chart pan zoom mode to apply
     */
    protected PanZoomMode mPanZoomMode = PanZoomMode.AUTO_ZOOM;

    /**
     * Default constructor, initialization of chart graphical elements
     */
    public LineChart() {

        getChildren().add(mCanvasLeftLegend);
        getChildren().add(mCanvasBotLegend);

        // Only the traces canvas receives the pan and zoom mouse handlers, so their event
        // coordinates are relative to the chart area.
        getChildren().add(mCanvasTracesArea);

        // Mouse pressed for manual zoom and pan
        mCanvasTracesArea.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The press point starts a zero-size rectangle in traces-canvas coordinates, made
                // visible so drawTraces paints it.
                switch (mPanZoomMode) {
                case MANUAL_ZOOM:
                    mRectZoom.setX(event.getX());
                    mRectZoom.setY(event.getY());
                    mRectZoom.setWidth(0);
                    mRectZoom.setHeight(0);
                    mRectZoom.setVisible(true);

                    update();
                    break;

                // The ranges at press time fix the view size for the whole drag.
                case PAN:
                    mChartPanPreviousX = event.getX();
                    mChartPanPreviousY = event.getY();
                    mTracePanInitialRangeX = mTracesRangeX;
                    mTracePanInitialRangeY = mTracesRangeY;
                    break;

                default:
                    break;
                }
            }
        });

        // Mouse dragged for zoom and pan
        mCanvasTracesArea.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                switch (mPanZoomMode) {
                case MANUAL_ZOOM:
                    double x = event.getX();
                    double y = event.getY();
                    // Only the right and bottom sides are clamped, to the traces canvas size.
                    if (x > mChartWidth)
                        x = mChartWidth;
                    if (y > mChartHeight)
                        y = mChartHeight;
                    // Width and height go negative when dragged left or up; the release handler
                    // orders the corners.
                    double width = x - mRectZoom.getX();
                    double height = y - mRectZoom.getY();

                    mRectZoom.setWidth(width);
                    mRectZoom.setHeight(height);
                    update();
                    break;

                case PAN:
                    double diffX = event.getX() - mChartPanPreviousX;
                    double diffY = event.getY() - mChartPanPreviousY;
                    mChartPanPreviousX = event.getX();
                    mChartPanPreviousY = event.getY();

                    // Dragging moves the data with the pointer: X falls as the mouse moves right,
                    // and Y rises as it moves down, because canvas Y grows downward while values
                    // grow upward. The step is in pixels per unit, so with 36 px per unit a 72 px
                    // drag to the right lowers the minimum X by 2.
                    mTracesMinX = mTracesMinX - diffX / mTracesStepX;
                    // The maximum is rebuilt from the range saved at press time, so repeated drag
                    // events shift the view without changing its size.
                    mTracesMaxX = mTracesMinX + mTracePanInitialRangeX;

                    mTracesMinY = mTracesMinY + diffY / mTracesStepY;
                    mTracesMaxY = mTracesMinY + mTracePanInitialRangeY;

                    // No rounding here, since the Y margin added by rounding would widen the range
                    // on every drag event.
                    setTracesMinMax(false);
                    update();
                    break;

                default:
                    break;
                }
            }
        });

        // Mouse released for manual zoom operation
        mCanvasTracesArea.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                switch (mPanZoomMode) {
                case MANUAL_ZOOM:
                    mRectZoom.setVisible(false);
                    // A click without drag keeps the zoom
                    if (mRectZoom.getWidth() == 0 || mRectZoom.getHeight() == 0) {
                        update();
                        break;
                    }
                    double minX = getValueX(mRectZoom.getX());
                    double maxX = getValueX(mRectZoom.getX() + mRectZoom.getWidth());

                    // Canvas Y grows downward while getValueY expects a distance from the bottom,
                    // so the rectangle's lower edge gives the smaller value.
                    double minY = getValueY(mChartHeight - (mRectZoom.getY() + mRectZoom.getHeight()));
                    double maxY = getValueY(mChartHeight - mRectZoom.getY());

                    // The rectangle may have been dragged leftward or upward
                    mTracesMinX = Math.min(minX, maxX);
                    mTracesMaxX = Math.max(minX, maxX);
                    mTracesMinY = Math.min(minY, maxY);
                    mTracesMaxY = Math.max(minY, maxY);

                    // Rounding adds the Y margin and makes the zoomed Y bounds whole numbers; X
                    // stays as selected.
                    setTracesMinMax(true);

                    update();
                    break;

                default:
                    break;
                }
            }
        });
    }

    /**
     * Retrieve the array of traces used to display on the chart
     *
     * @return the array of traces display on the chart
     */
    public List<Trace> getTraces() {
        return mTraces;
    }

    /**
     * Check if the trace is contained in the traces used to display on the chart
     *
     * @param trace The trace to check
     * @return true if the trace is contained in the traces used to display on the
     *         chart
     */
    public boolean containsTrace(Trace trace) {
        return mTraces.contains(trace);
    }

    /**
     * Add the specified trace to the traces used to display on the chart.
     *
     * @param trace The trace to add
     */
    public void addTrace(Trace trace) {
        // A trace already on the chart is not added twice, but the chart is redrawn anyway.
        // Registering the chart with the trace lets trace changes redraw it.
        if (!mTraces.contains(trace)) {
            mTraces.add(trace);
            trace.addChart(this);
        }
        update();
    }

    /**
     * Remove the specified trace to the traces used to display on the chart.
     *
     * @param trace The trace to remove
     */
    public void removeTrace(Trace trace) {
        // The chart is unregistered from the trace even when the trace was not on the chart.
        mTraces.remove(trace);
        trace.removeChart(this);
        update();
    }

    /**
     * Remove all the traces displayed on the chart.
     *
     */
    public void removeAllTrace() {
        for (Trace trace : mTraces) {
            trace.removeChart(this);
        }
        mTraces.clear();
        update();
    }

    /**
     * Remove all traces' points.
     *
     */
    public void clearTracePoints() {
        // Each cleared trace also requests a redraw of its charts; these coalesce in
        // internalUpdate.
        for (Trace trace : mTraces) {
            trace.clearPoints();
        }
        update();
    }

    /**
     * Update the chart view
     *
     */
    public void update() {
        // May be called from any thread; off the FX thread the request is posted with runLater.
        if (Platform.isFxApplicationThread()) {
            internalUpdate();
        } else {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {

                    internalUpdate();
                }
            });
        }
    }

    private void internalUpdate() {
        // Drawing happens in layoutChildren, so marking the pane dirty makes several updates in
        // one pulse cause a single redraw. The check skips the request when a layout is already
        // pending.
        if (!isNeedsLayout()) {
            requestLayout();
        }
    }

    /**
     * Retrieve the chart pan and zoom operation mode
     *
     * @return the chart pan and zoom operation mode
     */
    public PanZoomMode getPanZoomMode() {
        return mPanZoomMode;
    }

    /**
     * Update the chart pan and zoom operation mode
     *
     * @param zoomMode The pan and zomm mode to set
     */
    public void setPanZoomMode(PanZoomMode zoomMode) {
        // No redraw is requested; the new mode applies at the next layout or mouse event.
        this.mPanZoomMode = zoomMode;
    }

    /**
     * Layout the chart graphical items
     *
     */
    @Override
    protected void layoutChildren() {
        // Exceptions are printed so a drawing error does not escape the layout pass.
        try {
            super.layoutChildren();

            // Areas come first because the step computation and all drawing read the canvas sizes
            // set here.
            computeAreas();

            // Only AUTO_ZOOM recomputes bounds on layout; in the other modes the bounds left by
            // zoom or pan persist across layouts.
            if (mPanZoomMode == PanZoomMode.AUTO_ZOOM) {
                computeTracesMinMax();
                setTracesMinMax(true);
            }

            // Label positions feed both grid lines and labels, so they are computed before
            // drawing.
            computeLabelPosition();

            drawBackground();
            drawAxis();

            drawAxisLabels();
            drawTraces();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compute areas to display the different items of the charts (graph, axis, legend...)
     *
     */
    protected void computeAreas() {
        // Fixed 40 px left margin for Y labels and 20 px bottom margin for X labels, with no right
        // margin. In a 400 x 300 pane the traces canvas is 360 x 277 at (40, 3).
        mChartLeftX = 40;
        mChartRightX = getWidth();
        mChartTopY = TOP_GAP + 1;
        mChartBotY = getHeight() - 20;
        mChartWidth = mChartRightX - mChartLeftX;
        mChartHeight = mChartBotY - mChartTopY;

        mCanvasLeftLegend.setLayoutX(0);
        mCanvasLeftLegend.setLayoutY(0);
        mCanvasLeftLegend.setWidth(mChartLeftX);
        mCanvasLeftLegend.setHeight(getHeight());

        mCanvasBotLegend.setLayoutX(0);
        mCanvasBotLegend.setLayoutY(mChartBotY);
        mCanvasBotLegend.setWidth(getWidth());
        mCanvasBotLegend.setHeight(getHeight() - mChartBotY);

        mCanvasTracesArea.setLayoutX(mChartLeftX);
        mCanvasTracesArea.setLayoutY(mChartTopY);
        mCanvasTracesArea.setWidth(mChartWidth);
        mCanvasTracesArea.setHeight(mChartHeight);
    }

    /**
     * Compute Min and Max of the traces
     *
     */
    protected void computeTracesMinMax() {
        // Sentinels let the first visible trace set every bound. Empty traces report the same
        // sentinels and leave them unchanged.
        mTracesMinX = Double.MAX_VALUE;
        mTracesMaxX = -Double.MAX_VALUE;
        mTracesMinY = Double.MAX_VALUE;
        mTracesMaxY = -Double.MAX_VALUE;

        for (Trace trace : mTraces) {
            // Hidden traces do not count towards the bounds.
            if (!trace.isVisible())
                continue;

            if (mTracesMinX > trace.getMinX())
                mTracesMinX = trace.getMinX();
            if (mTracesMaxX < trace.getMaxX())
                mTracesMaxX = trace.getMaxX();
            if (mTracesMinY > trace.getMinY())
                mTracesMinY = trace.getMinY();
            if (mTracesMaxY < trace.getMaxY())
                mTracesMaxY = trace.getMaxY();
        }

        // When no visible trace holds points the sentinels remain, and each bound falls back to 0.
        if (mTracesMinX == Double.MAX_VALUE)
            mTracesMinX = 0;
        if (mTracesMaxX == -Double.MAX_VALUE)
            mTracesMaxX = 0;
        if (mTracesMinY == Double.MAX_VALUE)
            mTracesMinY = 0;
        if (mTracesMaxY == -Double.MAX_VALUE)
            mTracesMaxY = 0;
    }

    /**
     * Set Min and Max of the traces
     *
     * @param roundMinMax
     */
    protected void setTracesMinMax(boolean roundMinMax) {
        mTracesRangeX = mTracesMaxX - mTracesMinX;
        mTracesRangeY = mTracesMaxY - mTracesMinY;

        // Rounding pushes max Y up and min Y down by 0.1 plus 2% of the range, then to whole
        // numbers, so 0..100 becomes -3..103. The 0.1 keeps the Y range above zero even when all
        // values are equal, so 0..0 becomes -1..1.
        if (roundMinMax) {
            // Add 2% margin to Y
            mTracesMaxY = Math.ceil(mTracesMaxY + 0.1 + mTracesRangeY * 0.02);
            mTracesMinY = Math.floor(mTracesMinY - 0.1 - mTracesRangeY * 0.02);

        }
        // Recomputed because rounding may have moved the Y bounds.
        mTracesRangeY = mTracesMaxY - mTracesMinY;

        // Steps are pixels per unit, so a 360 px wide canvas over an X range of 10 gives 36. An X
        // range of 0 gives an infinite step, and getPositionX then returns 0 for values equal to
        // the minimum.
        mTracesStepX = mCanvasTracesArea.getWidth() / mTracesRangeX;
        mTracesStepY = mCanvasTracesArea.getHeight() / mTracesRangeY;
    }

    /**
     * Compute label positions for X and Y axis
     *
     */
    protected void computeLabelPosition() {

        // Compute axis label positions (Y axis)
        double textHeight = AXIS_LABEL_FONT_METRICS.getMaxAscent() + AXIS_LABEL_FONT_METRICS.getMaxDescent();
        // Labels are spaced at least two text heights apart, with a minimum of 2 for the ends. A
        // 277 px chart with a 12 px text height gives 11 labels.
        int labelCount = (int) (mChartHeight / (2 * textHeight));

        if (labelCount < 2)
            labelCount = 2;

        // Labels are evenly spaced over the Y range. The first and last entries are the bounds,
        // and only inner entries become grid lines.
        double labelStep = mTracesRangeY / (labelCount - 1);
        double labelOffset = 0;
        mLabelPosAxisY = new double[labelCount];
        mLabelPosAxisY[0] = mTracesMinX; // We do not draw this one
        for (int i = 1; i < labelCount - 1; i++) {
            mLabelPosAxisY[i] = mTracesMinY + i * labelStep + labelOffset;
        }
        mLabelPosAxisY[labelCount - 1] = mTracesMaxY; // Do not draw this one

        // Compute axis label positions (X axis)
        String text = getLabelAxisX(mTracesMinX);
        // The X label count allows two widths of the minimum X label per label.
        double textWidth = AXIS_LABEL_FONT_METRICS.computeStringWidth(text);
        int labelCountX = (int) (mChartWidth / (2 * textWidth));

        // A zero X range also uses only the two end labels.
        if (mTracesRangeX == 0 | labelCountX < 2)
            labelCountX = 2;

        double labelStepX = mTracesRangeX / (labelCountX - 1);
        double labelOffsetX = 0;
        mLabelPosAxisX = new double[labelCountX];
        mLabelPosAxisX[0] = mTracesMinX; // We do not draw this one
        for (int i = 1; i < labelCountX - 1; i++) {
            mLabelPosAxisX[i] = mTracesMinX + i * labelStepX + labelOffsetX;
        }
        mLabelPosAxisX[labelCountX - 1] = mTracesMaxX; // Do not draw this one
    }

    /**
     * Draw the chart background
     *
     */
    protected void drawBackground() {
        GraphicsContext gc = mCanvasTracesArea.getGraphicsContext2D();
        gc.save();
        gc.clearRect(0, 0, mCanvasTracesArea.getWidth(), mCanvasTracesArea.getHeight());
        gc.restore();
    }

    /**
     * Draw the chart axis
     *
     */
    protected void drawAxis() {
        GraphicsContext gc = mCanvasTracesArea.getGraphicsContext2D();
        gc.save();
        gc.setStroke(COLOR_AXIS);
        gc.setLineWidth(1);
        // Dotted grid with 1 px drawn and an 8 px gap.
        gc.setLineDashes(new double[] { 1, 8 });

        for (int i = 1; i < mLabelPosAxisY.length - 1; i++) {
            // Positions are truncated to whole pixels and offset by half a pixel, so the 1 px line
            // covers one pixel row instead of blurring over two.
            long y = (long) getPositionY(mLabelPosAxisY[i]);
            gc.strokeLine(0, y - 0.5, mChartWidth, y - 0.5);
        }
        for (int i = 1; i < mLabelPosAxisX.length - 1; i++) {
            long x = (long) getPositionX(mLabelPosAxisX[i]);
            gc.strokeLine(x + 0.5, 0, x + 0.5, mChartHeight);
        }
        gc.restore();
    }

    /**
     * Retrieve the label to display for the X axis points
     *
     * @param value the x coordinate used to compute the legend to display
     * @return The label to display
     */
    protected String getLabelAxisX(double value) {
        // "#.#" shows at most one decimal and drops a trailing zero, so 3.14159 gives "3.1" and
        // 5.0 gives "5". Subclasses can override this for other formats.
        return DECIMAL_FORMAT.format(value);
    }

    /**
     * Retrieve the label to display for the Y axis points
     *
     * @param value the y coordinate used to compute the legend to display
     * @return The label to display
     */
    protected String getLabelAxisY(double value) {
        return DECIMAL_FORMAT.format(value);
    }

    /**
     * Draw the axis labels
     *
     */
    protected void drawAxisLabels() {
        String text;
        double textWidth, posY;

        GraphicsContext gc = mCanvasLeftLegend.getGraphicsContext2D();
        gc.save();
        gc.setFont(AXIS_LABEL_FONT);
        gc.setFill(getTextFillPaint());
        gc.clearRect(0, 0, mCanvasLeftLegend.getWidth(), mCanvasLeftLegend.getHeight());

        // Display last value which will not be displayed as a grid line
        text = getLabelAxisY(mTracesMaxY);
        textWidth = AXIS_LABEL_FONT_METRICS.computeStringWidth(text);
        // Labels are right-aligned 2 px left of the chart area. The maximum label sits with its
        // top at the chart top.
        gc.fillText(text, mCanvasLeftLegend.getWidth() - textWidth - 2, AXIS_LABEL_FONT_METRICS.getAscent() + mChartTopY);

        for (int i = 1; i < mLabelPosAxisY.length - 1; i++) {

            text = getLabelAxisY(mLabelPosAxisY[i]);
            textWidth = AXIS_LABEL_FONT_METRICS.computeStringWidth(text);
            // The left canvas spans the full pane height, so Y is measured from the pane top.
            // Adding a third of the ascent roughly centers the text on its grid line.
            posY = Math.round(mChartBotY - getPositionY(mLabelPosAxisY[i]) + AXIS_LABEL_FONT_METRICS.getAscent() * 1.0f / 3.0f);

            gc.fillText(text, mCanvasLeftLegend.getWidth() - textWidth - 2, posY);
        }

        // Display first value which will not be displayed as a grid line
        text = getLabelAxisY(mTracesMinY);
        textWidth = AXIS_LABEL_FONT_METRICS.computeStringWidth(text);
        // The baseline is on the chart bottom, so the minimum label sits just above the X axis.
        gc.fillText(text, mCanvasLeftLegend.getWidth() - textWidth - 2, mChartBotY);

        gc.restore();

        // X axis labels
        GraphicsContext gcBot = mCanvasBotLegend.getGraphicsContext2D();
        gcBot.setFont(AXIS_LABEL_FONT);
        gcBot.setFill(getTextFillPaint());
        gcBot.save();
        gcBot.clearRect(0, 0, mCanvasBotLegend.getWidth(), mCanvasBotLegend.getHeight());

        // Display first value which will not be displayed as a grid line
        String textBot = getLabelAxisX(mTracesMinX);
        double textWidthBot = AXIS_LABEL_FONT_METRICS.computeStringWidth(textBot);
        // The bottom canvas starts at pane X 0, so positions are shifted by the left margin. The
        // baseline is one ascent plus 1 px below the chart bottom.
        gcBot.fillText(textBot, mChartLeftX, AXIS_LABEL_FONT_METRICS.getAscent() + 1.0f);

        for (int i = 1; i < mLabelPosAxisX.length - 1; i++) {

            textBot = getLabelAxisX(mLabelPosAxisX[i]);
            textWidthBot = AXIS_LABEL_FONT_METRICS.computeStringWidth(textBot);

            // Inner X labels are centered on their grid line.
            posY = Math.round(mChartLeftX + getPositionX(mLabelPosAxisX[i]) - textWidthBot / 2);
            gcBot.fillText(textBot, posY, AXIS_LABEL_FONT_METRICS.getAscent() + 1.0f);
        }

        // Display last value which will not be displayed as a grid line
        textBot = getLabelAxisX(mTracesMaxX);
        textWidthBot = AXIS_LABEL_FONT_METRICS.computeStringWidth(textBot);
        // The last label is right-aligned to the pane edge so it is not cut off.
        gcBot.fillText(textBot, mChartRightX - textWidthBot, AXIS_LABEL_FONT_METRICS.getAscent() + 1.0f);

        gcBot.restore();
    }

    /**
     * Update the paint used to fill text
     *
     * @param paint the fill paint to set
     */
    public void SetTextFillPaint(Paint paint) {
        // No redraw is requested; the new paint is used from the next layout.
        mColorTextFill = paint;
    }

    /**
     * Retrieve the Paint used to fill text
     *
     * @return the fill paint used to display text
     */
    public Paint getTextFillPaint() {
        return mColorTextFill;
    }

    /**
     * Draw the traces
     *
     */
    protected void drawTraces() {

        GraphicsContext gc = mCanvasTracesArea.getGraphicsContext2D();
        gc.save();

        for (Trace trace : mTraces) {
            if (!trace.isVisible())
                continue;

            // Copied to an array so this pass uses one fixed set of points.
            Point[] points = trace.getPoints().toArray(new Point[0]);
            int nPoints = points.length;
            double[] pointsX = new double[nPoints];
            double[] pointsY = new double[nPoints];

            for (int i = 0; i < nPoints; i++) {
                Point point = points[i];
                pointsX[i] = getPositionX(point.getX());
                // getPositionY measures from the bottom, while the canvas measures from the top.
                pointsY[i] = mCanvasTracesArea.getHeight() - getPositionY(point.getY());
            }

            // Compute visible points
            int firstVisiblePoint = -1;
            int lastVisiblePoint = 0;

            // addPoint keeps X strictly increasing, so the first and last points inside the
            // current bounds delimit one contiguous run. Points between them are kept even if
            // their Y is out of bounds.
            for (int i = 0; i < nPoints; i++) {

                double x = points[i].getX();
                double y = points[i].getY();

                if (x >= mTracesMinX && x <= mTracesMaxX && y >= mTracesMinY && y <= mTracesMaxY) {
                    if (firstVisiblePoint < 0)
                        firstVisiblePoint = i;
                    lastVisiblePoint = i;
                }
            }

            // Include previous visible point
            firstVisiblePoint--;
            // One point before the run and one after it are kept, so segments crossing the chart
            // edge are still drawn up to that edge.
            if (firstVisiblePoint < 0)
                firstVisiblePoint = 0;
            // Include next visible point
            lastVisiblePoint += 2;
            // The end index is exclusive. With 10 points and a run of 3..5, indices 2..6 are
            // copied, which is 5 points. When no point is inside, at most the first two points are
            // copied.
            if (lastVisiblePoint > nPoints)
                lastVisiblePoint = nPoints;

            // Compute visibles points arrays
            int nPointsVisible = lastVisiblePoint - firstVisiblePoint;
            double[] pointsXVisible = new double[nPointsVisible];
            double[] pointsYVisible = new double[nPointsVisible];

            System.arraycopy(pointsX, firstVisiblePoint, pointsXVisible, 0, nPointsVisible);
            System.arraycopy(pointsY, firstVisiblePoint, pointsYVisible, 0, nPointsVisible);
            nPoints = nPointsVisible;
            pointsX = pointsXVisible;
            pointsY = pointsYVisible;

            gc.setStroke(trace.getColor());
            gc.setFill(trace.getColor());
            gc.setEffect(mLineEffect);
            gc.strokePolyline(pointsX, pointsY, nPoints);

            // Draw points
            if (trace.isShowPoints()) {
                // Dots are drawn without the line effect.
                gc.setEffect(null);
                for (int i = 0; i < nPoints; i++)
                    gc.fillOval(pointsX[i] - 2, pointsY[i] - 2, 4, 4);
            }
        }

        // Draw zoom rectange
        if (mRectZoom.isVisible()) {
            gc.setStroke(Color.BLACK);
            gc.setFill(mColorRectZoomFill);
            gc.setEffect(null);
            gc.fillRect(mRectZoom.getX(), mRectZoom.getY(), mRectZoom.getWidth(), mRectZoom.getHeight());
            gc.strokeRect(mRectZoom.getX(), mRectZoom.getY(), mRectZoom.getWidth(), mRectZoom.getHeight());
        }

        // Frame around trace area
        gc.setStroke(COLOR_AXIS);
        // The frame is drawn last so it stays on top of the traces.
        gc.setEffect(null);
        gc.strokeRect(0, 0, mCanvasTracesArea.getWidth(), mCanvasTracesArea.getHeight());

        gc.restore();
    }

    /**
     * Get the point position (in the canvas coordinate) where the point should be displayed
     *
     * @param x the x coordinate used to compute the position to display
     * @return The position in the canvas coordinate
     */
    private double getPositionX(double x) {
        // A zero width gives 0 instead of a position from an undefined step. Results are clamped
        // to one canvas width on either side, so a 360 px canvas gives -360..720, which keeps
        // far-off points finite and close to the canvas. NaN, as from 0 times an infinite step,
        // maps to 0.
        if (mCanvasTracesArea.getWidth() <= 0)
            return 0;

        x = (x - mTracesMinX) * mTracesStepX;
        if (x < -mCanvasTracesArea.getWidth())
            x = -mCanvasTracesArea.getWidth();
        if (x > 2 * mCanvasTracesArea.getWidth())
            x = 2 * mCanvasTracesArea.getWidth();

        if (Double.isNaN(x)) {
            System.out.println("x is Nan");
            return 0;
        }
        return x;
    }

    /**
     * Get the point position (in the canvas coordinate) where the point should be displayed
     *
     * @param y the y coordinate used to compute the position to display
     * @return The position in the canvas coordinate
     */
    private double getPositionY(double y) {
        // Same as getPositionX, but the result is a distance up from the bottom edge, so callers
        // subtract it from a height.
        if (mCanvasTracesArea.getHeight() <= 0)
            return 0;

        y = (y - mTracesMinY) * mTracesStepY;
        if (y < -mCanvasTracesArea.getHeight())
            y = -mCanvasTracesArea.getHeight();
        if (y > 2 * mCanvasTracesArea.getHeight())
            y = 2 * mCanvasTracesArea.getHeight();

        if (Double.isNaN(y)) {
            System.out.println("y is Nan");
            return 0;
        }
        return y;
    }

    /**
     * Reverse of getPositionX to compute the value match with a position on the canvas
     *
     * @param x the canvas coordinate X
     * @return the X value
     */
    private double getValueX(double x) {
        try {
            // Inverse of getPositionX: with 36 px per unit and minimum X 5, pixel 72 gives 7.
            x = x / mTracesStepX + mTracesMinX;
        } catch (Exception e) {
            e.printStackTrace();
            x = 0;
        }
        return x;
    }

    /**
     * Reverse of getPositionY to compute the value match with a position on the canvas
     *
     * @param y the canvas coordinate Y
     * @return the Y value
     */
    private double getValueY(double y) {
        try {
            // y is a distance up from the bottom edge, as getPositionY returns it.
            y = y / mTracesStepY + mTracesMinY;
        } catch (Exception e) {
            e.printStackTrace();
            y = 0;
        }
        return y;
    }

    /**
     * Trace class used to draw a line in the chart
     *
     */
    public static class Trace {
        /**
         * Shared by all traces, so the one-argument constructor cycles through COLORS across every
         * trace created. The two-argument constructor does not advance it.
         */
        private static int sColorIndex = 0;

        /**
         * Each entry is six hex digits, read in pairs as red, green and blue.
         */
        private static final String[] COLORS = {
                new String("f3622d"),
                new String("fba71b"),
                new String("57b757"),
                new String("41a9c9"),
                new String("4258c9"),
                new String("9a42c8"),
                new String("c84164"),
                new String("888888"),
                new String("FFC0CB"), // Pink
                new String("CCFFFF") }; // Cyan

        private Color mColor;
        /**
         * Beyond this count the oldest points are dropped.
         */
        private int mMaxPoints = 1000;
        /**
         * New traces are hidden until setVisible(true), and hidden traces are skipped by bounds
         * and drawing.
         */
        private boolean mIsVisible = false;
        /**
         * Sentinels while the trace has no points, which computeTracesMinMax ignores.
         */
        private double mMinX = Double.MAX_VALUE;
        private double mMaxX = -Double.MAX_VALUE;
        private double mMinY = Double.MAX_VALUE;
        private double mMaxY = -Double.MAX_VALUE;
        private boolean mIsShowPoints = false;
        private List<Point> mPoints = new CopyOnWriteArrayList<>();
        private List<LineChart> mLineCharts = new CopyOnWriteArrayList<>();

        private String mName;

        /**
         * Constructor of Trace
         *
         * @param name the name of the trace
         */
        public Trace(String name) {
            mName = name;

            // Choose next color
            String strColor = COLORS[sColorIndex++ % COLORS.length];
            mColor = new Color(
                    Integer.parseInt(strColor.substring(0, 2), 16) / 255.0,
                    Integer.parseInt(strColor.substring(2, 4), 16) / 255.0,
                    Integer.parseInt(strColor.substring(4, 6), 16) / 255.0,
                    1.0);

            init();
        }

        /**
         * Constructor of Trace
         *
         * @param name  the name of the trace
         * @param color the color of the trace
         */
        public Trace(String name, Color color) {
            mName = name;
            mColor = color;

            init();
        }

        private void init() {
        }

        /**
         * Set the color of the trace.
         *
         * @param color the color to set for the trace
         */
        public void setColor(Color color) {
            mColor = color;
            updateChart();
        }

        /**
         * Get the color of the trace.
         *
         * @return the trace color
         */
        public Color getColor() {
            return mColor;
        }

        /**
         * Retrieve the array of points.
         *
         * @return the array of points
         */
        public List<Point> getPoints() {
            return mPoints;
        }

        /**
         * Add a point to the trace.
         *
         * @param point the point to add to the trace
         */
        public void addPoint(Point point) {
            // Check x consistency
            if (mPoints.size() > 0 && getPoints().get(mPoints.size() - 1).getX() >= point.getX())
                return;

            // Only points with X strictly above the last point get here; others are dropped
            // silently. This ordering lets drawTraces find the visible points as one run.
            mPoints.add(point);

            // Trimming comes before the min/max scan so dropped points no longer count.
            limitNumberOfPoints();
            // Full rescan of all points, so the cost grows with the point count.
            computeMinMax();
            updateChart();
        }

        /**
         * Clear all points of the trace.
         *
         */
        public void clearPoints() {
            mPoints.clear();
            // Back to the empty-trace sentinels.
            mMinX = Double.MAX_VALUE;
            mMaxX = -Double.MAX_VALUE;
            mMinY = Double.MAX_VALUE;
            mMaxY = -Double.MAX_VALUE;
            updateChart();
        }

        /**
         * Set the max number of points for the trace
         *
         * @param maxPoints the max number of points
         */
        public void setMaxPoints(int maxPoints) {
            this.mMaxPoints = maxPoints;
            // A value of 0 or less removes every point, now and after each later addPoint.
            limitNumberOfPoints();
            updateChart();
        }

        /**
         * Set the trace visibility
         *
         * @param isVisible True if the trace must be displayed
         */
        public void setVisible(boolean isVisible) {
            mIsVisible = isVisible;
            updateChart();
        }

        /**
         * Get the trace visibility
         *
         * @return true if the trace is displayed
         */
        public boolean isVisible() {
            return mIsVisible;
        }

        /**
         * Get the trace name
         *
         * @return the name of the trace
         */
        public String getName() {
            return mName;
        }

        /**
         * Get the minimum X of the trace
         *
         * @return the minimum x of the trace
         */
        public double getMinX() {
            return mMinX;
        }

        /**
         * Get the maximum X of the trace
         *
         * @return the maximum x of the trace
         */
        public double getMaxX() {
            return mMaxX;
        }

        /**
         * Get the minimum Y of the trace
         *
         * @return the minimum y of the trace
         */
        public double getMinY() {
            return mMinY;
        }

        /**
         * Get the maximum Y of the trace
         *
         * @return the maximum y of the trace
         */
        public double getMaxY() {
            return mMaxY;
        }

        /**
         * Retrive the specification of the points to show or not
         *
         * @return true if the points should be display on the trace
         */
        public boolean isShowPoints() {
            return mIsShowPoints;
        }

        /**
         * Specify if the points should be show on the trace.
         *
         * @param isShowPoints True if the points should be displayed
         */
        public void setShowPoints(boolean isShowPoints) {
            mIsShowPoints = isShowPoints;
            updateChart();
        }

        @Override
        public String toString() {
            return mName;
        }

        /**
         * Removes from the front, where the lowest X values are kept.
         */
        private void limitNumberOfPoints() {
            // Limit the number of points
            while (mPoints.size() > mMaxPoints)
                mPoints.remove(0);
        }

        /**
         * Compute the minimum and maximum of the trace
         *
         */
        protected void computeMinMax() {
            // Compute Min and Max
            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (Point point : mPoints) {
                double x = point.getX();
                double y = point.getY();

                if (minX > x)
                    minX = x;
                if (maxX < x)
                    maxX = x;
                if (minY > y)
                    minY = y;
                if (maxY < y)
                    maxY = y;
            }
            mMinX = minX;
            mMaxX = maxX;
            mMinY = minY;
            mMaxY = maxY;
        }

        /**
         * Add the plot area to display the trace
         *
         * @param chart the LineChart to display the trace
         */
        protected void addChart(LineChart chart) {
            // A trace can be shown on several charts; each is registered once and redrawn by
            // updateChart.
            if (!mLineCharts.contains(chart)) {
                mLineCharts.add(chart);
            }
        }

        /**
         * Remove the plot area to display the trace
         *
         * @param chart the LineChart to remove the display of the trace
         */
        protected void removeChart(LineChart chart) {
            mLineCharts.remove(chart);
        }

        /**
         * Update the chart (plot area) where the trace is displayed
         *
         */
        private void updateChart() {
            for (LineChart chart : mLineCharts) {
                chart.update();
            }
        }
    }

    /**
     * Point class used to display the traces
     */
    public static class Point {
        /**
         * Coordinates are fixed at construction.
         */
        private double mX;
        private double mY;

        /**
         * Constructor of point
         *
         * @param x the x coordinate of the point
         * @param y the y coordinate of the point
         */
        public Point(double x, double y) {
            mX = x;
            mY = y;
        }

        /**
         * Get the x coordinate of the point
         *
         * @return the x coordinate of the point
         */
        public double getX() {
            return mX;
        }

        /**
         * Get the y coordinate of the point
         *
         * @return the y coordinate of the point
         */
        public double getY() {
            return mY;
        }

        /**
         * Returns a string representation of the point.
         */
        @Override
        public String toString() {
            return new StringBuilder("x=").append(mX).append(", y=").append(mY).toString();
        }
    }

    /**
     * Simple class representing a rectangle
     */
    public static class Rectangle {
        /**
         * Holder for the zoom rectangle; width and height may be negative while dragging.
         */
        double mX, mY;
        double mWidth, mHeight;
        boolean mIsVisible = false;

        /**
         * Constructor of the class
         *
         * @param x      the x coordinate of the rectangle
         * @param y      the y coordinate of the rectangle
         * @param width  the width of the rectangle
         * @param height the height of the rectangle
         */
        public Rectangle(double x, double y, double width, double height) {
            mX = x;
            mY = y;
            mWidth = width;
            mHeight = height;
        }

        public double getX() {
            return mX;
        }

        public void setX(double x) {
            this.mX = x;
        }

        public double getY() {
            return mY;
        }

        public void setY(double y) {
            this.mY = y;
        }

        public double getWidth() {
            return mWidth;
        }

        public void setWidth(double width) {
            this.mWidth = width;
        }

        public double getHeight() {
            return mHeight;
        }

        public void setHeight(double height) {
            this.mHeight = height;
        }

        public boolean isVisible() {
            return mIsVisible;
        }

        public void setVisible(boolean isVisible) {
            this.mIsVisible = isVisible;
        }
    }
}
