package com.weather.Weather.sessionm;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sessionm.api.ext.SessionM;

/**
 * A screen that takes part in SessionM rewards: it tells the rewards SDK of its life cycle while
 * rewards are in use.
 */
public abstract class SessionMSherlockFragmentActivity extends SherlockFragmentActivity {

	/** The id of the root view that achievement overlays are shown over. */
	public abstract int getMainLayoutId();

	/** Builds the options menu again, so that the rewards item follows the current settings. */
	public void refreshOptionsMenu() {
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each callback checks isUseSessionM again, so a change between calls can leave a start
		// without its stop.
		if (SessionMManager.isUseSessionM()) {
			SessionM.getInstance().onActivityStart(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (SessionMManager.isUseSessionM()) {
			SessionM.getInstance().onActivityResume(this);
		}
	}

	@Override
	protected void onPause() {
		// The SDK hears of pause and stop before super, the reverse of start and resume, which
		// come after super.
		if (SessionMManager.isUseSessionM()) {
			SessionM.getInstance().onActivityPause(this);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (SessionMManager.isUseSessionM()) {
			SessionM.getInstance().onActivityStop(this);
		}
		super.onStop();
	}
}
