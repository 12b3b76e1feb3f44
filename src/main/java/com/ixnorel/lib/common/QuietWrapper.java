package com.ixnorel.lib.common;

public class QuietWrapper {
	/*
	 * Sleeps, swallowing the interruption
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// quiet
		}
	}
}
