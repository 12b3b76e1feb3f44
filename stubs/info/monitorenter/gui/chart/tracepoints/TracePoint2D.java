/*
 * Stand-in for jchart2d's tracepoints.TracePoint2D, which the newest jchart2d
 * served (3.3.2) lacks: a trace point with a tool tip text.
 */
package info.monitorenter.gui.chart.tracepoints;

public class TracePoint2D extends info.monitorenter.gui.chart.TracePoint2D {
  private static final long serialVersionUID = 1L;

  public TracePoint2D(double xValue, double yValue) {
    super(xValue, yValue);
  }

  public String getTooltipText() {
    return toString();
  }
}
