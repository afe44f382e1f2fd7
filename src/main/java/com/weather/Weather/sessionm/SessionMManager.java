package com.weather.Weather.sessionm;

import com.sessionm.api.ext.SessionM;
import com.weather.Weather.prefs.TwcPrefs;

import java.util.Locale;

/**
 * Whether the SessionM rewards are used: only in English (United States), unless they were turned
 * off remotely or the user opted out.
 */
public final class SessionMManager {
	private SessionMManager() {
	}

	/** Starts the rewards SDK off the calling thread and hands it the user's opt-out choice. */
	public static void initOnNewThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				syncOptOut();
			}
		}, "SessionMManager").start();
	}

	public static boolean isEnUSLocale() {
		// Only exactly en_US matches. en_GB, or en_US with a variant, does not.
		return Locale.US.equals(Locale.getDefault());
	}

	public static boolean isSessionMKilled() {
		return TwcPrefs.get().getBoolean(TwcPrefs.Keys.SESSIONM_KILL, false);
	}

	public static boolean isLocallyOptedOut() {
		return TwcPrefs.get().getBoolean(TwcPrefs.Keys.SESSIONM_OPTED_OUT, false);
	}

	public static boolean isUseSessionM() {
		// All three are read on every call, so a change of locale or setting counts at once.
		return isEnUSLocale() && !isSessionMKilled() && !isLocallyOptedOut();
	}

	/** Tells the rewards SDK the opt-out choice kept in the app's settings. */
	public static void syncOptOut() {
		SessionM.getInstance().getUser().setOptedOut(isLocallyOptedOut());
	}
}
