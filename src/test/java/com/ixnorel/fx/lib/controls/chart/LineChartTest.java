package com.ixnorel.fx.lib.controls.chart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.ixnorel.fx.lib.controls.Fx;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

class LineChartTest {

	@BeforeAll
	static void startFx() throws InterruptedException {
		Fx.start();
	}

	private static double[] ranges(LineChart chart) {
		chart.layout();
		return new double[] { chart.mTracesMinX, chart.mTracesMaxX, chart.mTracesMinY, chart.mTracesMaxY };
	}

	private static void mouse(Node node, EventType<MouseEvent> type, double x, double y) {
		Point2D p = node.localToScene(x, y);
		Event.fireEvent(node, new MouseEvent(type, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY, 1, false, false, false,
				false, true, false, false, true, false, true, null));
	}

	/** Drags the mouse over the trace area from (x0, y0) to (x1, y1); the same point twice is a click. */
	private static void drag(LineChart chart, double x0, double y0, double x1, double y1) {
		Node area = chart.getChildren().get(2);
		mouse(area, MouseEvent.MOUSE_PRESSED, x0, y0);
		mouse(area, MouseEvent.MOUSE_DRAGGED, x1, y1);
		mouse(area, MouseEvent.MOUSE_RELEASED, x1, y1);
	}

	@Test
	void autoZoomSpansBothTracesAndForgetsClearedPoints() throws InterruptedException {
		Fx.run(() -> {
			LineChart chart = new LineChart();
			chart.resize(400, 300);
			LineChart.Trace a = new LineChart.Trace("a");
			LineChart.Trace b = new LineChart.Trace("b");
			a.setVisible(true);
			b.setVisible(true);
			chart.addTrace(a);
			chart.addTrace(b);
			a.addPoint(new LineChart.Point(0, 1));
			a.addPoint(new LineChart.Point(10, 3));
			b.addPoint(new LineChart.Point(2, -4));
			b.addPoint(new LineChart.Point(5, 6));
			// Y gets 0.1 plus 2 % of its range on each side, rounded outwards
			assertArrayEquals(new double[] { 0, 10, -5, 7 }, ranges(chart));

			chart.clearTracePoints();
			assertArrayEquals(new double[] { 0, 0, -1, 1 }, ranges(chart));

			a.addPoint(new LineChart.Point(20, 2));
			assertArrayEquals(new double[] { 20, 20, 1, 3 }, ranges(chart));
		});
	}

	@Test
	void manualZoomTakesARectangleDrawnLeftwardAndUpwardAndKeepsItsRangeOnAClick() throws InterruptedException {
		Fx.run(() -> {
			LineChart chart = new LineChart();
			chart.resize(400, 300);
			LineChart.Trace a = new LineChart.Trace("a");
			a.setVisible(true);
			chart.addTrace(a);
			a.addPoint(new LineChart.Point(0, 0));
			a.addPoint(new LineChart.Point(10, 10));
			assertArrayEquals(new double[] { 0, 10, -1, 11 }, ranges(chart));
			chart.setPanZoomMode(LineChart.PanZoomMode.MANUAL_ZOOM);
			// the trace area is 360 x 277 pixels
			drag(chart, 180, 200, 90, 100);
			double[] zoomed = { 2.5, 5, 2, 7 };
			assertArrayEquals(zoomed, ranges(chart), 1e-9);
			drag(chart, 100, 100, 100, 100);
			assertArrayEquals(zoomed, ranges(chart), 1e-9);
		});
	}
}
