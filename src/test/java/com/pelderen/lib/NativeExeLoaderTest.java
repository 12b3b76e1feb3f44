package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeExeLoaderTest {

	/** The resource /lib/linux/x64/echo-args, copied to a temp folder whose path has a space, runs with its parameters. */
	@Test
	void runsItsExecutableFromAFolderWithASpace(@TempDir Path dir) throws Exception {
		String saved = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", dir.resolve("my temp").toString());
		NativeExeLoader exe;
		try {
			exe = new NativeExeLoader("echo-args");
		} finally {
			System.setProperty("java.io.tmpdir", saved);
		}
		BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		exe.executeCommand("-c  two", new NativeExeLoader.Listener() {
			public void onStdout(String msg) {
				events.add(msg);
			}
			public void onStderr(String msg) {
			}
			public void onProcessStarted(String cmd) {
			}
			public void onProcessFinished(int exitCode) {
				events.add(exitCode);
			}
		});
		assertEquals("2: -c two", events.poll(5, TimeUnit.SECONDS));
		assertEquals(0, events.poll(5, TimeUnit.SECONDS));
	}
}
