/*
 * Stand-in for jchart2d's TracePoint2DUtil, which the newest jchart2d served
 * (3.3.2) lacks: the axes a trace point is drawn on.
 */
package info.monitorenter.gui.util;

import info.monitorenter.gui.chart.IAxis;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.ITracePoint2D;

public final class TracePoint2DUtil {
  private TracePoint2DUtil() {
  }

  public static IAxis<?> getAxisXOfTracePoint(ITracePoint2D point) {
    ITrace2D trace = point.getListener();
    return trace.getRenderer().getAxisX(trace);
  }

  public static IAxis<?> getAxisYOfTracePoint(ITracePoint2D point) {
    ITrace2D trace = point.getListener();
    return trace.getRenderer().getAxisY(trace);
  }
}
