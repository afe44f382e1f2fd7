package com.weather.Weather.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Tells a screen on the main thread, after a delay, to show its last-updated time again.
 */
public class UpdateTimeableHandler extends Handler {

	private static final int UPDATE_TIME = 1;

	private final UpdateTimeable updateTimeable;

	public UpdateTimeableHandler(UpdateTimeable updateTimeable) {
		// The main looper makes updateLastUpdateTime run on the UI thread, whichever thread builds
		// the handler.
		super(Looper.getMainLooper());
		this.updateTimeable = updateTimeable;
	}

	/** Replaces any pending update with one after the delay. */
	public void updateTimeDelayed(long delayMillis) {
		// Clearing first keeps at most one update pending, so repeated calls do not stack up
		// showings.
		clearTimeMessages();
		sendEmptyMessageDelayed(UPDATE_TIME, delayMillis);
	}

	public void clearTimeMessages() {
		removeMessages(UPDATE_TIME);
	}

	@Override
	public void handleMessage(Message msg) {
		updateTimeable.updateLastUpdateTime();
	}
}
