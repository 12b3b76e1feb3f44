package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.DlgColorPicker;
import com.ixnorel.lib.modbus.model.ModbusField;

import info.monitorenter.gui.chart.IAxis;
import info.monitorenter.gui.chart.ZoomableChart;
import info.monitorenter.gui.chart.tracepoints.TracePoint2D;
import info.monitorenter.gui.chart.traces.Trace2DLtd;
import info.monitorenter.gui.chart.traces.painters.TracePainterDisc;
import info.monitorenter.gui.chart.traces.painters.TracePainterLine;
import info.monitorenter.gui.util.TracePoint2DUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * Controller class for handling a trace of the oscillo
 */
public class TraceCtrl extends JPanel {
  private static final long serialVersionUID = 1279789683808284028L;

  // Fields
  private final Trace2DLtd mTrace;
  private boolean mIsShowPoints = false;
  private JButton mBtnColor;
  private final ModbusField mField;

  private final String mName;
  private final String mUnit;
  private JLabel mLblName;
  private final ZoomableChart mChart;
  private final DecimalFormat mDecimalFormat = new DecimalFormat("#.###");
  private JCheckBox mCheckBoxVisible;

  /**
   * Interface for listening TraceCtrl events
   */
  public static interface Listener {
    /**
     * Event call when color of the trace has changed
     *
     * @param trace Trace that this event is referencing
     * @param color New color of the trace
     */
    void onTraceColorChanged(TraceCtrl trace, Color color);
  }

  /** List of listener of TraceCtrl events */
  private List<Listener> mListeners = new CopyOnWriteArrayList<>();

  /**
   * Register a listener for TraveCtrl events
   *
   * @param listener Listener class for TraceCtrl events
   */
  public void addListener(Listener listener) {
    if (!mListeners.contains(listener)) {
      mListeners.add(listener);
    }
  }

  /**
   * Unregister a listener for TraceCtrl event
   *
   * @param listener previously registred listener
   */
  public void removeListener(Listener listener) {
    mListeners.remove(listener);
  }

  /**
   * Trace point for the oscillloscope.
   * Contains field's name and values for being displayed in tooltip
   */
  private class Point extends TracePoint2D {

    public Point(double xValue, double yValue) {
      super(xValue, yValue);
    }

    private static final long serialVersionUID = -5393583069715241421L;

    @Override
    public String getTooltipText() {
      IAxis<?> xAxis = TracePoint2DUtil.getAxisXOfTracePoint(this);
      IAxis<?> yAxis = TracePoint2DUtil.getAxisYOfTracePoint(this);
      String text = mName;
      text += "= ";
      text += yAxis.getFormatter().format(getY()) + mUnit;
      text += " @ ";
      text += xAxis.getFormatter().format(getX());

      return text;
    }

  }

  /**
   * Create TraceController
   *
   * @param chart Oscilloscope info
   * @param field Field controller that is associated to this view
   * @param tracePoints Number of trace points to display on the oscilloscope
   */
  TraceCtrl(ZoomableChart chart, ModbusField field, int tracePoints) {
    mChart = chart;
    mField = field;
    mName = field.getName();
    mUnit = field.getUnit(); // Physical unit (V, Ohm, ...)

    // Create local trace cake
    mTrace = new Trace2DLtd(tracePoints, "");
    initComponents();
  }

  /**
   * Initialize components
   */
  private void initComponents() {
    setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
    GridBagLayout gridBagLayout = new GridBagLayout();
    gridBagLayout.columnWidths = new int[] { 16, 16, 0, 0, 16, 0 };
    gridBagLayout.rowHeights = new int[] { 0, 0 };
    gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
    gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
    setLayout(gridBagLayout);

    mCheckBoxVisible = new JCheckBox("");
    mCheckBoxVisible.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (mCheckBoxVisible.isSelected()) {
          if (!mChart.getTraces().contains(mTrace))
            mChart.addTrace(mTrace);
        } else {
          if (mChart.getTraces().contains(mTrace))
            mChart.removeTrace(mTrace);
        }
        mTrace.setVisible(mCheckBoxVisible.isSelected());
      }
    });
    mCheckBoxVisible.setSelected(true);
    GridBagConstraints gbc_checkBoxVisible = new GridBagConstraints();
    gbc_checkBoxVisible.insets = new Insets(0, 0, 0, 5);
    gbc_checkBoxVisible.gridx = 0;
    gbc_checkBoxVisible.gridy = 0;
    add(mCheckBoxVisible, gbc_checkBoxVisible);

    mBtnColor = new JButton();
    mBtnColor.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Color color = DlgColorPicker.showDialog();
        if (color != null) {
          setColor(color);
        }
      }
    });
    mBtnColor.setBackground(mTrace.getColor());
    GridBagConstraints gbc_pnlColor = new GridBagConstraints();
    gbc_pnlColor.insets = new Insets(0, 0, 0, 5);
    gbc_pnlColor.fill = GridBagConstraints.BOTH;
    gbc_pnlColor.gridx = 1;
    gbc_pnlColor.gridy = 0;
    add(mBtnColor, gbc_pnlColor);

    mLblName = new JLabel(mName + " = ..." + mUnit);
    int width = SwingUtilities.computeStringWidth(mLblName.getFontMetrics(mLblName.getFont()),
        mName + " = 00000.0" + mUnit);
    mLblName.setPreferredSize(new Dimension(width, 0));
    GridBagConstraints gbc_lblName = new GridBagConstraints();
    gbc_lblName.insets = new Insets(0, 0, 0, 5);
    gbc_lblName.fill = GridBagConstraints.BOTH;
    gbc_lblName.gridx = 2;
    gbc_lblName.gridy = 0;
    add(mLblName, gbc_lblName);
  }

  /**
   * Select field in the oscilloscope view
   *
   * @param selected If true, then display the field in oscilloscope
   */
  public void setSelected(boolean selected) {
    mCheckBoxVisible.setSelected(selected);

  }

  /**
   * Add a point to the trace
   *
   * @param x x-coordinate
   * @param y y-coordinate
   */
  public void addPoint(double x, double y) {
    mLblName.setText(mName + " = " + String.format("%-8s", mDecimalFormat.format(y) + mUnit));
    mTrace.addPoint(new Point(x, y));
  }

  /**
   * @return local trace cake for oscilloscope display
   */
  public Trace2DLtd getTrace() {
    return mTrace;
  }

  /**
   * Add visible point markers to the trace
   *
   * @param show If true, then points are explicitely represented
   */
  public void setShowPoints(boolean show) {
    if (mIsShowPoints != show) {
      mIsShowPoints = show;
      onTraceChanged();
    }
  }

  /**
   * Set color of the trace
   *
   * @param color New color of the trace
   */
  public void setColor(Color color) {
    mTrace.setColor(color);
    mBtnColor.setBackground(color);
    onTraceChanged();
    // Notify listeners
    for (Listener listener : mListeners) {
      listener.onTraceColorChanged(this, color);
    }
  }

  /**
   * @return color of the trace
   */
  public Color getColor() {
    return mTrace.getColor();
  }

  /**
   * Set the maximum number of points that are being displayed in the oscilloscope
   *
   * @param maxPoints Maximum number of trace points to display on the oscilloscope
   */
  public void setMaxPoints(int maxPoints) {
    mTrace.setMaxSize(maxPoints);
  }

  /**
   * Update trace cake once trace e has changed. (e.g. add points of color)
   */
  private void onTraceChanged() {
    if (mIsShowPoints) {
      mTrace.setTracePainter(new TracePainterLine());
      mTrace.addTracePainter(new TracePainterDisc(2));
    } else {
      mTrace.setTracePainter(new TracePainterLine());
    }
  }

  /**
   * @return Field controller associated
   */
  public ModbusField getField() {
    return mField;
  }

  /**
   * @return Name of the field
   */
  @Override
  public String getName() {
    return mName;
  }

  /**
   * @return Physical unit of the field
   */
  public String getUnit() {
    return mUnit;
  }
}
