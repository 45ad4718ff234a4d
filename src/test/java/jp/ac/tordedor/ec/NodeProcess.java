/*
 * Runs a main class in a separate JVM, using this JVM's java binary and class path and the given
 * working folder. Its stderr is merged into stdout, and a background thread appends every output
 * line to a shared buffer. Tests can then wait for texts to appear and finally kill the process.
 */
package jp.ac.tordedor.ec;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A program of this project run in its own JVM and folder, its output collected.
 */
class NodeProcess {
	private final Process process;
	/**
	 * A StringBuffer, because the reader thread appends to it while the test thread reads it
	 * through await and output.
	 */
	private final StringBuffer out = new StringBuffer();

	NodeProcess(File dir, List<String> jvmOptions, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.addAll(jvmOptions);
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
					for (String line; (line = in.readLine()) != null;)
						out.append(line).append('\n');
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread, so a reader blocked on a process that never ends does not keep the test
		// JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Waits until the output holds every text, and returns the output.
	 */
	String await(String... texts) throws InterruptedException {
		// 300 polls 100 ms apart give about 30 seconds before failing with the whole output so
		// far.
		for (int i = 0; i < 300; i++) {
			boolean all = true;
			for (String t : texts)
				all &= out.indexOf(t) != -1;
			if (all)
				return out.toString();
			Thread.sleep(100);
		}
		throw new AssertionError("Never printed " + Arrays.toString(texts) + " in:\n" + out);
	}

	String output() {
		return out.toString();
	}

	void stop() throws InterruptedException {
		process.destroy();
		// Waiting after destroy makes sure the process has exited, and its sockets are freed,
		// before the caller goes on.
		process.waitFor();
	}
}
