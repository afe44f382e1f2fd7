package com.weather.Weather.util;

import android.util.Log;

/**
 * For debug builds: logs, under the screen's tag, an uncaught error that ran out of memory, then
 * hands every uncaught error on to the handler that was there before.
 */
public class OOMExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final String tag;
	/**
	 * The default handler at construction time; setting this object as default afterwards does not
	 * make it call itself.
	 */
	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

	public OOMExceptionHandler(String tag) {
		this.tag = tag;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		if (throwable instanceof OutOfMemoryError) {
			final Runtime runtime = Runtime.getRuntime();
			// Heap figures are in bytes.
			Log.e(tag, "out of memory: max=" + runtime.maxMemory() + ", total=" + runtime.totalMemory() + ", free=" + runtime.freeMemory(), throwable);
		}
		// With no earlier handler, nothing more happens to the error after logging.
		if (previous != null) {
			previous.uncaughtException(thread, throwable);
		}
	}
}
