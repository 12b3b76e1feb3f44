/*
 * Polls Modbus fields on a timer, plots each charted field as a time trace and can log every
 * sample row to a CSV file. The constructor takes the field list from the loader, registers itself
 * with the controller for port events and builds the UI (which creates the traces) before starting
 * a background thread that samples every 250 ms. The refresh thread and the Swing listeners share
 * the volatile writer, close flag, start time and connection flag. The port callbacks set the
 * connection flag, and the loop samples only while that flag and the Enable checkbox are both set.
 */
package com.ixnorel.lib.modbus.view;

import com.pelderen.lib.DlgFileChooser;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ZoomableChart;
import info.monitorenter.gui.chart.events.Chart2DActionSaveImageSingleton;
import info.monitorenter.gui.chart.labelformatters.LabelFormatterDate;
import info.monitorenter.gui.chart.rangepolicies.RangePolicyMargin;
import info.monitorenter.gui.chart.views.ScrollablePanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PnlChart extends JPanel implements ModbusCtrl.IModbusCtrl{
	private static final long serialVersionUID = 3693500674399591164L;
	private ZoomableChart mChart;
	private final ModbusCtrl mCtrl;
	/**
	 * Holds every entry from the loader, group headers included; only fields under a chart-enabled
	 * group become traces.
	 */
	private final List<ModbusField> mFields;
	private List<TraceCtrl> mTraces;
	/**
	 * Kept in step with mTraces: initTraces adds a field and its trace together, so index i of
	 * both lists refers to the same field.
	 */
	private List<ModbusField> mMbFields;
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Produces text such as 14h05m09.123s; the refresh thread formats with this instance, so the
	 * x-axis gets its own clone because SimpleDateFormat is not synchronized.
	 */
	private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH'h'mm'm'ss.SSS's'");  
	/**
	 * Colors are assigned by trace index modulo the array length, so the tenth trace reuses the
	 * first color.
	 */
	private final Color[] TRACE_COLORS = new Color[] {new Color(0x00ff0000), new Color(0x00ffff00), new Color(0x00008000), new Color(0x0000ffff), new Color(0x00ff00ff) ,new Color(0x0000ff00),new Color(0x00ccff00), new Color(0x00ff4500), new Color(0x00d400ff)};
	private final Thread mThreadRefresh;
	private JCheckBox mCheckEnable;
	/**
	 * Non-null means a CSV log is open; it is set from the button handler and written, closed and
	 * cleared on the refresh thread.
	 */
	private volatile FileWriter mFileWriter;
	/**
	 * Stop request from the button; the refresh thread closes the file on its next tick, so
	 * closing happens on the thread that writes.
	 */
	private volatile boolean mIsCloseFile = false;
	/**
	 * -1 means unset; the first sampled tick stores its time so the elapsed column starts at 0.
	 */
	private volatile long mMsStart = -1;
	private boolean mIsShowManufactuter;
	private volatile boolean mIsConnected = false;
	private static String SEPARATOR = ",";
	private final Preferences mPrefs; 
	public PnlChart(ModbusCtrl ctrl, ModbusTableLoader loader, boolean showManufacturer, Preferences pref) {		
		mCtrl = ctrl;
		mFields = loader.getFields();
		mPrefs = pref;
		mCtrl.addListener(this);
		mIsShowManufactuter = showManufacturer;
		// Must run before the thread starts, because the loop reads mCheckEnable, mTraces and
		// mMbFields, which are created here.
		initComponents();
		mThreadRefresh = new Thread(new Runnable() {
			
			@Override
			public void run() {
				//noinspection InfiniteLoopStatement
				while(true)
					try{
						if(mCheckEnable.isSelected() && mIsConnected){
							// Decided once per tick, so the timestamp, value and line-end writes
							// either all happen or none do.
							boolean isSaveToFile = mFileWriter != null;
							long ms = System.currentTimeMillis();
							// Example: first tick at ms=1000 sets the start, and a tick at ms=1250
							// writes 250 as elapsed milliseconds.
							if(mMsStart < 0){
								mMsStart = ms;
							}
							// These four columns match the first four header names written when
							// saving starts.
							if(isSaveToFile){
								mFileWriter.write(mDateFormat.format(new Date(ms)));
								mFileWriter.write(SEPARATOR + mTimeFormat.format(new Date(ms)));
								mFileWriter.write(SEPARATOR + ms);
								mFileWriter.write(SEPARATOR + (ms-mMsStart));								
							}
							// One bulk read updates every charted field; each trace then reads its
							// own field's validity and value.
							mCtrl.readFields(mMbFields);
							for(TraceCtrl traceCtrl : mTraces){
								if(traceCtrl.getField().isDataValid()){
									traceCtrl.addPoint(ms, traceCtrl.getField().getUserValueAsDouble());
									if(isSaveToFile){
										mFileWriter.write(SEPARATOR + traceCtrl.getField().getUserValueAsStringNoUnit());
									}
								}else{
									// An invalid value still writes a separator, so later values
									// stay under the right header column.
									if(isSaveToFile){
										mFileWriter.write(SEPARATOR);
									}
									// A trace that has never received a valid point is unselected.
									if(traceCtrl.getTrace().getSize() <= 0){
										traceCtrl.setSelected(false);									
									}
								}
							}
							if(isSaveToFile){
								// Each row ends with CRLF and is flushed so the file is current
								// while logging continues.
								mFileWriter.write("\r\n");
								mFileWriter.flush();
							}
						}
						// Checked outside the enabled/connected block, so a stop request is
						// carried out even while sampling is paused.
						if(mIsCloseFile){
							try {
								mFileWriter.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							mIsCloseFile = false;
							mFileWriter = null;
						}
						QuietWrapper.sleep(250);
					} catch (Exception e){
						e.printStackTrace();
					}
			}
		});
		mThreadRefresh.start();
	}
	private void initComponents(){
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		// Row 1, the chart, takes all spare height; the trace selector and button rows keep their
		// preferred size.
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		// build panelTraces
		JPanel pnlTraces = new JPanel();
		GridBagConstraints gbc_panelTraces = new GridBagConstraints();
		gbc_panelTraces.fill = GridBagConstraints.BOTH;
		gbc_panelTraces.gridx = 0;
		gbc_panelTraces.gridy = 0;
		add(pnlTraces, gbc_panelTraces);
		// Zero rows and three columns make the trace controls wrap into rows of three.
		pnlTraces.setLayout(new GridLayout(0, 3, 0, 0));
		// build menu
		JPopupMenu menu = new JPopupMenu();
		JMenuItem menuItemSelectAll = new JMenuItem("Select all");
		menu.add(menuItemSelectAll);
		menuItemSelectAll.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				for( TraceCtrl trace : mTraces){
					trace.setSelected(true);
				}
			}
		});//end listener
		JMenuItem menuItemUnselectAll = new JMenuItem("Unselect all");
		menu.add(menuItemUnselectAll);
		menuItemUnselectAll.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				for( TraceCtrl trace : mTraces){
					trace.setSelected(false);
				}
			}
		});//end listener
		pnlTraces.setComponentPopupMenu(menu);
		
		// build chart
		JPanel pnlChart = new JPanel();
		GridBagConstraints gbc_pnlChart = new GridBagConstraints();
		gbc_pnlChart.fill = GridBagConstraints.BOTH;
		gbc_pnlChart.gridx = 0;
		gbc_pnlChart.gridy = 1;
		add(pnlChart, gbc_pnlChart);
		final GridBagLayout gbl_pnlChart = new GridBagLayout();
		gbl_pnlChart.columnWidths = new int[] {0, 0};
		gbl_pnlChart.rowHeights = new int[] {0, 0};
		gbl_pnlChart.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_pnlChart.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		pnlChart.setLayout(gbl_pnlChart);
		
		// create the chart
		mChart = new ZoomableChart();
		mChart.setUseAntialiasing(true);
		mChart.enablePointHighlighting(true);
		mChart.setToolTipType(Chart2D.ToolTipType.VALUE_SNAP_TO_TRACEPOINTS);
		mChart.setPaintLabels(false);
		// swing specific
		mChart.setBackground(Color.BLACK);
		mChart.setForeground(Color.LIGHT_GRAY);
		// x axis
		mChart.getAxisX().setPaintGrid(true);
		mChart.getAxisX().setVisible(true);
		// Points use epoch milliseconds as x, so axis labels show wall-clock time of day.
		mChart.getAxisX().setFormatter(new LabelFormatterDate((SimpleDateFormat) mTimeFormat.clone()));
		// y axis
		mChart.getAxisY().setRangePolicy(new RangePolicyMargin());
		mChart.getAxisY().setPaintGrid(true);		
		// The popup trigger is checked on both press and release because platforms differ in which
		// event carries it.
		mChart.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger())
					showMenu(e);
		      }
		      public void mousePressed(MouseEvent e) {
			        if (e.isPopupTrigger())
			          showMenu(e);
			      }
			      private void showMenu(MouseEvent e) {
			        final JPopupMenu popup = getPopupMenu();
			        popup.show(e.getComponent(), e.getX(), e.getY());
			      }
		});
		// Traces must exist before the loop below adds their controls and colors them by index.
		initTraces(mChart);
		for(int i=0; i< mTraces.size(); i++){
			pnlTraces.add(mTraces.get(i));
			mTraces.get(i).setColor(TRACE_COLORS[i % TRACE_COLORS.length]);
			
		}
		JScrollPane scrollPane = new JScrollPane(new ScrollablePanel(mChart));
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 0;
		pnlChart.add(scrollPane, gbc_scrollPane);
		// control buttons
		JPanel pnlButtons = new JPanel();
		FlowLayout flowLayout = (FlowLayout) pnlButtons.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_pnlButtons = new GridBagConstraints();
		gbc_pnlButtons.fill = GridBagConstraints.BOTH;
		gbc_pnlButtons.gridx = 0;
		gbc_pnlButtons.gridy = 2;
		add(pnlButtons, gbc_pnlButtons);
		final JCheckBox checkShowPoints = new JCheckBox("Show points");
		checkShowPoints.addChangeListener(new ChangeListener() {			
			@Override
			public void stateChanged(ChangeEvent e) {
				for(TraceCtrl traceCtrl : mTraces){
					traceCtrl.setShowPoints(checkShowPoints.isSelected());
				}
			}
		});
		mCheckEnable = new JCheckBox("Enable");
		pnlButtons.add(mCheckEnable);
		pnlButtons.add(checkShowPoints);
		// clear points button
		JButton btnClearPoints = new JButton("Clear points");
		btnClearPoints.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				for(TraceCtrl traceCtrl : mTraces){
					// Only the plotted points are removed; rows already written to the CSV file
					// stay.
					traceCtrl.getTrace().removeAllPoints();
				}
				
			}
		});		
		pnlButtons.add(btnClearPoints);
		final JButton btnZoomAll = new JButton("Zoom all");
		
		pnlButtons.add(btnZoomAll);
		final JButton btnSaveToFile = new JButton("Start save to file");
		btnSaveToFile.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The button toggles: with no open writer it starts a log, otherwise it requests a
				// stop.
				if(mFileWriter == null){
					mIsCloseFile = false;
					File file = DlgFileChooser.saveFile(PnlChart.this, null, null, "Comma separated values", "csv");
					// A cancelled chooser leaves everything unchanged.
					if(file == null){
						return;
					}
                    try {
						// Reset so the elapsed column of this file starts at 0 at its first
						// sampled row.
						mMsStart = -1;
                        FileWriter writer = new FileWriter(file);
                        btnSaveToFile.setText("Stop save to file");
                        writer.write("Date");
                        writer.write(SEPARATOR + "Time");
                        writer.write(SEPARATOR + "Epoch Milleseconds");
                        writer.write(SEPARATOR + "Milleseconds");
                        // One header column per trace, in mTraces order, which is the order the
                        // refresh loop writes values.
                        for(int i=0; i< mTraces.size(); i++){
                        	writer.write(SEPARATOR + mTraces.get(i).getName());
                        }
                        writer.write("\r\n");
						// The writer is published only after the header is complete, so the
						// refresh thread cannot write a sample row before it; if opening or
						// writing the header fails, mFileWriter stays null and logging does not
						// start.
						mFileWriter = writer;
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}else{
					// The label changes at once, but the writer stays non-null until the refresh
					// thread closes it, so a second click before then takes this branch again.
					mIsCloseFile = true;
					btnSaveToFile.setText("Start save to file");
				}
				
			}
		});
		pnlButtons.add(btnSaveToFile);
		btnZoomAll.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				mChart.zoomAll();
				// After zooming out, the margin range policy is set again on the y-axis, as the
				// constructor's setup does.
				mChart.getAxisY().setRangePolicy(new RangePolicyMargin());
			}
		});
	}
	/**
	 * Builds a fresh menu for each popup; its Zoom all item does the same as the Zoom all button.
	 */
	protected JPopupMenu getPopupMenu() {
		final JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem menuItemZoomAll = new JMenuItem("Zoom all");
		menuItemZoomAll.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				mChart.zoomAll();
				mChart.getAxisY().setRangePolicy(new RangePolicyMargin());
			}
		});
		popupMenu.add(menuItemZoomAll);
		
		final JMenuItem menuItemSaveImage = new JMenuItem(Chart2DActionSaveImageSingleton.getInstance(mChart, "Save image"));
		menuItemSaveImage.setText("Save image");
		popupMenu.add(menuItemSaveImage);
		return popupMenu;
	}
	private void initTraces(ZoomableChart chart){
		// Passed to each trace; at one sample per 250 ms tick, 3600 points are 15 minutes of
		// samples.
		int maxPoints = 60 *60;
		mMbFields = new ArrayList<>();
		mTraces = new ArrayList<>();
		// Fields before the first group are never charted because this starts false.
		boolean isShow = false;
		for(ModbusField field :mFields){
			// Each group entry resets the flag, then decides whether the fields after it, up to
			// the next group, are charted.
			if(field.getFieldType() == ModbusField.FIELD_TYPE.GROUP){
				isShow = false;
				// A manufacturer group is skipped while the flag is already false, so its fields
				// are hidden even if it also has IS_SHOW_CHART.
				if(field.getAttributes().contains(ModbusField.ATTRIBUTE.IS_MANUFACTURER) && !mIsShowManufactuter){
					continue;
				}
				if(field.getAttributes().contains(ModbusField.ATTRIBUTE.IS_SHOW_CHART)){
					isShow = true;
				}
				continue;
			}
			if(field.getFieldType() == ModbusField.FIELD_TYPE.FIELD && isShow){
				mMbFields.add(field);
				// Example: group A with IS_SHOW_CHART holding a1 and a2, then group B without it
				// holding b1, gives traces for a1 and a2 only.
				mTraces.add(new TraceCtrl(mChart, field, maxPoints));
			}
		}		
	}
	@Override
	public void onPortOpen(boolean result) {
		// Sampling runs only if the port opened successfully.
		mIsConnected = result;
	}
	@Override
	public void onPortClose() {
		mIsConnected = false;		
	}
	@Override
	public void onRxPkt() {		
	}
	@Override
	public void onTxPkt() {		
	}

}
