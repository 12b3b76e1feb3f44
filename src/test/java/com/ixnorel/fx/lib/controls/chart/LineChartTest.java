package com.ixnorel.fx.lib.controls.chart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.ixnorel.fx.lib.controls.Fx;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LineChartTest {

	@BeforeAll
	static void startFx() throws InterruptedException {
		Fx.start();
	}

	private static double[] ranges(LineChart chart) {
		chart.layout();
		return new double[] { chart.mTracesMinX, chart.mTracesMaxX, chart.mTracesMinY, chart.mTracesMaxY };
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
}
