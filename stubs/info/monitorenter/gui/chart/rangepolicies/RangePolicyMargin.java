/*
 * Stand-in for jchart2d's RangePolicyMargin, which the newest jchart2d served
 * (3.3.2) lacks: the axis shows the traces' min and max with a margin of
 * 10 % of their span around them.
 */
package info.monitorenter.gui.chart.rangepolicies;

public class RangePolicyMargin extends ARangePolicy {
  private static final long serialVersionUID = 1L;

  private static final double MARGIN = 0.1;

  @Override
  public double getMax(double chartMin, double chartMax) {
    return chartMax + margin(chartMin, chartMax);
  }

  @Override
  public double getMin(double chartMin, double chartMax) {
    return chartMin - margin(chartMin, chartMax);
  }

  private static double margin(double min, double max) {
    double span = max - min;
    if (span == 0) {
      span = Math.abs(max) > 0 ? Math.abs(max) : 1;
    }
    return span * MARGIN;
  }
}
