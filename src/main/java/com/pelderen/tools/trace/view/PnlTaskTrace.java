/*
 * Plots which task is running over time as a step chart. Each tag becomes a point at (seconds
 * since the first tag, task row), and the previous task's row is repeated at the same time so the
 * line jumps vertically. The panel registers with the controller on construction. onConnection
 * resets all state, onNewTaskFound assigns rows, onTaskInfoReceived updates names, and
 * onTagReceived plots only after a clock frequency has arrived. The Y-axis formatter turns row
 * numbers back into task names.
 */
package com.pelderen.tools.trace.view;

import com.pelderen.tools.trace.ctrl.CtrlTrace;
import com.pelderen.tools.trace.model.HeapInfo;
import com.pelderen.tools.trace.model.Tag;
import com.pelderen.tools.trace.model.Task;
import com.pelderen.tools.trace.model.TaskInfo;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.ZoomableChart;
import info.monitorenter.gui.chart.axis.AAxis;
import info.monitorenter.gui.chart.axis.AxisLinear;
import info.monitorenter.gui.chart.labelformatters.LabelFormatterNumber;
import info.monitorenter.gui.chart.pointpainters.PointPainterDisc;
import info.monitorenter.gui.chart.rangepolicies.RangePolicyMinimumViewport;
import info.monitorenter.gui.chart.traces.Trace2DLtd;
import info.monitorenter.gui.chart.views.ChartPanel;
import info.monitorenter.gui.chart.views.ScrollablePanel;
import info.monitorenter.util.Range;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class PnlTaskTrace extends JPanel  implements CtrlTrace.ICtrlTrace  {

	private static final long serialVersionUID = 6775539170377106308L;

	/**
	 * Maps a task handle to its Y row; rows are numbered from 1 in the order tasks are found.
	 */
	private TreeMap<Long, Integer> mMapPosition = new TreeMap<>();
	/**
	 * Labels indexed by row; index 0 holds an empty string after onConnection, so the entry at n
	 * names the task on row n.
	 */
	private List<String> mTaskNames = new ArrayList<>();
	private CtrlTrace mCtrl;
	private int mMaxPoints;
	/**
	 * Raw counter value of the last tag, compared with the next one to detect wraparound.
	 */
	private long mLatestCycleCount;
	/**
	 * High part added to every raw count; it grows by 2^32 on each wrap.
	 */
	private long mCurrentCyclesHi;
	/**
	 * Row of the previously plotted task, -1 until the first tag after connecting.
	 */
	private int mTaskIndexPrev;
	private long mClockFrequency;
	/**
	 * Time in seconds of the first plotted tag; a negative value means it is not yet set.
	 */
	private double mStartTime;
	private int mLongestNameLen;
	
	ZoomableChart mChart;
	ITrace2D mTrace;
	AAxis mYaxis;
	AAxis mXaxis;

	public PnlTaskTrace(CtrlTrace ctrl, int maxPoints) {
		mCtrl = ctrl;
		mMaxPoints = maxPoints;
		mCtrl.addListener(this);
		initComponents();
	}
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{450, 0};
		gridBagLayout.rowHeights = new int[]{300, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		// Holds at most mMaxPoints points, and each tag after the first adds two.
		mTrace = new Trace2DLtd(mMaxPoints, "");
		mTrace.setColor(Color.RED); 
		
		mChart = new ZoomableChart();
		mChart.enablePointHighlighting(true);
		mChart.setToolTipType(Chart2D.ToolTipType.VALUE_SNAP_TO_TRACEPOINTS);
		mChart.addTrace(mTrace);
		mTrace.setPointHighlighter(new PointPainterDisc(10));
		mYaxis = new AxisLinear<>();
		mChart.setAxisYLeft(mYaxis, 0);
		mYaxis.setPaintGrid(true);
			
		mXaxis = new AxisLinear<>();
		mChart.setAxisXBottom(mXaxis, 0);
		// Up to nine decimals, so sub-microsecond differences stay visible at high clock rates.
		mXaxis.setFormatter(new LabelFormatterNumber(new DecimalFormat("#.#########")) {
			private static final long serialVersionUID = 2471632115432857867L;

			@Override
			public int getMaxAmountChars() {
				return 3;
			}
		});
		mXaxis.setPaintGrid(true);
		
		mChart.setPaintLabels(false);
		
        BasicStroke gridStroke = new BasicStroke(1f,
                BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER,
                10f,
                new float[]{1,4},
                0f);
		
		// Y axis shows task names instead of task indexes
		mYaxis.setFormatter(new LabelFormatterNumber(new DecimalFormat("#")) {
			private static final long serialVersionUID = -6663449927587356006L;

			@Override
			public String format(double value) {
				String str = "";
				try {
					// Tick values with no matching row, such as the blank row above the last task,
					// get an empty label.
					str = mTaskNames.get((int)value);
				} catch (IndexOutOfBoundsException e) {
				}
				return str;
			}
			
			@Override
			public Number parse(String formatted) throws NumberFormatException {
				int index = mTaskNames.indexOf(formatted);
				// Names not in the list (indexOf gives -1) and the empty row-0 label both map to
				// row 0.
				if (index <= 0)
					index = 0;
				return index;
			}
			
			@Override
			public int getMaxAmountChars() {
				// Label width follows the longest name received, at least 10 after connecting.
				return mLongestNameLen;
			}
		});
		
		mChart.setBackground(Color.BLACK);
		mChart.setForeground(Color.LIGHT_GRAY);
		
		JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem zoomOut = new JMenuItem("Zoom all");
        zoomOut.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
            	mChart.zoomAll();
            	// zoomAll resets the view, so the Y range is set again to span row 0 through one
            	// past the last task.
            	mYaxis.setRangePolicy(new RangePolicyMinimumViewport(new Range(0, mMapPosition.size() + 1)));
            }
        });
        popupMenu.add(zoomOut);
		mChart.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});

		ChartPanel chartPanel = new ChartPanel(mChart, false);
		
		ScrollablePanel scrollablePanel = new ScrollablePanel(chartPanel);

		GridBagConstraints gbc_chartpanel = new GridBagConstraints();
		gbc_chartpanel.fill = GridBagConstraints.BOTH;
		gbc_chartpanel.gridx = 0;
		gbc_chartpanel.gridy = 0;
		add(scrollablePanel, gbc_chartpanel);
	}
	@Override
	public void onConnection(boolean result) {
		// Set above any 32-bit value, so the first tag always looks like a wrap and the high part
		// starts at 2^32. Times are measured from the first tag, so this offset cancels.
		mLatestCycleCount =  0x00000000100000000L;
		mCurrentCyclesHi = 0;
		mTaskIndexPrev = -1;
		mMapPosition.clear();
		mTaskNames.clear();
		mTaskNames.add(0, "");
		mLongestNameLen = 10; 
		mTrace.removeAllPoints();
		mClockFrequency = 0;
		mStartTime = -1;
	}
	@Override
	public void onClockFrequencyRecv(long freq) {
		mClockFrequency = freq;
	}
	@Override
	public void onTaskCyclesUpdated(Task task) {
	}
	@Override
	public void onTagReceived(Tag tag) {
		
		// Tags arriving before the frequency is known are dropped, because time cannot be computed
		// without it.
		if (mClockFrequency <= 0)
			return;
		
		// 32-bit cycle counter wrapped around
		if (tag.getCycles() < mLatestCycleCount) {
			// Example: last raw count 0xFFFFFF00, new one 0x00000010; the new value is lower, so
			// 2^32 is added to every later count.
			mCurrentCyclesHi += 0x00000000100000000L;
		}

		long cycles = tag.getCycles() + mCurrentCyclesHi;
		
		mLatestCycleCount = tag.getCycles();

		// The handle must already have been registered by onNewTaskFound; otherwise unboxing the
		// null lookup throws.
		int taskIndex = mMapPosition.get(tag.getHandle());

		double time = cycles;
		// Example: 96,000,000 cycles at 48,000,000 Hz gives 2.0 seconds before the start offset is
		// subtracted.
		time /= mClockFrequency;
		
		if (mStartTime < 0) {
			mStartTime = time;
		}
		
		time -= mStartTime;
		
		// Example: at 1.5 s, switching from row 2 to row 3 adds (1.5, 2) then (1.5, 3), drawing a
		// vertical edge.
		if (mTaskIndexPrev >= 0)
			mTrace.addPoint(time, mTaskIndexPrev);
		mTrace.addPoint(time, taskIndex);
		mTaskIndexPrev = taskIndex;
	}
	
	@Override
	public void onNewTaskFound(Task task) {
		// The first task found gets row 1, the second row 2, and so on.
		int index = mMapPosition.size() + 1;
		mMapPosition.put(task.getHandle(), index);
		mTaskNames.add(index, task.getName());
		// A range from 0 to size+1 leaves an empty row below the first task and above the last.
		mYaxis.setRangePolicy(new RangePolicyMinimumViewport(new Range(0, mMapPosition.size() + 1)));
	}
	@Override
	public void onTaskInfoReceived(TaskInfo taskInfo) {
		if (taskInfo.getName().length() > mLongestNameLen) 
			mLongestNameLen = taskInfo.getName().length(); 
		// Replaces the name stored by onNewTaskFound; the handle must already be mapped, or the
		// null row cannot be unboxed.
		mTaskNames.set(mMapPosition.get(taskInfo.getHandle()), taskInfo.getName());
	}
	@Override
	public void onHeapInfoReceived(HeapInfo heapInfo) {
	}
	@Override
	public void onDisconection() {
	}
	@Override
	public void onBufferFullError() {
	}
}
