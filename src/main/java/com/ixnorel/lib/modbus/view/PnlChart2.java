/*
 * Shows live Modbus field values as time traces on a zoomable chart and can also log every polled
 * value to a CSV file. The constructor filters the loader's fields into combo entries and one
 * TraceCtrl per readable field, builds the Swing controls, restores saved traces from preferences
 * and starts a polling thread. That thread reads all readable fields at the spinner interval while
 * connected, adds points when Enable is checked and appends CSV rows while a writer is open. The
 * Swing event handlers and the polling thread share the copy-on-write trace lists, the volatile
 * writer and close flag, and the connection flag set by the controller callbacks.
 */
package com.ixnorel.lib.modbus.view;

import com.pelderen.lib.DlgFileChooser;
import com.ixnorel.lib.common.DlgColorPicker;
import com.ixnorel.lib.common.view.BoundsPopupMenuListener;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ZoomableChart;
import info.monitorenter.gui.chart.labelformatters.LabelFormatterDate;
import info.monitorenter.gui.chart.rangepolicies.RangePolicyMargin;
import info.monitorenter.gui.chart.views.ChartPanel;
import info.monitorenter.gui.chart.views.ScrollablePanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Registered with the controller in the constructor; only the port open and close callbacks change
 * state here, and the other callbacks are empty.
 */
public class PnlChart2 extends JPanel implements ModbusCtrl.IModbusCtrl, IPanelSelection {
	private static final long serialVersionUID = 1622403300812123085L;
	private final ModbusCtrl mCtrl;
	/**
	 * Written by controller callbacks and read by the polling thread on each cycle, so it is
	 * volatile; no read happens while it is false.
	 */
	private volatile boolean mIsConnected = false;
	private JComboBox<ModbusField> mComboVariables;
	private final Thread mThreadRefresh;
	/**
	 * Set by the interval spinner listener and cleared by the polling thread, which then stops its
	 * current wait early.
	 */
	private boolean mIsPeriodChanged;
	private ZoomableChart mChart;
	private JCheckBox mCheckBoxEnable;
	private JPanel mPnlTraces;
	/**
	 * Every FIELD that belongs to a shown group, in table order; it is read in full on each poll
	 * and also sets the CSV column order.
	 */
	private List<ModbusField> mFieldsToRead;
	/**
	 * One TraceCtrl per entry of mFieldsToRead, created in the same loop and order, so CSV data
	 * columns line up with header columns.
	 */
	private List<TraceCtrl> mTraceCtrls;
	/**
	 * Groups, subgroups and fields in display order, used to build the combo model.
	 */
	private List<ModbusField> mFieldsCombo;
	/**
	 * Fields currently on the chart, kept in step with mTracesVisible; the combo renderer greys
	 * these out.
	 */
	private List<ModbusField> mFieldsVisible;
	private List<TraceCtrl> mTracesVisible;
	/**
	 * -1 means no start time yet; the first sample after a reset sets it, so the relative
	 * milliseconds column starts at 0.
	 */
	private volatile long mMsStart = -1;
	/**
	 * Non-null means CSV logging is active; only the Swing thread sets it and only the polling
	 * thread clears it.
	 */
	private volatile FileWriter mFileWriter;
	/**
	 * Asks the polling thread to close the writer, so the close happens on the same thread that
	 * writes rows.
	 */
	private volatile boolean mIsCloseFile = false;
	private JCheckBox mCheckBoxPoints;
	private JSpinner mSpinnerMaxPoints;
	private JLabel lblMaxPoints;
	/**
	 * Counts polling reads; a 5-second Swing timer resets it to zero.
	 */
	private int mPointCounter;
	/**
	 * Index of the next palette color; getNextColor wraps it after the eighth color.
	 */
	private int mColorIndex = 0;
	private final Color[] TRACE_COLORS = new Color[] { new Color(0xFF0000), new Color(0xFFFF00), new Color(0x008000),
			new Color(0x00FFFF), new Color(0xFF00FF), new Color(0x00FF00), new Color(0x800080), new Color(0xFF4500) };
	private JButton mBtnColor;
	private JLabel lblInterval;
	private JSpinner mSpinnerInterval;
	private final Preferences mPrefs;
	private final String mPrefPrefix;
	private boolean mIsShowManufactuter;
	/**
	 * Used for the CSV Date and Time columns; both are only formatted from the polling thread.
	 */
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH'h'mm'm'ss.SSS's'");
	/**
	 * CSV column separator; the traces config format also uses a comma, which loadTracesConfig
	 * splits on directly.
	 */
	private static String SEPARATOR = ",";
	private JButton mBtnSaveToFile;

	/**
	 * Order matters: loadFields must run before initComponents because the combo model and
	 * listeners need the field lists. initComponents must run before loadTracesConfig, which
	 * searches the combo model and reads the Points checkbox. The thread starts last, once the
	 * spinners it reads exist.
	 */
	public PnlChart2(ModbusCtrl ctrl, ModbusTableLoader tableLoader, boolean showManufacturer, Preferences pref) {
		mCtrl = ctrl;
		mIsShowManufactuter = showManufacturer;
		mCtrl.addListener(this);
		mPrefs = pref;
		// Class.toString prefixes "class ", so every key starts like "class
		// com.ixnorel.lib.modbus.view.pnlchart2." followed by the key name.
		mPrefPrefix = getClass().toString().toLowerCase() + ".";
		mChart = new ZoomableChart();

		loadFields(tableLoader.getFields());
		// The first call returns palette index 0 (red) and moves the index to 1, so red is the
		// first trace color.
		DlgColorPicker.getColorChooser().setColor(getNextColor());
		initComponents();

		// The saved value has the same line format that getTracesConfig writes; an empty string
		// means no saved traces.
		String str = mPrefs.get(mPrefPrefix + "traces", "");
		if (str.length() > 0) {
			StringReader strReader = new StringReader(str);
			BufferedReader reader = new BufferedReader(strReader);
			loadTracesConfig(reader);
			try {
				strReader.close();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The loop in threadRead never returns, and nothing in this class stops the thread.
		mThreadRefresh = new Thread(new Runnable() {
			@Override
			public void run() {
				threadRead();
			}
		});
		mThreadRefresh.start();

	}

	/**
	 * A GROUP entry decides whether the subgroups and fields after it are shown, until the next
	 * GROUP. For example, a chart group A, field x, then a manufacturer group B while manufacturer
	 * fields are hidden, then field y, gives combo entries A and x, and only x is read. Fields
	 * before the first group are skipped because isShow starts false.
	 */
	private void loadFields(List<ModbusField> fields) {
		mFieldsCombo = new ArrayList<ModbusField>();
		mFieldsToRead = new ArrayList<ModbusField>();
		mTraceCtrls = new CopyOnWriteArrayList<TraceCtrl>();
		mFieldsVisible = new CopyOnWriteArrayList<ModbusField>();
		mTracesVisible = new CopyOnWriteArrayList<TraceCtrl>();

		boolean isShow = false;
		for (ModbusField field : fields) {
			if (field.getFieldType() == ModbusField.FIELD_TYPE.GROUP) {
				isShow = false;
				// A group is hidden when it is a manufacturer group and manufacturer fields are
				// off, or when it lacks the chart attribute.
				if ((field.getAttributes().contains(ModbusField.ATTRIBUTE.IS_MANUFACTURER) && !mIsShowManufactuter)
						|| !field.getAttributes().contains(ModbusField.ATTRIBUTE.IS_SHOW_CHART))
					continue;
				mFieldsCombo.add(field);
				isShow = true;
			}

			else if (field.getFieldType() == ModbusField.FIELD_TYPE.SUBGROUP) {
				if (isShow)
					mFieldsCombo.add(field);
			} else if (field.getFieldType() == ModbusField.FIELD_TYPE.FIELD && isShow) {
				mFieldsCombo.add(field);
				mFieldsToRead.add(field);
				// Every readable field gets a trace controller, starting unselected with a
				// 1000-point cap; the max points spinner listener later updates the cap.
				TraceCtrl ctrl = new TraceCtrl(mChart, field, 1000);
				ctrl.setSelected(false);
				mTraceCtrls.add(ctrl);

				// A color change on any trace rewrites the saved traces config, so colors picked
				// later persist.
				ctrl.addListener(new TraceCtrl.Listener() {

					@Override
					public void onTraceColorChanged(TraceCtrl trace, Color color) {
						updateTracesPreferences();

					}
				});
			}
		}
	}

	/**
	 * The panel has four rows: a control row, a button row, the 100-pixel traces list, and the
	 * chart, which takes all extra height (row weight 1).
	 */
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 150 };
		gridBagLayout.columnWeights = new double[] { 1.0 };
		gridBagLayout.rowHeights = new int[] { 32, 32, 100, 300 };
		gridBagLayout.rowWeights = new double[] { 0, 0, 0, 1 };
		setLayout(gridBagLayout);
		final ModbusField[] fields = new ModbusField[mFieldsCombo.size()];
		for (int i = 0; i < mFieldsCombo.size(); i++)
			fields[i] = mFieldsCombo.get(i);

		// Chart
		mChart.setUseAntialiasing(true);
		mChart.enablePointHighlighting(false);
		mChart.setToolTipType(Chart2D.ToolTipType.VALUE_SNAP_TO_TRACEPOINTS);
		mChart.setPaintLabels(false);

		mChart.setBackground(Color.BLACK);
		mChart.setForeground(Color.LIGHT_GRAY);
		mChart.getAxisX().setPaintGrid(true);
		mChart.getAxisX().setVisible(true);
		// X values are epoch milliseconds from the polling thread, so this formatter shows the
		// time of day on the axis.
		mChart.getAxisX().setFormatter(new LabelFormatterDate(new SimpleDateFormat("HH'h'mm'm'ss.SSS's'")));
		mChart.getAxisY().setRangePolicy(new RangePolicyMargin());
		mChart.getAxisY().setPaintGrid(true);

		JPanel pnlFirstRow = new JPanel();
		GridBagConstraints gbc_pnlFirstRow = new GridBagConstraints();
		gbc_pnlFirstRow.insets = new Insets(0, 0, 5, 0);
		gbc_pnlFirstRow.fill = GridBagConstraints.BOTH;
		gbc_pnlFirstRow.gridx = 0;
		gbc_pnlFirstRow.gridy = 0;
		add(pnlFirstRow, gbc_pnlFirstRow);
		GridBagLayout gbl_pnlFirstRow = new GridBagLayout();
		gbl_pnlFirstRow.columnWidths = new int[] { 160, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		gbl_pnlFirstRow.rowHeights = new int[] { 0, 0 };
		gbl_pnlFirstRow.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		gbl_pnlFirstRow.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		pnlFirstRow.setLayout(gbl_pnlFirstRow);

		mComboVariables = new JComboBox<ModbusField>();
		mComboVariables.setPreferredSize(new Dimension(160, (int) mComboVariables.getPreferredSize().getHeight()));
		BoundsPopupMenuListener listener = new BoundsPopupMenuListener(true, false);
		mComboVariables.addPopupMenuListener(listener);

		GridBagConstraints gbc_ComboVariables = new GridBagConstraints();
		gbc_ComboVariables.fill = GridBagConstraints.BOTH;
		gbc_ComboVariables.insets = new Insets(0, 0, 0, 5);
		gbc_ComboVariables.gridx = 0;
		gbc_ComboVariables.gridy = 0;
		pnlFirstRow.add(mComboVariables, gbc_ComboVariables);
		// Only a FIELD selection adds a trace. It uses the chooser's current color, saves the
		// config, then advances the palette for the button and chooser. Picking an already visible
		// field is ignored by onAddTrace, but the palette still advances.
		mComboVariables.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					ModbusField field = (ModbusField) mComboVariables.getSelectedItem();
					if (field == null)
						return;
					if (field.getFieldType() == ModbusField.FIELD_TYPE.FIELD) {
						onAddTrace(field, DlgColorPicker.getColorChooser().getColor());
						updateTracesPreferences();
						Color nextColor = getNextColor();
						mBtnColor.setForeground(nextColor);
						mBtnColor.setBackground(nextColor);
						DlgColorPicker.getColorChooser().setColor(nextColor);
					}
				}
			}

		});
		mComboVariables.setMaximumRowCount(32);
		mComboVariables.setModel(new DefaultComboBoxModel<ModbusField>(fields));
		// Groups render bold, two points larger and blue; subgroups render italic and blue. Fields
		// render as hex address and name, for example address 26 as "0x001A: name". Visible fields
		// are drawn disabled.
		mComboVariables.setRenderer(new DefaultListCellRenderer() {

			private static final long serialVersionUID = -6697754811929028067L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				try {
					ModbusField field = (ModbusField) value;

					if (field.getFieldType() == ModbusField.FIELD_TYPE.GROUP) {
						JLabel lbl = new JLabel(String.format(field.getName()));
						lbl.setFont(comp.getFont().deriveFont(Font.BOLD, comp.getFont().getSize() + 2));
						lbl.setForeground(Color.BLUE);
						lbl.setOpaque(true);
						lbl.setEnabled(true);

						comp = lbl;
					} else if (field.getFieldType() == ModbusField.FIELD_TYPE.SUBGROUP) {
						JLabel lbl = new JLabel(String.format(field.getName()));
						lbl.setFont(comp.getFont().deriveFont(Font.ITALIC));
						lbl.setForeground(Color.BLUE);
						lbl.setOpaque(true);
						lbl.setEnabled(true);
						comp = lbl;
					}

					else {
						JLabel lbl = new JLabel(String.format("0x%04X: %s", field.getAddress(), field.getName()));
						lbl.setOpaque(true);
						lbl.setBackground(comp.getBackground());
						if (mFieldsVisible.contains(value)) {
							lbl.setEnabled(false);
							lbl.setFocusable(false);
						} else {
							lbl.setEnabled(true);
							lbl.setFocusable(true);

							if (isSelected)
								lbl.setBackground(lbl.getBackground().brighter());
						}

						comp = lbl;
					}
				} catch (Exception e) {

				}

				return comp;
			}

		});

		mBtnColor = new JButton("");
		GridBagConstraints gbc_BtnColor = new GridBagConstraints();
		gbc_BtnColor.fill = GridBagConstraints.BOTH;
		gbc_BtnColor.insets = new Insets(0, 0, 0, 5);
		gbc_BtnColor.gridx = 1;
		gbc_BtnColor.gridy = 0;
		pnlFirstRow.add(mBtnColor, gbc_BtnColor);
		mBtnColor.setForeground(DlgColorPicker.getColorChooser().getColor());
		mBtnColor.setBackground(DlgColorPicker.getColorChooser().getColor());

		lblMaxPoints = new JLabel("Max points:");
		GridBagConstraints gbc_lblMaxPoints = new GridBagConstraints();
		gbc_lblMaxPoints.insets = new Insets(0, 0, 0, 5);
		gbc_lblMaxPoints.gridx = 2;
		gbc_lblMaxPoints.gridy = 0;
		pnlFirstRow.add(lblMaxPoints, gbc_lblMaxPoints);

		mSpinnerMaxPoints = new JSpinner();
		GridBagConstraints gbc_SpinnerMaxPoints = new GridBagConstraints();
		gbc_SpinnerMaxPoints.insets = new Insets(0, 0, 0, 5);
		gbc_SpinnerMaxPoints.gridx = 3;
		gbc_SpinnerMaxPoints.gridy = 0;
		pnlFirstRow.add(mSpinnerMaxPoints, gbc_SpinnerMaxPoints);

		// The cap applies to every trace controller, visible or not, and is saved on each change.
		mSpinnerMaxPoints.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent event) {
				int maxPoints = getMaxPoints();
				for (TraceCtrl traceCtrl : mTraceCtrls) {
					traceCtrl.setMaxPoints(maxPoints);
				}

				mPrefs.putInt(mPrefPrefix + "max_points", maxPoints);
			}
		});

		// The allowed range is 0 to 100000 with default 1000. Setting the stored value fires the
		// listener above. A stored value outside the range throws, and the catch keeps 1000.
		mSpinnerMaxPoints.setModel(new SpinnerNumberModel(1000, 0, 100000, 1));
		try {
			mSpinnerMaxPoints.setValue(mPrefs.getInt(mPrefPrefix + "max_points", 1000));
		} catch (Exception e1) {

		}

		lblInterval = new JLabel("Interval [s]:");
		GridBagConstraints gbc_lblInterval = new GridBagConstraints();
		gbc_lblInterval.insets = new Insets(0, 0, 0, 5);
		gbc_lblInterval.gridx = 4;
		gbc_lblInterval.gridy = 0;
		pnlFirstRow.add(lblInterval, gbc_lblInterval);

		mSpinnerInterval = new JSpinner();
		GridBagConstraints gbc_SpinnerInterval = new GridBagConstraints();
		gbc_SpinnerInterval.insets = new Insets(0, 0, 0, 5);
		gbc_SpinnerInterval.gridx = 5;
		gbc_SpinnerInterval.gridy = 0;
		pnlFirstRow.add(mSpinnerInterval, gbc_SpinnerInterval);

		mSpinnerInterval.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent event) {
				// Raising the flag ends the polling thread's current wait, so the new period takes
				// effect right after the next read.
				mIsPeriodChanged = true;
				mPrefs.putDouble(mPrefPrefix + "interval", ((Number) mSpinnerInterval.getValue()).floatValue());
			}
		});
		// The interval is 0.5 s to 3600 s in 0.1 s steps; an out-of-range stored value is rejected
		// and 1.0 s stays.
		mSpinnerInterval.setModel(new SpinnerNumberModel(1.0, 0.5, 3600.0, 0.1));
		try {
			mSpinnerInterval.setValue(mPrefs.getDouble(mPrefPrefix + "interval", 1.0));
		} catch (Exception e1) {

		}

		mCheckBoxEnable = new JCheckBox("Enable");
		// The polling thread reads this checkbox on every cycle, so toggling it takes effect at
		// the next read.
		mCheckBoxEnable.setSelected(mPrefs.getBoolean(mPrefPrefix + "enable", false));
		mCheckBoxEnable.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				mPrefs.putBoolean(mPrefPrefix + "enable", mCheckBoxEnable.isSelected());
			}
		});
		GridBagConstraints gbc_CheckBoxEnable = new GridBagConstraints();
		gbc_CheckBoxEnable.insets = new Insets(0, 0, 0, 5);
		gbc_CheckBoxEnable.gridx = 6;
		gbc_CheckBoxEnable.gridy = 0;
		pnlFirstRow.add(mCheckBoxEnable, gbc_CheckBoxEnable);
		mCheckBoxEnable.setHorizontalTextPosition(SwingConstants.LEFT);

		mBtnColor.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the button's appearance is set here; the combo listener takes the new
				// trace's color from the chooser, not from the button.
				Color color = DlgColorPicker.showDialog();
				if (color != null) {
					mBtnColor.setForeground(color);
					mBtnColor.setBackground(color);
				}

			}
		});

		JPanel pnlSecondRow = new JPanel();
		GridBagConstraints gbc_pnlSecondRow = new GridBagConstraints();
		gbc_pnlSecondRow.insets = new Insets(0, 0, 5, 0);
		gbc_pnlSecondRow.fill = GridBagConstraints.BOTH;
		gbc_pnlSecondRow.gridx = 0;
		gbc_pnlSecondRow.gridy = 1;
		add(pnlSecondRow, gbc_pnlSecondRow);
		GridBagLayout gbl_pnlSecondRow = new GridBagLayout();
		gbl_pnlSecondRow.columnWidths = new int[] { 0, 0, 0, 0, 0, 0, 0 };
		gbl_pnlSecondRow.rowHeights = new int[] { 0, 0 };
		gbl_pnlSecondRow.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		gbl_pnlSecondRow.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		pnlSecondRow.setLayout(gbl_pnlSecondRow);

		JButton btnSaveTraces = new JButton("Save traces");
		GridBagConstraints gbc_btnSaveTraces = new GridBagConstraints();
		gbc_btnSaveTraces.insets = new Insets(0, 0, 0, 5);
		gbc_btnSaveTraces.gridx = 0;
		gbc_btnSaveTraces.gridy = 0;
		pnlSecondRow.add(btnSaveTraces, gbc_btnSaveTraces);
		btnSaveTraces.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Writes the same text that is stored in preferences, one line per visible trace.
				File file = DlgFileChooser.saveFile(SwingUtilities.getWindowAncestor(PnlChart2.this), mPrefs,
						mPrefPrefix + "file_path", "Traces", "traces");
				if (file != null) {
					try {
						FileWriter writer = new FileWriter(file);
						writer.write(getTracesConfig());
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		JButton btnLoadTraces = new JButton("Load traces");
		GridBagConstraints gbc_btnLoadTraces = new GridBagConstraints();
		gbc_btnLoadTraces.insets = new Insets(0, 0, 0, 5);
		gbc_btnLoadTraces.gridx = 1;
		gbc_btnLoadTraces.gridy = 0;
		pnlSecondRow.add(btnLoadTraces, gbc_btnLoadTraces);
		btnLoadTraces.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {

				File file = DlgFileChooser.openFile(SwingUtilities.getWindowAncestor(PnlChart2.this), mPrefs,
						mPrefPrefix + "file_path", "Traces", "traces");
				if (file != null) {
					try {
						// Clearing first makes the file replace the current trace set instead of
						// adding to it; loadTracesConfig then saves the result to preferences.
						onRemoveAllTraces();
						FileReader fileReader = new FileReader(file);
						BufferedReader reader = new BufferedReader(fileReader);
						loadTracesConfig(reader);
						reader.close();
						fileReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		});

		JButton btnZoomAll = new JButton("Zoom all");
		GridBagConstraints gbc_btnZoomAll = new GridBagConstraints();
		gbc_btnZoomAll.insets = new Insets(0, 0, 0, 5);
		gbc_btnZoomAll.gridx = 2;
		gbc_btnZoomAll.gridy = 0;
		pnlSecondRow.add(btnZoomAll, gbc_btnZoomAll);

		JButton btnClear = new JButton("Clear points");
		GridBagConstraints gbc_btnClear = new GridBagConstraints();
		gbc_btnClear.insets = new Insets(0, 0, 0, 5);
		gbc_btnClear.gridx = 3;
		gbc_btnClear.gridy = 0;
		pnlSecondRow.add(btnClear, gbc_btnClear);

		mCheckBoxPoints = new JCheckBox("Points");
		GridBagConstraints gbc_CheckBoxPoints = new GridBagConstraints();
		gbc_CheckBoxPoints.insets = new Insets(0, 0, 0, 5);
		gbc_CheckBoxPoints.gridx = 4;
		gbc_CheckBoxPoints.gridy = 0;
		pnlSecondRow.add(mCheckBoxPoints, gbc_CheckBoxPoints);
		mCheckBoxPoints.setHorizontalTextPosition(SwingConstants.LEFT);

		mBtnSaveToFile = new JButton("Start save points to file");
		GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
		gbc_btnNewButton.gridx = 5;
		gbc_btnNewButton.gridy = 0;
		pnlSecondRow.add(mBtnSaveToFile, gbc_btnNewButton);
		mBtnSaveToFile.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnSaveToFileClick();
			}
		});

		mCheckBoxPoints.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent event) {
				// Applies to every trace controller, including ones not currently visible.
				for (TraceCtrl traceCtrl : mTraceCtrls) {
					traceCtrl.setShowPoints(mCheckBoxPoints.isSelected());
				}
			}
		});

		btnClear.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Removes data only; the traces stay on the chart and in the traces list.
				for (TraceCtrl traceCtrl : mTraceCtrls) {
					traceCtrl.getTrace().removeAllPoints();
				}

			}
		});

		btnZoomAll.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				mChart.zoomAll();
				// Puts back the margin range policy used at setup, so the Y axis fits the data
				// with a margin after zooming out.
				mChart.getAxisY().setRangePolicy(new RangePolicyMargin());
			}
		});

		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 2;
		add(scrollPane, gbc_scrollPane);
		scrollPane.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Traces", TitledBorder.LEADING,
						TitledBorder.TOP, null, null));

		mPnlTraces = new JPanel();
		scrollPane.setViewportView(mPnlTraces);

		// Placed in row 3, which has the only non-zero row weight, so the chart grows with the
		// panel.
		ScrollablePanel scrollablePanel = new ScrollablePanel(new ChartPanel(mChart, false));
		GridBagConstraints gbc_scrollablePanel = new GridBagConstraints();
		gbc_scrollablePanel.fill = GridBagConstraints.BOTH;
		gbc_scrollablePanel.gridx = 0;
		gbc_scrollablePanel.gridy = 3;
		add(scrollablePanel, gbc_scrollablePanel);

	}

	/**
	 * The whole visible trace list is rewritten under one key after each add, remove, load or
	 * color change.
	 */
	private void updateTracesPreferences() {
		mPrefs.put(mPrefPrefix + "traces", getTracesConfig());
	}

	/**
	 * Each line reads "0xAAAA,0xCCCCCCCC,TYPE,name". The name column is ignored, and a field is
	 * matched by address and Modbus type within the combo model. Lines with fewer than three
	 * columns and lines with no match are skipped. A parse error ends the loop, but the
	 * preferences are still rewritten afterwards.
	 */
	private void loadTracesConfig(BufferedReader reader) {
		try {
			String line = "";
			while ((line = reader.readLine()) != null) {
				String[] split = line.split(",");
				if (split.length < 3)
					continue;
				// Parse address, color and field type
				int address = Integer.parseInt(split[0].trim().substring(2), 16);
				// Parsing as long first lets values above Integer.MAX_VALUE through; for example
				// "0xFF00FF00" gives 4278255360, which casts to -16711936, and Color(int) keeps
				// only the RGB part, green.
				Color color = new Color((int) Long.parseLong(split[1].trim().substring(2), 16));
				ModbusField.MODBUS_TYPE type = ModbusField.MODBUS_TYPE.lookup((split[2].trim()));
				// Search the field with unique field
				ComboBoxModel model = mComboVariables.getModel();
				for (int i = 0; i < model.getSize(); i++) {
					ModbusField field = (ModbusField) model.getElementAt(i);
					if (field.getAddress() == address && field.getModbusType() == type) {
						// Activate the field
						onAddTrace(field, color);
						break;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		updateTracesPreferences();

	}

	/**
	 * Lines follow display order. A red trace at address 16 gives "0x0010,0xFFFF0000,TYPE,name"
	 * with CRLF, because getRGB includes the opaque alpha byte.
	 */
	private String getTracesConfig() {
		String str = "";
		for (TraceCtrl ctrl : mTracesVisible) {
			ModbusField field = ctrl.getField();
			str += String.format("0x%04X,0x%08X,%s,%s\r\n", field.getAddress(), ctrl.getColor().getRGB(),
					field.getModbusType().toString(), field.getName());
		}
		return str;
	}

	private int getMaxPoints() {
		return ((Number) mSpinnerMaxPoints.getValue()).intValue();
	}

	/**
	 * Returns the current palette entry, then advances, wrapping from index 7 back to 0.
	 */
	private Color getNextColor() {
		Color color = TRACE_COLORS[mColorIndex++];
		if (mColorIndex >= TRACE_COLORS.length)
			mColorIndex = 0;
		return color;
	}

	/**
	 * Toggles CSV logging. Cancelling the chooser changes nothing. When starting, the header is
	 * written before the writer is published, so the polling thread never writes rows ahead of it.
	 * Stopping only raises mIsCloseFile, and the polling thread closes the file on its next pass.
	 */
	private void onBtnSaveToFileClick() {
		if (mFileWriter == null) {
			mIsCloseFile = false;
			File file = DlgFileChooser.saveFile(PnlChart2.this, null, null, "Comma separated values", "csv");
			if (file == null) {

				return;
			}

			try {
				// Resetting the start time makes the new file's relative milliseconds column begin
				// at 0.
				mMsStart = -1;
				FileWriter writer = new FileWriter(file);

				mBtnSaveToFile.setText("Stop save to file");

				// Header
				writer.write("Date");
				writer.write(SEPARATOR);
				writer.write("Time");
				writer.write(SEPARATOR);
				writer.write("Epoch Milleseconds");
				writer.write(SEPARATOR);
				writer.write("Milleseconds");

				for (ModbusField field : mFieldsToRead) {
					writer.write(SEPARATOR + field.getName());
				}
				writer.write("\r\n");
				mFileWriter = writer;

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else {
			mIsCloseFile = true;
			mBtnSaveToFile.setText("Start save to file");
		}
	}

	/**
	 * Deselects every controller, empties both visible lists together and saves an empty traces
	 * config.
	 */
	private void onRemoveAllTraces() {
		mChart.removeAllTraces();
		mPnlTraces.removeAll();
		mFieldsVisible.clear();
		mTracesVisible.clear();
		mPnlTraces.invalidate();
		mPnlTraces.revalidate();
		mPnlTraces.repaint();
		for (TraceCtrl ctrl : mTraceCtrls)
			ctrl.setSelected(false);
		updateTracesPreferences();
	}

	/**
	 * Lays out visible traces in two columns with rows = count / 2 + 1, plus one weighted row that
	 * absorbs spare height. For three traces, rows is 2, the cells are (0,0), (1,0) and (0,1), and
	 * the layout has three rows.
	 */
	private void showTracesOnPanel() {

		int count = mTracesVisible.size();
		// Two columns
		int cols = 2;
		int rows = count / cols + 1;
		mPnlTraces.removeAll();
		// Create grid bag layout of panel traces
		GridBagLayout layout = new GridBagLayout();
		// Column weight
		layout.columnWeights = new double[cols];
		layout.columnWidths = new int[cols];
		for (int i = 0; i < cols; i++) {
			layout.columnWeights[i] = 1.0;
			layout.columnWidths[i] = 0;
		}

		// Row weights: rows of TraceCtrl plus last row for empty space at the
		// end
		layout.rowWeights = new double[rows + 1];
		layout.rowHeights = new int[rows + 1];
		for (int i = 0; i < rows; i++) {
			layout.rowWeights[i] = 0.0;
			layout.rowHeights[i] = 0;
		}
		layout.rowWeights[rows] = 1.0;
		layout.rowHeights[rows] = 0;
		mPnlTraces.setLayout(layout);
		// Add the traces
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		for (int i = 0; i < count; i++) {
			gbc.gridx = (i % cols);
			gbc.gridy = (i / cols);

			mPnlTraces.add(mTracesVisible.get(i), gbc);
		}
	}

	/**
	 * Ignores fields that are already visible or are not FIELD entries, and looks up the
	 * controller by identity. If no controller is found, nothing changes. Otherwise it selects the
	 * controller, adds a per-trace popup menu, registers it in both visible lists, rebuilds the
	 * grid and applies the color and points setting.
	 */
	private void onAddTrace(final ModbusField field, Color color) {

		if (mFieldsVisible.contains(field) || field.getFieldType() != ModbusField.FIELD_TYPE.FIELD)
			return;

		TraceCtrl traceCtrlParser = null;
		for (TraceCtrl ctrl : mTraceCtrls) {
			if (ctrl.getField() == field) {
				traceCtrlParser = ctrl;
				break;
			}
		}

		if (traceCtrlParser == null)
			return;

		final TraceCtrl traceCtrl = traceCtrlParser;

		traceCtrl.setSelected(true);

		final JPopupMenu menu = new JPopupMenu();
		JMenuItem menuItemRemove = new JMenuItem("Remove " + field.toString());
		menuItemRemove.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The trace is removed from the chart here, and both visible lists are updated
				// together so the config and renderer stay consistent.
				mChart.removeTrace(traceCtrl.getTrace());
				traceCtrl.setSelected(false);
				mFieldsVisible.remove(field);
				mTracesVisible.remove(traceCtrl);
				showTracesOnPanel();
				updateTracesPreferences();
				mPnlTraces.invalidate();
				mPnlTraces.revalidate();
				mPnlTraces.repaint();

			}
		});

		JMenuItem menuItemRemoveAll = new JMenuItem("Remove all");
		menuItemRemoveAll.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onRemoveAllTraces();

			}
		});
		menu.add(menuItemRemove);
		menu.add(menuItemRemoveAll);

		traceCtrl.setComponentPopupMenu(menu);
		mFieldsVisible.add(field);
		mTracesVisible.add(traceCtrl);
		showTracesOnPanel();
		traceCtrl.setColor(color);
		traceCtrl.setShowPoints(mCheckBoxPoints.isSelected());

		mPnlTraces.invalidate();
		mPnlTraces.revalidate();
		mPnlTraces.repaint();

		invalidate();
		revalidate();
		repaint();
	}

	/**
	 * Polls at a fixed rate: nextMs moves forward by the interval each cycle, so read time does
	 * not add drift. With a 1.0 s interval and a 300 ms read, it waits about 700 ms. When a read
	 * overruns, it waits 100 ms and sets nextMs to the current time before adding the interval.
	 */
	private void threadRead() {
		mIsPeriodChanged = false;
		Timer timer = new Timer(5000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mPointCounter = 0;
			}
		});
		timer.start();

		long nextMs = System.currentTimeMillis() + (long) (((Number) mSpinnerInterval.getValue()).doubleValue() * 1000);
		while (true) {
			try {

				// Taken once per cycle so each row is written in full; only this thread sets the
				// writer to null, so the snapshot stays valid within the cycle.
				boolean isSaveToFile = mFileWriter != null;
				// && binds tighter than ||, so polling runs while connected when either the chart
				// is enabled with at least one visible trace or CSV logging is on.
				if ((mCheckBoxEnable.isSelected() && !mTracesVisible.isEmpty() || isSaveToFile) && mIsConnected) {
					long ms = System.currentTimeMillis();
					if (mMsStart < 0)
						mMsStart = ms;

					// Write Date and Time
					if (isSaveToFile) {
						mFileWriter.write(mDateFormat.format(new Date(ms)));
						mFileWriter.write(SEPARATOR + mTimeFormat.format(new Date(ms)));
						mFileWriter.write(SEPARATOR + ms);
						mFileWriter.write(SEPARATOR + (ms - mMsStart));
					}

					// All readable fields are read, not just visible ones, so every CSV column has
					// a value.
					mCtrl.readFields(mFieldsToRead);
					mPointCounter++;
					// Traces of every valid field get points while Enable is checked, even if not
					// shown. An invalid field leaves an empty CSV column, and its controller is
					// deselected if it has no points yet.
					for (TraceCtrl traceCtrl : mTraceCtrls) {
						if (traceCtrl.getField().isDataValid()) {
							if (mCheckBoxEnable.isSelected()) {
								traceCtrl.addPoint(ms, traceCtrl.getField().getUserValueAsDouble());
							}
							if (isSaveToFile) {
								mFileWriter.write(SEPARATOR + traceCtrl.getField().getUserValueAsStringNoUnit());
							}
						} else {
							if (isSaveToFile)
								mFileWriter.write(SEPARATOR);
							if (traceCtrl.getTrace().getSize() <= 0) {
								traceCtrl.setSelected(false);
							}
						}
					}

					if (isSaveToFile) {
						mFileWriter.write("\r\n");
						mFileWriter.flush();
					}
				}
				// Checked even while disconnected or idle, so stopping the log still closes the
				// file.
				if (mIsCloseFile) {
					try {
						mFileWriter.close();

					} catch (IOException e1) {
						e1.printStackTrace();
					}
					mIsCloseFile = false;
					mFileWriter = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Sleeps in 10 ms steps so an interval change is seen within about 10 ms; the break
			// skips the rest of the wait and starts the next read immediately.
			long interval = nextMs - System.currentTimeMillis();
			if (interval <= 0) {
				interval = 100;
				nextMs = System.currentTimeMillis();
			}

			for (int i = 0; i < interval; i += 10) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mIsPeriodChanged) {
					mIsPeriodChanged = false;
					break;
				}
			}
			nextMs += (long) (((Number) mSpinnerInterval.getValue()).doubleValue() * 1000);

		}
	}

	@Override
	public void onPortOpen(boolean result) {
		for (TraceCtrl traceCtrl : mTraceCtrls) {
			traceCtrl.getTrace().removeAllPoints();
		}
		mIsConnected = result;
	}

	@Override
	public void onSelectionStateChanged(boolean state) {
	}

	@Override
	public void onRxPkt() {
	}

	@Override
	public void onTxPkt() {
	}

	@Override
	public void onPortClose() {
		mIsConnected = false;
	}

}
