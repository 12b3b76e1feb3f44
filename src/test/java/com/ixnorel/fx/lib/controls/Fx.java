package com.ixnorel.fx.lib.controls;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once and runs test code on its thread.
 */
public class Fx {

	public static void start() throws InterruptedException {
		CountDownLatch started = new CountDownLatch(1);
		try {
			Platform.startup(started::countDown);
		} catch (IllegalStateException e) {
			// already started by another test class
			started.countDown();
		}
		assertTrue(started.await(10, TimeUnit.SECONDS));
	}

	/** Runs the code on the JavaFX thread after what is queued there, and waits for it. */
	public static void run(Runnable code) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] thrown = new Throwable[1];
		Platform.runLater(() -> {
			try {
				code.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		if (thrown[0] instanceof Error) {
			throw (Error) thrown[0];
		}
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}
}
