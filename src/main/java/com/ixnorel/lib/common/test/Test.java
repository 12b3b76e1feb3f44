package com.ixnorel.lib.common.test;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Test
{

	public static interface ITest
	{
		void onTestStart(Test test);

		void onTestReset(Test test);

		void onTestFinished(Test test);
	}

	public enum Result
	{
	UNTESTED, PASS, FAIL
	}

	/**
	 * Listeners are notified in registration order; addListener keeps each one only once.
	 */
	private final List<ITest> mListeners = new ArrayList<ITest>();
	protected final String mName;
	protected final Component mParent;
	protected Result mResult = Result.UNTESTED;
	protected String mResultMessage = "";
	protected List<TestValue> mValues = new ArrayList<TestValue>();

	protected Date mTestDate = null;
	/**
	 * For example 14:05:09.042 formats as "14h05m09s042ms", and as "14h05m09s" without
	 * milliseconds.
	 */
	private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH'h'mm'm'ss's'SSS'ms'");
	private final SimpleDateFormat DATE_FORMAT_NO_MS = new SimpleDateFormat("HH'h'mm'm'ss's'");

	/**
	 * Perform the various steps to perform the test and manage the listeners.
	 */
	public void onPerformTest()
	{
		// Notify listeners of the start of the test
		for(ITest listener : mListeners)
		{
			// Every start notification precedes perfromTest. The finished notifications see only
			// what notifyFinished stored before perfromTest returned. If it throws, they are not
			// sent.
			listener.onTestStart(this);
		}
		// Test execution
		perfromTest();
		// Notify listeners of the end of the test
		for(ITest listener : mListeners)
		{
			listener.onTestFinished(this);
		}
	}

	/**
	 * Implements the actual test.
	 * During execution, the actual test must store its result
	 * using the method {@link #notifyFinished(Result, String)} .<br>
	 * <u>Warning</u>: This method may be executed on a dedicated thread so this part of the code will not necessarily run in the event dispatch thread itself.
	 */
	public abstract void perfromTest();

	/**
	 * Default constructor.
	 * @param name The name of the test that will be displayed to the user.
	 */
	public Test(String name, Component parent, ITest listener)
	{
		mName = name;
		mParent = parent;
		// A null listener is skipped.
		if(listener != null) mListeners.add(listener);
	}

	/**
	 * Resets the test to allow new execution.
	 *
	 * @see #perfromTest()
	 */
	public void reset()
	{
		// Reset the list of values
		mValues = new ArrayList<TestValue>();
		// Notify the reset of the test to all interested recipients
		for(ITest listener : mListeners)
		{
			// Only the values are replaced; result, message and date keep the last run's state.
			listener.onTestReset(this);
		}
	}

	public void addListener(ITest listener)
	{
		// Can not add a listener if already in
		if(mListeners.indexOf(listener) != -1) return;
		// Add the listener
		mListeners.add(listener);
	}

	public void removeListener(ITest listener)
	{
		// Remove the listener if currently in
		mListeners.remove(listener);
	}

	//------------------------------------------------------------------

	public String getTestDateString()
	{
		// Empty until a notifyFinished call sets the date.
		if(mTestDate == null) return "";
		else return DATE_FORMAT.format(mTestDate);
	}

	public String getTestDateNoMsString()
	{
		if(mTestDate == null) return "";
		else return DATE_FORMAT_NO_MS.format(mTestDate);
	}

	public String getName()
	{
		return mName;
	}

	public Result getResult()
	{
		return mResult;
	}

	public String getResultMessage()
	{
		return mResultMessage;
	}

	public List<TestValue> getValues()
	{
		return mValues;
	}

	//--------------------------------------------------------------------------

	/**
	 * Notifies the resetting of the test.
	 * <u>Warning</u>: This is done without setting up any result nor values.
	 *
	 * @see #reset()
	 */
	protected void notifyReset()
	{
		// Notify the reset
		for(ITest listener : mListeners)
		{
			// Unlike reset, the values are left as they are.
			listener.onTestReset(this);
		}
	}

	/**
	 * Stores the end of the test to update the results and messages, clearing the values.
	 */
	protected void notifyFinished(Result result, String resultMessage)
	{
		// The date records when the test finished, not when it started.
		mTestDate = new Date();
		// Save the message and result
		mResultMessage = resultMessage;
		mResult = result;
		// A new list rather than clear(), so rows already holding the previous list are
		// unaffected.
		mValues = new ArrayList<TestValue>();
	}

	/**
	 * Stores the end of the test to update the results, messages and values.
	 */
	protected void notifyFinished(Result result, String resultMessage, List<TestValue> values)
	{
		mTestDate = new Date();
		// Save the message and result
		mResultMessage = resultMessage;
		mResult = result;
		// The caller's list is kept by reference; later changes to it show through getValues.
		mValues = values;
	}

	/**
	 * Stores the end of the test to update the results, messages and values.
	 */
	protected void notifyFinished(Result result, String resultMessage, TestValue[] values)
	{
		mTestDate = new Date();
		// Save the message and result
		mResultMessage = resultMessage;
		mResult = result;
		// Register the values
		mValues = new ArrayList<TestValue>();
		// A null array throws here, after result and message are already stored.
		for(TestValue value : values)
		{
			mValues.add(value);
		}
	}
}
