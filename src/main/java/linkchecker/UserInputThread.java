/*
 * Reads commands from standard input and hands them to the shared processor: "status" and "stats"
 * print progress and per-classification counts to standard error, and "quit" stops the worker
 * threads. Matching ignores case, other lines are ignored, and the loop ends at end of input or on
 * interrupt.
 */
package linkchecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A custom thread that extends the threading controls on URLProcessor by
 * polling user input for commands
 *
 *
 */
public final class UserInputThread extends Thread {

	private final BufferedReader reader = new BufferedReader(
			new InputStreamReader(System.in, StandardCharsets.UTF_8));

	private final URLProcessor processor;

	UserInputThread(final URLProcessor processor) {
		super("UserInputThread");
		this.processor = processor;
		// As a daemon, a thread blocked reading input does not keep the JVM from exiting once
		// crawling ends.
		this.setDaemon(true);
	}

	@Override
	public void run() {
		while (!this.isInterrupted()) {
			try {
				String line = this.reader.readLine();
				if (line != null) {
					if ("status".equalsIgnoreCase(line)) {
						this.printStatus();
					}

					if ("stats".equalsIgnoreCase(line)) {
						this.printStats();
					}

					if ("quit".equalsIgnoreCase(line)) {
						// Blocks this thread until every processor thread has stopped.
						this.shutdown();
					}
				} else {
					// End of input
					break;
				}
			} catch (final IOException ex) {
				Logger.getLogger(UserInputThread.class.getName())
						.log(Level.SEVERE, "Error reading user input", ex);
			}
		}
	}

	void printStatus() {
		this.processor.printStatus(System.err);
	}

	void printStats() {
		this.processor.printStats(System.err);
	}

	void shutdown() {
		this.processor.shutdown();
	}
}
