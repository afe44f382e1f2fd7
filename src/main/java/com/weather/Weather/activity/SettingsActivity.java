/*
 * Builds a settings screen from one of four preference layouts. The layout is chosen by whether
 * SessionM rewards are offered (en_US locale and not killed by the server) and whether the device
 * is an original Kindle. onCreate loads current values into the widgets and attaches click
 * listeners for location, SessionM, a film link and a hidden version-number tap that switches
 * between test and production servers. onPause writes the widget states back through
 * savePreferences. Each lifecycle callback forwards to SessionM only while the locale, local
 * opt-out and kill checks all pass at that moment.
 */
package com.weather.Weather.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solveren.Weather.R;
import com.sessionm.api.ext.SessionM;
import com.weather.Weather.dfpp.ads.TwcCfgBeacons;
import com.weather.Weather.dfpp.ads.TwcCfgObject;
import com.weather.Weather.dfpp.ads.UserSelectionUtils;
import com.weather.Weather.lbs.LocationUtil;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.sessionm.SessionMManager;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.FindMeUtil;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.Weather.util.UIUtil;
import com.weather.Weather.view.GAFilmPreference;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.system.SystemUtils;

public final class SettingsActivity extends SherlockPreferenceActivity {

    private static final String TAG = "SettingsActivity";
    private static final String APPNAME_TWC = "The Weather Channel";

    /**
     * Assigned unconditionally in onCreate and read without a null check in savePreferences, so
     * every layout is expected to contain "settings_units".
     */
    private ListPreference mUnits;
    /**
     * Stays null when the loaded layout has no "settings_lbs" entry, so every use checks for null
     * first.
     */
    private CheckBoxPreference useLBS;
    /**
     * Assigned only by handleEnableMPointsClick, which runs only for the SessionM layouts;
     * otherwise it stays null and savePreferences skips the opt-out write.
     */
    private CheckBoxPreference cbpref;

    /**
     * Counts taps on the version entry; it is reset to 0 each time it reaches 6.
     */
    private int onClickCount = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        SessionMManager.initOnNewThread();

        // phones are locked to portrait; tablets may rotate
        if(!UIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // show SessionM preferences only for en_US locale when MPoints hasn't been turned off by server message
        if (SessionMManager.isEnUSLocale() && !SessionMManager.isSessionMKilled()) {
            if (UIUtil.isOGKindle()) {
                addPreferencesFromResource(R.xml.preferences_nolbs);
            } else {
                addPreferencesFromResource(R.xml.preferences);
            }
            // These lookups use SessionM-only keys, so they must run after a SessionM layout is
            // loaded; the nosessionm layouts are not wired this way.
            handleSessionMHowItWorksClick();
            handleSessionMPortalClick();
            // hook up sessionM MPoints enable/disable controls.
            handleEnableMPointsClick();

        } else {
            if (UIUtil.isOGKindle()) {
                addPreferencesFromResource(R.xml.preferences_nosessionm_nolbs);
            } else {
                addPreferencesFromResource(R.xml.preferences_nosessionm);
            }
        }

        // Sets the title and the server-dependent background, and returns the bar so the up arrow
        // can be enabled on it.
        ActionBar actionBar = updateActionBarTitle();

        actionBar.setDisplayHomeAsUpEnabled(true);

        mUnits = (ListPreference) findPreference("settings_units");
        // Seeds the list from DataConverter so the screen shows the stored units rather than the
        // XML default.
        mUnits.setValue(DataConverter.getUnits(this));

        useLBS = (CheckBoxPreference) findPreference("settings_lbs");

        if (useLBS != null) {
            useLBS.setChecked(TwcPrefs.get().getBoolean(TwcPrefs.Keys.USE_LBS, false));

            useLBS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference arg0) {
                    boolean retval = false;
                    if (arg0 instanceof CheckBoxPreference) {
                        if (((CheckBoxPreference) arg0).isChecked()) {
                            if (SystemUtils.lbsIsAvailable()) {
                                // If location is unavailable, only a dialog is shown and the box
                                // stays checked; savePreferences will still store true on pause.
                                SavedLocations.get().activateLbs(-1);
                            } else {
                                FindMeUtil.showLBSDisabledDialogFragment(SettingsActivity.this);
                            }
                        } else {
                            SavedLocations.get().removeFollowMe();
                        }
                        retval = true;
                    }

                    return retval;
                }
            });
        }

        // Both helpers look up "ga_film" and "version_number" directly, so those keys must exist
        // in all four layouts.
        handleGAFilmPreferenceClick();
        handleVersionNumberClick();

        // Any failure while reading strings or package info is only logged, which leaves the
        // version entry with its XML title and summary.
        try {
            final Preference versionInfo = findPreference("version_number");
            final String buildType = getString(R.string.BUILD_TYPE);
            final String buildGitCommit7 = getString(R.string.GIT_COMMIT_ABBREV7);
            final String appName = getString(R.string.app_name);

            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // With versionName "4.2", versionCode 420, commit "abc1234" and build type "release",
            // this gives "4.2 420 (abc1234 release)".
            String versionNameAndBuildInfo = pi.versionName + " " + pi.versionCode + " (" + buildGitCommit7 + " " + buildType + ")";
            // The title is replaced only when the app name differs from APPNAME_TWC; otherwise the
            // XML title is kept.
            if(!APPNAME_TWC.equals(appName)) {
                versionInfo.setTitle(appName);
            }
            versionInfo.setSummary(getString(R.string.settings_version_summary) + versionNameAndBuildInfo);
        } catch (Exception ex) {
            Log.w(TAG, "onCreate ex=" + ex);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The guard is evaluated afresh in each callback, so a change to opt-out between start and
        // stop changes which SessionM calls are made.
        if (SessionMManager.isEnUSLocale() && !SessionMManager.isLocallyOptedOut() && !SessionMManager.isSessionMKilled()) {
            SessionM.getInstance().onActivityStart(this);
        }
    }

    @Override
    protected void onStop() {

        if (SessionMManager.isEnUSLocale() && !SessionMManager.isLocallyOptedOut() && !SessionMManager.isSessionMKilled()) {
            SessionM.getInstance().onActivityStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (SessionMManager.isEnUSLocale() && !SessionMManager.isLocallyOptedOut() && !SessionMManager.isSessionMKilled()) {
            SessionM.getInstance().onActivityResume(this);
            SessionMManager.syncOptOut();
        }
    }

    @Override
    protected void onPause() {
        // This runs before the SessionM guard and super.onPause, so values are saved on every
        // pause whether or not SessionM is active.
        savePreferences();

        if (SessionMManager.isEnUSLocale() && !SessionMManager.isLocallyOptedOut() && !SessionMManager.isSessionMKilled()) {
            SessionM.getInstance().onActivityPause(this);
        }
        super.onPause();
    }

    private void handleGAFilmPreferenceClick() {
        final GAFilmPreference film = (GAFilmPreference) findPreference("ga_film");
        film.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final String url = getString(R.string.settings_gaFilm_url);
                final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
        });
    }

    private void handleEnableMPointsClick() {

        cbpref = (CheckBoxPreference) findPreference("settings_sessionm_opt_in_out");

        // retrieve the SessionM singleton and cache reference
        final SessionM sessionM = SessionM.getInstance();

        // get current user SessionM opt-in/opt-out.
        if (!TwcPrefs.get().contains(TwcPrefs.Keys.SESSIONM_OPTED_OUT)) {
            // no stored choice yet: leave unchecked
            cbpref.setChecked(false);
        } else {
            // reflect the stored TWC opt-out choice
            final boolean isTwcOptedOut = TwcPrefs.get().getBoolean(TwcPrefs.Keys.SESSIONM_OPTED_OUT, false);
            // Checked means opted in, so the stored opt-out flag is inverted.
            cbpref.setChecked(!isTwcOptedOut);
        }

        // if the user enables/disables, set it in the sessionM API
        cbpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                // The box has already toggled, so unchecked now means the user is opting out.
                boolean userOptedOut = !cbpref.isChecked();
                // update the user's opt-in/out server side
                sessionM.getUser().setOptedOut(userOptedOut);

                if (userOptedOut) {
                    TwcCfgBeacons.sendBeacon(preference.getContext(), "session-m-off");
                } else {
                    // Opting back in reinitialises SessionM before the "session-m-on" beacon is
                    // sent.
                    SessionMManager.initOnNewThread();
                    TwcCfgBeacons.sendBeacon(preference.getContext(), "session-m-on");
                }
                return true;
            }
        });

    }

    private void handleSessionMHowItWorksClick() {
        final Preference pref = findPreference("settings_sessionm_howitworks");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                SessionM.getInstance().presentActivity(com.sessionm.api.SessionM.ActivityType.INTRODUCTION);
                return true;
            }
        });
    }

    private void handleSessionMPortalClick() {
        final Preference pref = findPreference("settings_sessionm_portal");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                SessionM.getInstance().presentActivity(com.sessionm.api.SessionM.ActivityType.PORTAL);
                // The beacon uses the application root context rather than the preference's own
                // context.
                TwcCfgBeacons.sendBeacon(FlagshipApplication.getRootContext(), "session-m-view-tap");
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retval = false;

        switch (item.getItemId()) {
        // The up arrow simply closes the screen. Other items fall through to the superclass so its
        // handling still applies.
        case android.R.id.home:
            this.finish();
            retval = true;
            break;
        default:
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    private void savePreferences() {
        if (useLBS != null) {
            TwcPrefs.get().putBoolean(TwcPrefs.Keys.USE_LBS, useLBS.isChecked());
        }

        // The key is overwritten only if it already exists, with the inverse of the checkbox
        // (unchecked → true).
        if (cbpref != null && TwcPrefs.get().contains(TwcPrefs.Keys.SESSIONM_OPTED_OUT)) {
            // store the user's SessionM opt in/out choice in our
            // own pref key.
            TwcPrefs.get().putBoolean(TwcPrefs.Keys.SESSIONM_OPTED_OUT, !cbpref.isChecked());
        }

        // Units are saved on every pause, even if unchanged.
        String newunits = mUnits.getValue();
        DataConverter.setUnits(newunits, this);

        // A one-shot GPS request is scheduled on every pause while location is checked, not only
        // when the box was just turned on.
        if (useLBS != null && useLBS.isChecked()) {
            LocationUtil.scheduleGpsOneShotRequest(this);
        }
    }

    /**
     * The action bar is recomputed from the current server type on each call, so the version
     * toggle can repaint it. The test server gets a red background and the suffix " --- TEST"; any
     * other type gets black.
     */
    private ActionBar updateActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        String title = getResources().getString(R.string.app_name);
        final TwcCfgObject.ServerType currentServerType = UserSelectionUtils.getServerType(getApplicationContext());
        if(currentServerType == TwcCfgObject.ServerType.SERVER_TEST) {
            title += " --- TEST";
            GradientDrawable actionBarBackgroundServerTest  = new GradientDrawable();
            actionBarBackgroundServerTest.setColor(Color.RED);
            actionBar.setBackgroundDrawable(actionBarBackgroundServerTest);
        } else {
            GradientDrawable actionBarBackgroundServerProd  = new GradientDrawable();
            actionBarBackgroundServerProd.setColor(Color.BLACK);
            actionBar.setBackgroundDrawable(actionBarBackgroundServerProd);
        }
        actionBar.setTitle(title);
        return actionBar;
    }

    private void handleVersionNumberClick() {
        Preference versionNumber = findPreference("version_number");
        versionNumber.setEnabled(true);
        versionNumber.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // The count is logged before incrementing, so taps log 0 through 5 and the sixth
                // tap brings it to 6.
                Log.i(TAG, "onPreferenceClick for version_number: " + onClickCount);
                onClickCount++;
                if (onClickCount >= 6) {
                    Toast.makeText(SettingsActivity.this, "Resetting test/prod mode", Toast.LENGTH_LONG).show();

                    // Production flips to test; any other current type, including test, becomes
                    // production.
                    TwcCfgObject.ServerType newServerType = (UserSelectionUtils.getServerType(getApplicationContext()) == TwcCfgObject.ServerType.SERVER_PRODUCTION)
                            ? TwcCfgObject.ServerType.SERVER_TEST : TwcCfgObject.ServerType.SERVER_PRODUCTION;
                    UserSelectionUtils.setServerType(getApplicationContext(), newServerType);

                    // update action bar for test/prod servers
                    updateActionBarTitle();

                    // Resetting the count means another six taps are needed to flip back.
                    onClickCount = 0;

                    // exit the about menu
                    Preference about = findPreference("settings_about");
                    // When the about section is a nested PreferenceScreen shown as a dialog,
                    // dismissing it returns the user to the main list, where the repainted bar is
                    // visible.
                    if (about instanceof PreferenceScreen) {
                        PreferenceScreen aboutScreen = (PreferenceScreen) about;
                        Dialog dialog = aboutScreen.getDialog();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }

                return true;
            }
        });
    }
}
