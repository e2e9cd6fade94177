/*
 * Runs a "/system/bin/sh" process, takes command lines through write and passes each line the
 * shell prints to the observers of onNewLine. start hands the launch to a ProcessStarterThread,
 * which opens the shell, starts two StreamHandler reader threads, signals a ResetEvent and then
 * blocks until the shell exits. write must only be called after start returns, because the writer
 * is assigned on that starter thread.
 */
package org.bellalia.common.tools.android;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADBAdapter {

	static Logger log = LoggerFactory.getLogger(ADBAdapter.class);

	private OutputStream stdin;
	private InputStream stderr;
	private InputStream stdout;
	public Process process;
	public UscCommonObservable onNewLine = new UscCommonObservable();
	private BufferedWriter writer;

	public ADBAdapter() {

	}

	/**
	 * Waits up to 15 000 ms for the starter thread's signal and turns a false result from waitOne
	 * into a TimeoutException. A failed launch also raises the signal, so start returns normally
	 * in that case.
	 */
	public void start() throws IOException, InterruptedException,
			TimeoutException {
		ResetEvent node = new ResetEvent(false);
		new ProcessStarterThread(node).start();
		if (!node.waitOne(15 * 1000L)) {
			throw new TimeoutException();
		}
	}

	public class ProcessStarterThread extends Thread {
		private ResetEvent resetEvent;

		public ProcessStarterThread(ResetEvent resetEvent) {
			this.resetEvent = resetEvent;
		}

		@Override
		public void run() {
			try {
				ProcessBuilder processBuilder;
				processBuilder = new ProcessBuilder("/system/bin/sh");
				// Because the error stream is merged into stdout, all shell output reaches the
				// "out" handler, and the "err" handler sees end of stream at once.
				processBuilder.redirectErrorStream(true);
				process = processBuilder.start();
				stdin = process.getOutputStream();
				stderr = process.getErrorStream();
				stdout = process.getInputStream();
				writer = new BufferedWriter(new OutputStreamWriter(stdin));
				StreamHandler errorGobbler = new StreamHandler("debug", stderr,
						"err");
				StreamHandler outputGobbler = new StreamHandler("debug", stdout,
						"out");

				errorGobbler.start();
				outputGobbler.start();
				// Signals only after both readers are running, so output is already being drained
				// when callers start writing.
				resetEvent.set();
				int ret = process.waitFor();
				log.debug("done!!! " + ret);
			} catch (Exception e) {
				log.error("", e);
				resetEvent.set();
			}
		}
	}

	public class StreamHandler extends Thread {
		InputStream is;
		String name;
		private final String level;

		public StreamHandler(String level, InputStream is, String name) {
			this.level = level;
			this.is = is;
			this.name = name;
		}

		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				// Loops until readLine returns null when the shell closes its output. Observers
				// are notified on this reader thread.
				while (true) {
					String s = br.readLine();
					if (s == null)
						return;
					onNewLine.notifyObservers(s);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	public void write(String string) throws IOException {
		// The newline makes the shell run the line, and the flush sends it now instead of leaving
		// it in the buffer.
		writer.write(string + "\n");
		writer.flush();

	}

	public void stop() {

	}
}
