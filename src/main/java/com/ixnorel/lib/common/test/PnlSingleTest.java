/*
 * Shows one Test as a coloured button and runs it on click. The panel listens to its test, so
 * start, reset and finish callbacks recolour the button: white while running, green on PASS, red
 * on FAIL, yellow when untested or reset. Clicks start the test on a new thread, so those
 * callbacks arrive off the event dispatch thread.
 */
package com.ixnorel.lib.common.test;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

public class PnlSingleTest extends JPanel implements Test.ITest {

	private static final long serialVersionUID = -5184608936253106044L;
	private final Test mTest;
	private JButton mBtnButton;
	/**
	 * Starts false, so the button ignores clicks and is drawn darkened until setEnabled(true).
	 */
	private boolean mIsEnabled = false;

	/**
	 * Default constructor
	 */
	public PnlSingleTest(Test test) {
		// Size
		setBorder(null);
		setPreferredSize(new Dimension(10, 32));
		setMinimumSize(new Dimension(10, 32));
		// Test
		mTest = test;
		// addListener skips a listener already registered, so the panel is notified once per
		// event.
		mTest.addListener(this);
		intiComponents();
	}

	/**
	 * Initialization of the components
	 */
	private void intiComponents() {
		// Layout manager
		setLayout(new BorderLayout(0, 0));
		// Test button
		mBtnButton = new JButton(mTest.getName().toUpperCase()) {
			private static final long serialVersionUID = -3985565097166560495L;
			private Color mBackgroungColor = Color.YELLOW;

			@Override
			protected void paintComponent(Graphics g) {
				// Background color, darkened when disabled
				Color color = mBackgroungColor;
				// Each channel is halved when disabled, e.g. yellow (255,255,0) becomes
				// (127,127,0).
				if(!mIsEnabled) {
					color = new Color(color.getRed()/2, color.getGreen()/2, color.getBlue()/2);
				}
				// Calls the parent setter directly, because the override below would replace the
				// stored colour with the darkened one and repaint again.
				super.setBackground(color);
				super.paintComponent(g);
			}

			@Override
			public void setBackground(Color bg) {
				// Keeps the undarkened colour; the colour actually drawn is chosen in
				// paintComponent.
				mBackgroungColor = bg;
				repaint();
			}

			@Override
			public String getToolTipText(MouseEvent ev) {
				String tip = null;
				try {
					List<TestValue> values = mTest.getValues();
					if(values != null && values.size() > 0) {
						String title = null;
						switch(mTest.getResult()) {
						case UNTESTED:
							title = "UNTESTED";
							break;
						case PASS:
							title = "PASS";
							break;
						case FAIL:
							title = "FAIL";
							break;
						}
						tip = TestValue.formatValuesToHtmlTable(title, values);
					}
				}catch(Exception e) {
				}
				return tip;
			}
		};
		// A non-null text registers the button for tooltips so the overridden getToolTipText is
		// asked; it returns null when there are no values or on any exception.
		mBtnButton.setToolTipText("");
		mBtnButton.setFont(new Font("SansSerif", Font.BOLD, 12));
		mBtnButton.setBackground(Color.YELLOW);
		mBtnButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!mIsEnabled) return;
				onTestPerform();
			}
		});
		add(mBtnButton);
	}

	/**
	 * Perform test on a dedicated thread.
	 */
	public void onTestPerform() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				// Perform the test
				mTest.onPerformTest();
			}
		})).start();
	}

	@Override
	public void setEnabled(boolean state) {
		// Only the flag changes; the button stays enabled for Swing, and clicks are filtered in
		// its action listener.
		mIsEnabled = state;
		mBtnButton.invalidate();
		mBtnButton.repaint();
	}

	@Override
	public void onTestStart(Test test) {
		mBtnButton.setBackground(Color.WHITE);
	}

	@Override
	public void onTestReset(Test test) {
		mBtnButton.setBackground(Color.YELLOW);
	}

	@Override
	public void onTestFinished(Test test) {
		switch(test.getResult()) {
		case UNTESTED:
			mBtnButton.setBackground(Color.YELLOW);
			break;
		case PASS:
			mBtnButton.setBackground(Color.GREEN);
			break;
		case FAIL:
			mBtnButton.setBackground(Color.RED);
			break;
		}
	}

}
