package com.ixnorel.fx.lib.controls;

import java.text.DecimalFormat;

import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

/**
 * Clickable "double" value
 *
 */
public class DoubleSpinner extends BorderPane {
	/**
	 * Actual numeric format.
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.###");

	protected Label mLabel;
	protected String mName;

	protected String mStrUnit = "";

	protected double mValueMultiplier;
	protected long mValue;

	protected long mValueMax;
	protected long mValueMin;

	/**
	 * Creates a new clickable double value.
	 * 
	 * <p>Style classes added to this pane are mirrored on the label.</p>
	 * 
	 * @param name Title for displayed dialog.
	 * @param unit specify the unit that is displayed after the value.
	 * @param min Minimal possible value.
	 * @param max Maximal possible value.
	 * @param initial Initial value.
	 * @param step Step used to adjust value.
	 */
	public DoubleSpinner(String name,String unit,double min, double max, double initial, double step) {
		super();

		getStyleClass().add("nx-solid-border");

		mName = name;
		mStrUnit = unit;
		mValueMultiplier = step;
		mValueMin = getLongReprensetation(min);
		mValueMax = getLongReprensetation(max);
		mValue = getLongReprensetation(initial);
		mLabel = new Label(DECIMAL_FORMAT.format(mValue * mValueMultiplier)+mStrUnit);
		// mirror style class changes of this pane onto the label
		getStyleClass().addListener(new ListChangeListener<String>() {
			@Override
			public void onChanged(javafx.collections.ListChangeListener.Change<? extends String> c) {

				while(c.next()) {
					for(String str : c.getAddedSubList()) {
						mLabel.getStyleClass().add(str);
					}
					for(String str : c.getRemoved()) {
						mLabel.getStyleClass().remove(str);
					}
				}
			}
		});

		mLabel.setAlignment(Pos.CENTER);
		mLabel.setMaxHeight(Double.MAX_VALUE);
		mLabel.setMaxWidth(Double.MAX_VALUE);
		mLabel.setPadding(new Insets(4,4,4,4));

		mLabel.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if(!event.isStillSincePress() ) {
					return;
				}
				DlgNumberInput.show(DoubleSpinner.this.getScene(), mName,mStrUnit, mValue * mValueMultiplier,mValueMin*mValueMultiplier,mValueMax*mValueMultiplier,
						new DlgNumberInput.Listener() {
					@Override
					public void onFinished(double value) {
						// adjust value to nearest possible step, clamped to the range
						long longValue = Math.round(value / mValueMultiplier);
						if (longValue<mValueMin) {
							longValue = mValueMin;
						} else if (longValue>mValueMax) {
							longValue = mValueMax;
						}
						mValue = longValue;
						onValueUpdated();
					}
				});
			}
		});

		setCenter(mLabel);

		Effects.addClickAnimation(this);
	}
	/**
	 * get Long representation of a value: the value divided by the step, rounded.
	 */
	private long getLongReprensetation (double value) {
		return Math.round(value/mValueMultiplier);
	}
	/**
	 * Retrieve numeric value
	 */
	public  double getDoubleValue() {
		return ( mValue * mValueMultiplier);
	}
	/**
	 * Change the minimum and maximum values.
	 *  
	 * @param min minimum value
	 * @param max  maximum value
	 */
		
	public void setMinMax(double min, double max)	{
		mValueMin =  getLongReprensetation(min);
		mValueMax =  getLongReprensetation(max);
	}

	/**
	 * Change numeric value.
	 * @param value value used to set the double value if it is between the min and the max
	 */
	public  void setDoubleValue(double value) {
		long v = getLongReprensetation(value);
		if ( v < mValueMin) {
			return;
		}
		if ( v > mValueMax) {
			return;
		}
		mValue = v;
		onValueUpdated();
	}

	protected void onValueUpdated() {

		mLabel.setText(DECIMAL_FORMAT.format(mValue * mValueMultiplier)+mStrUnit);
	}

	/**
	 * Retrieve numeric value title.
	 */
	public String getName() {
		return (mName);
	}

	public String toString() {

		return mName +": "+ DECIMAL_FORMAT.format(mValue * mValueMultiplier);
	}
}
