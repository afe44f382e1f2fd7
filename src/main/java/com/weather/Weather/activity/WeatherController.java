/*
 * Builds the main screen. On creation it converts agreements made under the older preferences
 * once, links a two-page pager to its tab strip, moves to any place the launching intent names,
 * and fills the action bar's list navigation with the saved places. The drop-down row and the
 * saved places' current index are kept in step both ways: a pick in the list sets the current
 * place, and location-change broadcasts move the selection back. Those broadcasts are heard only
 * between onResume and onPause. Accepting the agreements runs startUp, and declining them closes
 * the screen.
 */
package com.weather.Weather.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sessionm.api.ext.SessionM;
import com.solveren.Weather.R;
import com.viewpagerindicator.TabPageIndicator;
import com.weather.Weather.dfpp.ads.TwcAdView;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.sessionm.SessionMManager;
import com.weather.Weather.sessionm.SessionMSherlockFragmentActivity;
import com.weather.Weather.startup.EnableLBSDialogFragment;
import com.weather.Weather.startup.LBSDisabledDialogFragment;
import com.weather.Weather.startup.LegalAgreementsDialogFragment;
import com.weather.Weather.startup.UpgradeConverter;
import com.weather.Weather.util.SearchUtil;
import com.weather.Weather.util.ShareUtil;
import com.weather.Weather.view.FeedbackViewHelper;
import com.weather.Weather.view.SwipingDisabledViewPager;
import com.weather.Weather.view.TutorialViewHelper;
import com.weather.Weather.view.WeatherLocationListAdapter;
import com.weather.dal.locations.LocationChange;
import com.weather.dal.locations.LocationChangeBroadcaster;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;
import com.weather.dal.system.EventHandler;
import com.weather.dal.system.SystemUtils;
import com.weather.dal.util.ChangeBroadcaster;
import com.weather.dal.util.ExceptionUtil;

/**
 * The main weather screen: tabs with the current place's Now and 10-day pages and the banner ad
 * below them, the saved places in the action bar's drop-down. Widget and notification taps open it
 * on their place. On first start the legal agreements are shown until accepted, then location use
 * is asked for.
 */
public class WeatherController extends SessionMSherlockFragmentActivity implements TwcAdView.AdRefreshEligibility,
		LegalAgreementsDialogFragment.LegalAgreementsDialogListener, EnableLBSDialogFragment.EnableLBSDialogListener,
		LBSDisabledDialogFragment.LBSDisabledDialogListener, ActionBar.OnNavigationListener, ChangeBroadcaster.ChangeListener<LocationChange> {

	private static final String TAG = "WeatherController";

	public static final String OPEN_FROM_WIDGET = "com.weather.Weather.OPEN_FROM_WIDGET";
	public static final String OPEN_FROM_ONGOING_NOTIF = "com.weather.Weather.OPEN_FROM_ONGOING_NOTIF";
	public static final String OPEN_FROM_SEVERE_NOTIF = "com.weather.Weather.OPEN_FROM_SEVERE_NOTIF";
	/**
	 * Key of the serialized TwcLocation that selectLocation looks up among the saved places.
	 */
	public static final String LOCATION_EXTRA = "com.weather.Weather.LOCATION_EXTRA";

	private static final String SHARED_FILE_NAME = "weather_share.png";

	/**
	 * Null until onCreateOptionsMenu has run. It is kept so that onBackPressed can bring back the
	 * tutorial hints item.
	 */
	private Menu overFlowMenu;
	private WeatherLocationListAdapter locationListAdapter;
	/**
	 * True only while the screen is resumed; the ad view asks through isOkForAdRefresh whether it
	 * may refresh.
	 */
	private boolean okForAdRefresh;
	private final SearchUtil searchUtil = new SearchUtil();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An install that agreed under the older preferences has its places and settings converted
		// once, as the widget set-up does, and is not asked again.
		if (getSharedPreferences("twcprefs", Context.MODE_MULTI_PROCESS).getBoolean("agreedToPrivacyPolicy", false)
				&& !TwcPrefs.get().getBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, false)) {
			UpgradeConverter.convertLocations();
			UpgradeConverter.convertSettings(getApplicationContext());
			TwcPrefs.get().putBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, true);
		}
		setContentView(R.layout.weather_controller);
		final SwipingDisabledViewPager pager = (SwipingDisabledViewPager) findViewById(R.id.pager);
		pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
		((TabPageIndicator) findViewById(R.id.indicator)).setViewPager(pager);
		// Runs before the drop-down is set up, so selectCurrentInList below already sees the
		// tapped place as current.
		selectLocation(getIntent());
		locationListAdapter = new WeatherLocationListAdapter(this);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setListNavigationCallbacks(locationListAdapter, this);
		// If this selection is reported back to onNavigationItemSelected, the row already matches
		// the current index, so no place is changed.
		selectCurrentInList();

		EventHandler.weatherControllerCreated();
		// An agreement accepted earlier, or converted just above, goes straight to startUp.
		if (TwcPrefs.get().getBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, false)) {
			startUp();
		} else if (savedInstanceState == null) {
			final LegalAgreementsDialogFragment legal = new LegalAgreementsDialogFragment();
			legal.setCancelable(false);
			legal.show(getSupportFragmentManager(), "legal");
		}
	}

	/** The steps after the legal agreements are accepted: location use and the rating prompts. */
	private void startUp() {
		// The question is asked only while no choice is stored.
		if (!TwcPrefs.get().contains(TwcPrefs.Keys.USE_LBS)) {
			new EnableLBSDialogFragment().show(getSupportFragmentManager(), "lbs");
		}
		AppRater.app_launched(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later getIntent calls return the newest tap rather than the intent that
		// first created the screen.
		setIntent(intent);
		selectLocation(intent);
	}

	/** Makes the place of a widget or notification tap the current one. */
	private void selectLocation(Intent intent) {
		final TwcLocation location = (TwcLocation) intent.getSerializableExtra(LOCATION_EXTRA);
		if (location != null) {
			// A place not among the saved ones gives -1 and leaves the current place unchanged.
			final int index = SavedLocations.get().createSnapshot().findFirstIndex(location);
			if (index != -1) {
				SavedLocations.get().setCurrentLocation(index);
			}
		}
	}

	/** Shows the current place in the drop-down: follow-me first, then the saved places. */
	private void selectCurrentInList() {
		final int index = SavedLocations.get().createSnapshot().getCurrentLocationIndex();
		if (index != -1) {
			// Saved index i shows as row i + 1, so index 2 is row 3, and follow-me is row 0. With
			// no current place (-1) nothing is selected.
			getSupportActionBar().setSelectedNavigationItem(index == SavedLocationsSnapshot.FOLLOW_ME ? 0 : index + 1);
		}
	}

	/** Keeps the drop-down on the current place. */
	@Override
	public void onChange(LocationChange change) {
		// Posted to the UI thread so the action bar is changed there, whatever thread delivers the
		// broadcast.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				selectCurrentInList();
			}
		});
	}

	/** The follow-me place, a saved place, or, last, the screen that manages them. */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		final SavedLocationsSnapshot snapshot = SavedLocations.get().createSnapshot();
		if (itemPosition == 0) {
			// Row 0 does nothing while there is no follow-me status, and it does not set follow-me
			// again when it is already current.
			if (snapshot.getFollowMeStatus() != null && snapshot.getCurrentLocationIndex() != SavedLocationsSnapshot.FOLLOW_ME) {
				SavedLocations.get().setCurrentLocation(SavedLocationsSnapshot.FOLLOW_ME);
			}
		} else if (itemPosition == snapshot.getCount() + 1) {
			// The row after the last saved place opens the manage screen; for example, it is row 4
			// when there are three places.
			startActivity(new Intent(this, ManageLocationsActivity.class));
			// Moves the selection back to the current place so the manage row does not stay shown
			// as picked.
			selectCurrentInList();
		} else if (itemPosition - 1 != snapshot.getCurrentLocationIndex()) {
			// Row n maps to saved index n - 1, and picking the current place again changes
			// nothing.
			SavedLocations.get().setCurrentLocation(itemPosition - 1);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Paired with the adapter created in onCreate.
		locationListAdapter.unregister();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Ad refresh and location listening are both limited to the resumed span, and onPause
		// undoes each of them.
		okForAdRefresh = true;
		LocationChangeBroadcaster.get().addListener(this);
		EventHandler.weatherControllerResumed();
	}

	@Override
	protected void onPause() {
		okForAdRefresh = false;
		LocationChangeBroadcaster.get().removeListener(this);
		super.onPause();
	}

	@Override
	public boolean isOkForAdRefresh() {
		return okForAdRefresh;
	}

	@Override
	public int getMainLayoutId() {
		return R.id.mainLayout;
	}

	/** The options menu, once it is made. */
	public Menu getOverFlowMenu() {
		return overFlowMenu;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		overFlowMenu = menu;
		// The rewards item is shown only when SessionM is in use.
		menu.findItem(R.id.menu_item_sessionm).setVisible(SessionMManager.isUseSessionM());
		searchUtil.setupSearchMenuItem(this, menu, R.id.search, new Receiver<TwcLocation>() {
			@Override
			public void onError(Throwable thrown, Object userData) {
				ExceptionUtil.logExceptionError(TAG, "search", thrown);
			}

			@Override
			public void onCompletion(TwcLocation location, Object userData) {
				// userData must not be null here, since toString is called on it.
				SavedLocations.get().addLocation(location, userData.toString(), -1);
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.menu_item_refresh) {
			// Refresh, like share below, does nothing without a current place.
			final TwcLocation current = SavedLocations.get().createSnapshot().getCurrentLocation();
			if (current != null) {
				com.weather.dal.weatherconnections.Refresh.get().refreshLocation(current);
			}
		} else if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.menu_item_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (id == R.id.menu_item_share) {
			final TwcLocation current = SavedLocations.get().createSnapshot().getCurrentLocation();
			if (current != null) {
				final View main = findViewById(R.id.mainLayout);
				// The picture is written to the shared file before the chooser opens, because the
				// share intent names that file.
				ShareUtil.saveBitmapFromView(this, main, SHARED_FILE_NAME);
				startActivity(Intent.createChooser(ShareUtil.buildShareIntent(this, SHARED_FILE_NAME,
						getString(R.string.share_detailed_forecast) + current.getName()),
						getString(R.string.share_intent_chooser_title)));
			}
		} else if (id == R.id.menu_item_tutorial_hints) {
			TutorialViewHelper.displayTutorial(this, (RelativeLayout) findViewById(R.id.mainLayout), TwcPrefs.Keys.TUTORIAL_NOW);
		} else if (id == R.id.menu_item_help) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.options_menu_help))));
		} else if (id == R.id.menu_item_send_feedback) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.options_menu_send_feedback))));
		} else if (id == R.id.menu_item_report_problem) {
			FeedbackViewHelper.displayReportProblem(this);
		} else if (id == R.id.menu_item_sessionm) {
			SessionM.getInstance().presentActivity(com.sessionm.api.SessionM.ActivityType.PORTAL);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** Closes the hourly panel, a tutorial or the rewards screen first. */
	@Override
	public void onBackPressed() {
		// Finds the 10-day page by the tag FragmentPagerAdapter gives to page 1 of this pager,
		// which is built from the pager's id and the position.
		final ForecastFragment forecast = (ForecastFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		final View tutorial = TutorialViewHelper.getCurrentTutorial(this);
		// Each press closes only one layer, checked in this order, and the screen itself goes back
		// only when none is open.
		if (forecast != null && forecast.getHf() != null && forecast.getHf().isVisible()) {
			forecast.getHf().onBackPress(false);
			// Leaving the detailed view also restores the tutorial hints menu item, which needs
			// overFlowMenu to be set.
			forecast.setPortraitDetailed(false);
			TutorialViewHelper.displayTutorialHintsInOptionsMenu(overFlowMenu);
		} else if (tutorial != null) {
			// The overlay's bitmaps are freed before the overlay is taken out of the main layout.
			TutorialViewHelper.cleanUpBitmaps(tutorial);
			((RelativeLayout) findViewById(R.id.mainLayout)).removeView(tutorial);
		} else if (SessionM.getInstance().isActivityPresented()) {
			SessionM.getInstance().dismissActivity();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Stored first so that the next start skips the dialog, then the post-agreement steps run.
		TwcPrefs.get().putBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, true);
		startUp();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// Declining closes the screen; the dialog is not cancelable, so there is no other way out.
		finish();
	}

	@Override
	public void onDialogEnableLBSClick(DialogFragment dialog) {
		TwcPrefs.get().putBoolean(TwcPrefs.Keys.USE_LBS, true);
		// The choice is stored even when location services are off, and in that case the user is
		// offered the system settings instead.
		if (SystemUtils.lbsIsAvailable()) {
			SavedLocations.get().activateLbs(-1);
		} else {
			new LBSDisabledDialogFragment().show(getSupportFragmentManager(), "lbsdisabled");
		}
	}

	@Override
	public void onDialogDisableLBSClick(DialogFragment dialog) {
		TwcPrefs.get().putBoolean(TwcPrefs.Keys.USE_LBS, false);
	}

	@Override
	public void onDialogSettingsClick(DialogFragment dialog) {
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * Later stores nothing, so USE_LBS stays unset and startUp asks again on the next start.
	 */
	@Override
	public void onDialogLaterClick(DialogFragment dialog) {
	}

	/** The tabs: the Now and 10-day pages of the current place, or the error page when there is none. */
	private final class TabsAdapter extends FragmentPagerAdapter {
		TabsAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			final SavedLocationsSnapshot snapshot = SavedLocations.get().createSnapshot();
			// With no saved places, both tabs show the error page.
			if (!snapshot.hasLocations()) {
				return DisplayErrorFragment.newInstance(null);
			}
			// Page 1 must stay the ForecastFragment, because onBackPressed casts the fragment at
			// that position.
			return position == 0 ? NowFragment.newInstance(snapshot.getCurrentLocation(), position)
					: ForecastFragment.newInstance(snapshot.getCurrentLocation(), position);
		}

		@Override
		public int getCount() {
			// Fixed at two, to match the two titles and the two positions getItem handles.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(position == 0 ? R.string.tab_now : R.string.tab_ten_day);
		}
	}
}
