/*
 * Stand-in for jchart2d's ScrollablePanel, which the newest jchart2d served
 * (3.3.2) lacks: a panel around a chart or ChartPanel that a scroll pane
 * stretches to its viewport.
 */
package info.monitorenter.gui.chart.views;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

public class ScrollablePanel extends JPanel implements Scrollable {
  private static final long serialVersionUID = 1L;

  public ScrollablePanel(Component content) {
    super(new BorderLayout());
    add(content, BorderLayout.CENTER);
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 10;
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 100;
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    return true;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    return true;
  }
}
