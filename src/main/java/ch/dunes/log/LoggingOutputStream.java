package ch.dunes.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An output stream that writes each line it is given to a logger.
 */
public class LoggingOutputStream extends ByteArrayOutputStream {

	private final Logger logger;
	private final Level level;

	public LoggingOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	/**
	 * From now on, System.out is logged at INFO and System.err at ERROR by logger.
	 */
	public static void redirectOutAndErr(Logger logger) {
		System.setOut(new PrintStream(new LoggingOutputStream(logger, Level.INFO), true));
		System.setErr(new PrintStream(new LoggingOutputStream(logger, Level.ERROR), true));
	}

	public synchronized void write(int b) {
		if (b == '\n') {
			logLine();
		} else {
			super.write(b);
		}
	}

	public synchronized void write(byte[] b, int off, int len) {
		for (int i = off; i < off + len; i++) {
			write(b[i]);
		}
	}

	public synchronized void flush() {
		// A partial line stays buffered until its newline is written.
	}

	private synchronized void logLine() {
		String line = toString();
		reset();
		if (line.endsWith("\r")) {
			line = line.substring(0, line.length() - 1);
		}
		if (line.length() > 0) {
			logger.log(level, line);
		}
	}
}
