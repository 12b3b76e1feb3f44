/*
 * Swing panel showing each traced task's CPU share and stack use, plus heap figures, all driven by
 * callbacks from a CtrlTrace listener. Each task gets a set of label and progress-bar components,
 * kept in a static map keyed by task handle and placed as one row of the table. onConnection
 * clears the map and table and starts a one-second window. onTaskInfoReceived looks up components
 * by handle, so it expects an earlier onNewTaskFound for the same handle.
 */
package com.pelderen.tools.trace.view;

import com.pelderen.lib.components.JTableWithComponentCells;
import com.pelderen.tools.trace.ctrl.CtrlTrace;
import com.pelderen.tools.trace.model.HeapInfo;
import com.pelderen.tools.trace.model.Tag;
import com.pelderen.tools.trace.model.Task;
import com.pelderen.tools.trace.model.TaskInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class PnlTaskList extends JPanel implements CtrlTrace.ICtrlTrace {

	private final static long serialVersionUID = 7944359688994757206L;

	/**
	 * Wall-clock deadline in milliseconds after which current-cycle bars are refreshed and Task's
	 * current counters reset.
	 */
	private long mNextResetMillis;

	CtrlTrace mCtrl;

	private DefaultTableModel mTableModel;
	private JLabel mLblHeapTotalSize;
	private JLabel mLblHeapFreeSize;
	private JLabel mLblHeapBlocksCount;

	/**
	 * Task components
	 */
	private static class TaskComponents {
		/**
		 * Static, so it is shared by every panel instance; put replaces an earlier entry with the
		 * same handle.
		 */
		static TreeMap<Long, TaskComponents> sMap = new TreeMap<>();
		Task mTask;
		JLabel mLabel;
		JProgressBar mProgressCurrent;
		JProgressBar mProgressTotal;
		JProgressBar mProgressStack;

		public TaskComponents(Task task) {
			sMap.put(task.getHandle(), this);
			mTask = task;
			mLabel = new JLabel(String.format("0x%08X", task.getHandle()));
			// Range 0..10000 holds hundredths of a percent, e.g. a value of 1234 displays as
			// "12.3%".
			mProgressCurrent = new JProgressBar(0, 10000);
			mProgressCurrent.setStringPainted(true);
			mProgressTotal = new JProgressBar(0, 10000);
			mProgressTotal.setStringPainted(true);
			// Maximum of 128 is a starting value only; onTaskInfoReceived replaces it with the
			// real stack size.
			mProgressStack = new JProgressBar(0, 128);
			mProgressStack.setStringPainted(true);
			mProgressStack.setString("");
		}

		private static TaskComponents getComponents(long handle) {
			return sMap.get(handle);
		}

		private static void clear() {
			sMap.clear();
		}

		private void updateTotalCounters() {
			if (Task.getSystemCurrentCycles() > 0) {
				// Multiplying as long before dividing keeps precision, e.g. 250 of 1000 total
				// cycles gives 2500, shown as "25.0%".
				mProgressTotal.setValue((int) (mTask.getTaskTotalCycles() * 10000L / Task.getSystemTotalCycles()));
				mProgressTotal.setString(String.format("%.1f%%", mProgressTotal.getValue() / 100.0));
			}
		}

		private void updateCurrentCounters() {
			// Guard skips the update when no cycles were counted in the window, so there is no
			// division by zero.
			if (Task.getSystemCurrentCycles() > 0) {
				mProgressCurrent
						.setValue((int) (mTask.getTaskCurrentCycles() * 10000L / Task.getSystemCurrentCycles()));
				mProgressCurrent.setString(String.format("%.1f%%", mProgressCurrent.getValue() / 100.0));
			}
		}

		/**
		 * Called just before Task.resetCurrentCounters, so the bars reflect the window that just
		 * ended.
		 */
		public static void udpateAll() {
			for (TaskComponents c : sMap.values()) {
				c.updateCurrentCounters();
				c.updateTotalCounters();
			}
		}
	}

	public PnlTaskList(CtrlTrace ctrl) {
		mCtrl = ctrl;
		// Registers as listener so the controller delivers the trace callbacks below.
		mCtrl.addListener(this);
		initComponents();
	}

	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[8];
		gridBagLayout.rowHeights = new int[3];
		// Column 6 takes all spare width, keeping the heap labels packed to the left; row 1 weight
		// gives the table the vertical space.
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		mTableModel = new DefaultTableModel(new Object[][] {}, new String[] { "Name", "Current", "Total", "Stack" });
		JLabel lblHeapTotalSize = new JLabel("Heap total size:");
		GridBagConstraints gbc_lblHeapTotalSize = new GridBagConstraints();
		gbc_lblHeapTotalSize.gridx = 0;
		gbc_lblHeapTotalSize.gridy = 0;
		add(lblHeapTotalSize, gbc_lblHeapTotalSize);

		mLblHeapTotalSize = new JLabel("...");
		GridBagConstraints gbc_mLblHeapTotalSize = new GridBagConstraints();
		gbc_mLblHeapTotalSize.insets = new Insets(0, 0, 0, 16);
		gbc_mLblHeapTotalSize.gridx = 1;
		gbc_mLblHeapTotalSize.gridy = 0;
		add(mLblHeapTotalSize, gbc_mLblHeapTotalSize);

		JLabel lblHeapFreeSize = new JLabel("Heap free size:");
		GridBagConstraints gbc_lblHeapFreeSize = new GridBagConstraints();
		gbc_lblHeapFreeSize.gridx = 2;
		gbc_lblHeapFreeSize.gridy = 0;
		add(lblHeapFreeSize, gbc_lblHeapFreeSize);

		mLblHeapFreeSize = new JLabel("...");
		GridBagConstraints gbc_mLblHeapFreeSize = new GridBagConstraints();
		gbc_mLblHeapFreeSize.insets = new Insets(0, 0, 0, 16);
		gbc_mLblHeapFreeSize.gridx = 3;
		gbc_mLblHeapFreeSize.gridy = 0;
		add(mLblHeapFreeSize, gbc_mLblHeapFreeSize);

		JLabel lblHeapBlocksCount = new JLabel("Heap block count:");
		GridBagConstraints gbc_lblHeapBlocksCount = new GridBagConstraints();
		gbc_lblHeapBlocksCount.gridx = 4;
		gbc_lblHeapBlocksCount.gridy = 0;
		add(lblHeapBlocksCount, gbc_lblHeapBlocksCount);

		mLblHeapBlocksCount = new JLabel("...");
		GridBagConstraints gbc_mLblHeapBlocksCount = new GridBagConstraints();
		gbc_mLblHeapBlocksCount.insets = new Insets(0, 0, 0, 16);
		gbc_mLblHeapBlocksCount.gridx = 5;
		gbc_mLblHeapBlocksCount.gridy = 0;
		add(mLblHeapBlocksCount, gbc_mLblHeapBlocksCount);

		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		// Spans the seven header columns so the table fills the full width.
		gbc_scrollPane.gridwidth = 7;
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;
		add(scrollPane, gbc_scrollPane);
		// Cell values are Swing components (labels and progress bars), so the table must render
		// components, not text.
		JTable taskTable = new JTableWithComponentCells();
		taskTable.setRowHeight(32);
		taskTable.setShowGrid(true);
		taskTable.setModel(mTableModel);
		scrollPane.setViewportView(taskTable);
	}

	@Override
	public void onConnection(boolean result) {
		if (result) {
			TaskComponents.clear();
			// Rows are dropped directly from the data vector, so the structure-changed event is
			// what makes the table reload.
			mTableModel.getDataVector().clear();
			mTableModel.fireTableStructureChanged();
			mNextResetMillis = System.currentTimeMillis() + 1000;
		}
	}

	@Override
	public void onClockFrequencyRecv(long freq) {
	}

	@Override
	public void onNewTaskFound(Task task) {
		TaskComponents taskComp = new TaskComponents(task);
		// Inserting at row 0 puts the newest task at the top.
		mTableModel.insertRow(0,
				new Object[] { taskComp.mLabel, taskComp.mProgressCurrent, taskComp.mProgressTotal, taskComp.mProgressStack });
	}

	@Override
	public void onTaskInfoReceived(TaskInfo taskInfo) {
		TaskComponents comp = TaskComponents.getComponents(taskInfo.getHandle());
		comp.mLabel.setText(" " + taskInfo.getName());
		// Used stack is size minus free, e.g. size 512 with 200 free gives 312, shown as
		// "312/512".
		long used = taskInfo.getStackSize() - taskInfo.getFreeStackSize();
		comp.mProgressStack.setMaximum((int) taskInfo.getStackSize());
		comp.mProgressStack.setValue((int) used);
		comp.mProgressStack.setString(used + "/" + taskInfo.getStackSize());
		long currentMillis = System.currentTimeMillis();
		// At most one refresh per second: the first info after the deadline updates every task's
		// bars, then resets counters so the next window starts from zero.
		if (currentMillis > mNextResetMillis) {
			TaskComponents.udpateAll();
			Task.resetCurrentCounters();
			mNextResetMillis = currentMillis + 1000;
		}
		// Component cells do not notify the table themselves, so this event triggers the repaint.
		mTableModel.fireTableDataChanged();

	}

	@Override
	public void onHeapInfoReceived(HeapInfo heapInfo) {
		// Heap values are shown as plain numbers with no units.
		mLblHeapTotalSize.setText(heapInfo.getTotalSize() + "");
		mLblHeapFreeSize.setText(heapInfo.getFreeSize() + "");
		mLblHeapBlocksCount.setText(heapInfo.getBlocksCount() + "");
	}

	@Override
	public void onDisconection() {
	}

	@Override
	public void onBufferFullError() {
	}

	@Override
	public void onTaskCyclesUpdated(Task task) {
	}

	@Override
	public void onTagReceived(Tag tag) {
	}
}
