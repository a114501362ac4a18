/*
 * Starts the light simulator source file as a child JVM and collects its merged output on a daemon
 * thread, so tests can wait for or look up any printed line. The constructor returns only after
 * the light prints "listening", and stop kills the process.
 */
package com.js.wifilight;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Test helper: runs stubs/LightStub.java as a process and keeps the lines it prints. */
public class LightStubProcess {
	private final Process process;
	private final List<String> lines = new ArrayList<String>();

	public LightStubProcess(String address, String mac, String... javaOptions) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// Options go before the source file so the JVM takes them, for example -Dlight.version in
		// SettingsTest.
		for (String o : javaOptions) {
			cmd.add(o);
		}
		cmd.add("stubs/LightStub.java");
		cmd.add(address);
		cmd.add(mac);
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = r.readLine()) != null) {
						System.out.println("light " + address + "| " + line);
						// The list is shared with the test thread, so every read and write locks
						// it.
						synchronized (lines) {
							lines.add(line);
						}
					}
				} catch (IOException e) {
					// the process ended
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
		waitFor("listening", 30000);
	}

	/** The first printed line holding text, waiting up to timeoutMs for it. */
	public String waitFor(String text, long timeoutMs) throws InterruptedException {
		// Only sleeps between polls and never runs the app's looper. After timeoutMs it throws
		// with the whole output.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			String line = find(text);
			if (line != null) {
				return line;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the light did not print \"" + text + "\": " + output());
	}

	public String find(String text) {
		synchronized (lines) {
			for (String line : lines) {
				if (line.contains(text)) {
					return line;
				}
			}
		}
		return null;
	}

	public String output() {
		synchronized (lines) {
			return String.join("\n", lines);
		}
	}

	public void stop() {
		process.destroyForcibly();
	}
}
