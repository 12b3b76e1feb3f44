/*
 * Plots live accelerometer readings as three scrolling traces. The panel registers itself with the
 * controller. While connected, a Swing timer asks for a new reading every 100 ms. Each reply
 * delivered through onAccReceived adds an X, Y and Z point, timed from the moment of connection.
 * The connection callbacks set and clear the flag that gates the polling.
 */
package com.pelderen.examples.stm32f3discovery.view;

import com.pelderen.examples.stm32f3discovery.ctrl.Ctrl;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.ZoomableChart;
import info.monitorenter.gui.chart.rangepolicies.RangePolicyMargin;
import info.monitorenter.gui.chart.traces.Trace2DLtd;
import info.monitorenter.gui.chart.views.ChartPanel;
import info.monitorenter.gui.chart.views.ScrollablePanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.Timer;

public class PnlAcc extends JPanel implements Ctrl.ICtrl
{
    private static final long serialVersionUID = -8293766492659106963L;

    /**
     * Each trace keeps at most this many points, so at the 100 ms polling rate roughly the last
     * 25.6 seconds stay visible.
     */
    private final int MAX_POINTS = 256;
    /**
     * Written from the Comm thread in the connection callbacks and read by the timer on the Swing
     * event thread.
     */
    boolean mIsConnected = false;

    Ctrl mCtrl;
    /**
     * Reset on each successful connection, so plotted times restart at zero.
     */
    long mStartTime;

    ZoomableChart mChart;
    ITrace2D mTraceXacc, mTraceYacc, mTraceZacc;

    /**
     * Create accelerometer chart panel.
     */
    public PnlAcc(Ctrl ctrl)
    {
        setBackground(Color.BLACK);
        mCtrl = ctrl;
        mCtrl.addListener(this);
        initComponents();
        setPreferredSize(new Dimension(600, 400));
    }

    private void initComponents()
    {
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Four equally weighted columns and one row; the chart spans all four columns and fills
        // both directions.
        gridBagLayout.columnWidths = new int[4];
        gridBagLayout.rowHeights = new int[1];
        gridBagLayout.columnWeights = new double[]
        { 1.0, 1.0, 1.0, 1.0 };
        gridBagLayout.rowWeights = new double[]
        { 1.0 };
        setLayout(gridBagLayout);

        mChart = new ZoomableChart();
        mChart.enablePointHighlighting(true);

        mChart.setToolTipType(Chart2D.ToolTipType.VALUE_SNAP_TO_TRACEPOINTS);
        mChart.setPaintLabels(false);
        mChart.setBackground(Color.BLACK);
        mChart.setForeground(Color.LIGHT_GRAY);

        mChart.getAxisX().setPaintGrid(true);
        mChart.getAxisX().setVisible(true);
        mChart.getAxisY().setPaintGrid(true);
        mChart.getAxisY().setRangePolicy(new RangePolicyMargin());

        GridBagConstraints gbc_chartpanel = new GridBagConstraints();
        gbc_chartpanel.gridwidth = 4;
        gbc_chartpanel.fill = GridBagConstraints.BOTH;
        gbc_chartpanel.gridx = 0;
        gbc_chartpanel.gridy = 0;
        add(new ScrollablePanel(new ChartPanel(mChart, false)), gbc_chartpanel);

        mTraceXacc = new Trace2DLtd(MAX_POINTS, "X");
        mTraceXacc.setColor(Color.RED);
        mChart.addTrace(mTraceXacc);
        
        mTraceYacc = new Trace2DLtd(MAX_POINTS, "Y");
        mTraceYacc.setColor(Color.GREEN);
        mChart.addTrace(mTraceYacc);
        
        mTraceZacc = new Trace2DLtd(MAX_POINTS, "Z");
        mTraceZacc.setColor(Color.BLUE);
        mChart.addTrace(mTraceZacc);

        // Poll the accelerometer periodically while connected.
        new Timer(100, new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (mIsConnected)
                {
                    try
                    {
                        mCtrl.getAccXyz();
                    }
                    catch (IOException e1)
                    {

                    }
                }
            }
        }).start();
    }

    private void enableDisableComponents(final boolean state)
    {

    }
    
    @Override
    public void onConnection(boolean result)
    {
        // A failed connection clears the flag so polling does not start.
        if (result)
        {
            mStartTime = System.currentTimeMillis();
            enableDisableComponents(true);
            mIsConnected = true;
        }
        else
        {
            mIsConnected = false;
            enableDisableComponents(false);
        }
    }

    @Override
    public void onDisconection()
    {
        mIsConnected = false;
        enableDisableComponents(false);
    }

    @Override
    public void onLedStatusReceived(boolean[] s)
    {
    }

    /**
     * Called on the Comm thread, not the Swing event thread, once per accelerometer reply.
     */
    @Override
    public void onAccReceived(float xAxis, float yAxis, float zAxis)
    {
        // Example: a reading arriving 1500 ms after connection is plotted at x = 1500 on all three
        // traces.
        long ms = System.currentTimeMillis() - mStartTime;
        mTraceXacc.addPoint(ms, xAxis);
        mTraceYacc.addPoint(ms, yAxis);
        mTraceZacc.addPoint(ms, zAxis);

        // The legend shows the latest value with two decimals, e.g. 0.9812 becomes X: 0.98g.
        mTraceXacc.setName(String.format("X: %.2fg", xAxis));
        mTraceYacc.setName(String.format("Y: %.2fg", yAxis));
        mTraceZacc.setName(String.format("Z: %.2fg", zAxis));
    }

    @Override
    public void onAdcReceived(int adc2, int adc3, int adc4, int vdd)
    {
    }
}
