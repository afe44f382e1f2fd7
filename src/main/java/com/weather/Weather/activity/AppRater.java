/*
 * Decides, on each launch, which one of three prompts to show, if any: an app-rating dialog, a
 * SessionM rewards dialog or an NPS survey dialog. app_launched counts launches and records the
 * first-launch time in the "apprater" preferences. It then fetches a remote Properties file and
 * asks the rater, SessionM and NPS checks in that order, posting only the first prompt whose check
 * passes to the UI thread. Each check compares thresholds from the properties with per-user
 * counters in SharedPreferences. The dialogs' buttons update those counters and flags, so later
 * launches decide differently. The rater and NPS checks share one stored random bucket, and both
 * read the static isTestMode that app_launched sets.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.sessionm.api.ext.SessionM;
import com.weather.Weather.dfpp.ads.TwcCfgBeacons;
import com.weather.Weather.dfpp.ads.TwcCfgObject;
import com.weather.Weather.dfpp.ads.UserSelectionUtils;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.sessionm.CustomAchievement;
import com.weather.Weather.sessionm.SessionMManager;
import com.weather.Weather.sessionm.SessionMSherlockFragmentActivity;
import com.weather.Weather.ui.fonts.TextViewWithFont;
import com.weather.Weather.util.AppRaterConfigConnection;
import com.weather.Weather.util.UIUtil;
import com.weather.dal.fileconnections.ConfigConnectionKey;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * Uses a property file based mechanism to decide whether to show the rater, SessionM or NPS screens.
 */
public class AppRater {

    private final static String TAG = "AppRater";

    /**
     * Keys in the "apprater" SharedPreferences file. The first-launch and last-prompt values are
     * epoch milliseconds, and the launch and prompt counts are stored as longs.
     */
    private final static String PREF_DATE_FIRSTLAUNCH = "date_firstlaunch";
    private final static String PREF_LAUNCH_COUNT = "launch_count";
    private final static String PREF_LAST_PROMPT_TIME = "date_lastprompt"; 
    private final static String PREF_DONTSHOWAGAIN = "dontshowagain_v4";
    private final static String PREF_PROMPT_COUNT = "prompt_count";
    /**
     * Random bucket from 0 to 99, drawn once and reused by both the rater and NPS checks, so a
     * user stays inside or outside a configured percentage range across launches; -1 means it has
     * not been drawn yet.
     */
    private final static String PREF_STORED_RANDOM_VALUE = "stored_random_value";

    /**
     * Name of the preferences file that holds both the rater state and the NPS state; SessionM
     * state lives in its own file below.
     */
    private static final String PREF_APPRATER = "apprater";

    /**
     * Keys in the separate "sessionm" preferences file: the count is an int and the last show time
     * is an epoch-millisecond long.
     */
    private final static String SESSIONM_PREF_PROMPT_COUNT = "sessionm_prompt_count";
    private final static String SESSIONM_PREF_LAST_PROMPT_TIME = "sessionm_last_prompt_time";
    
    /**
     * Key under which shouldShowSessionMDialog stores the configured maximum, so that
     * showSessionMDialog, which is not given the properties, can read it back.
     */
    private static String SESSIONM_PREF_NUMBER_OF_PROMPTS = "sessionm_max_prompts";
    
    private final static String SESSIONM_PREF = "sessionm";
 
    /**
     * Default store link, used when the properties give no market_url; the rate button opens it
     * with ACTION_VIEW.
     */
    private final static String GOOGLE_MARKET_URL = "market://details?id=com.weather.Weather";

    /**
     * Fallback survey address, used when the properties give neither nps_tablet_url nor
     * nps_phone_url.
     */
    private static final String NPS_URL = "http://survey.foreseeresults.com/survey/display?cid=YOUR_FORESEE_CID&sid=android_app_twc";
    /**
     * Equals 24 * 60 * 60 * 1000. Because it is a long, day counts multiplied by it are computed
     * in long arithmetic: 100 days gives 8,640,000,000 ms, which is beyond int range.
     */
    private final static long MILLISECONDS_PER_DAY = 86400000L;

    private final static String PREF_NPS_PROMPT_COUNT = "nps_prompt_count";
    private final static String PREF_NPS_LAST_PROMPT_TIME = "nps_date_lastprompt";
    private final static String PREF_NPS_DONTSHOWAGAIN = "nps_dontshowagain_v4";

    /**
     * Reassigned on every app_launched call from the configured server type. The version and
     * language checks use it only to log extra detail, so they see the value from the latest
     * launch.
     */
    private static boolean isTestMode = false;
    
    // The custom SimpleDateFormat sdf is NOT thread-safe.  Currently, only methods called
    // from app_launched() are using sdf, so that is currently okay; however, this needs
    // to be fixed if sdf  begins being called from other methods.  (We should not try to
    // use methods that aren't thread safe.)
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);

    /**
     * Simple app rater. Accepts an Activity to maintain the context (used to see whether or not to show the "rate" form.)
     * Reads a property file and uses the values there and decides to see whether to show the dialog or not.
     * 
     * If the preference dont show again is present, this will not show the dialog.
     * 
     * @param activity the activity called from
     */
    public static void app_launched(final Activity activity) {
        // An Activity is a Context; this final copy lets the runnables below capture it.
        final Context context = activity;
        Log.i(TAG, PREF_APPRATER);
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(PREF_APPRATER, 0);

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        // The stored count includes this launch, so the very first launch stores 1 and passes 1 to
        // the checks.
        editor.putLong(PREF_LAUNCH_COUNT, launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong(PREF_DATE_FIRSTLAUNCH, 0);
        // 0 is the getLong default and means no first launch has been recorded yet. The current
        // time is stored once here, and later launches read it back unchanged.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_DATE_FIRSTLAUNCH, date_firstLaunch);
        }

        // Save changes
        editor.commit();

        // read the property file for the rest of it that decides whether to show 
        // the dialog or not..
        isTestMode = UserSelectionUtils.getServerType(context) == TwcCfgObject.ServerType.SERVER_TEST;
        // Both addresses come from string resources; only the one that isTestMode selects goes
        // into the fetch key.
        String app_ratings_productionURL = context.getString(R.string.app_ratings_url);
        String app_ratings_testURL = context.getString(R.string.app_ratings_test_url);
        String appRatingsURL;
        if(isTestMode) {
            Log.i(TAG, "In test mode");
            appRatingsURL = app_ratings_testURL;
        } else {
            Log.i(TAG, "In production mode");
            appRatingsURL = app_ratings_productionURL;
        }
        // Paired with the selected URL in the ConfigConnectionKey used for the fetch.
        String appRatingsRawFilename = context.getString(R.string.app_ratings_rawfilename);
        Log.i(TAG, "appRatingsProductionURL : " + app_ratings_productionURL);
        Log.i(TAG, "appRatingsTestURL       : " + app_ratings_testURL);
        Log.i(TAG, "appRatingsRawFilename   : " + appRatingsRawFilename);
        Log.i(TAG, "appRatingsURL used: " + appRatingsURL);


        ConfigConnectionKey key = new ConfigConnectionKey(appRatingsURL, appRatingsRawFilename);
        Properties props = new Properties();
        // If the fetch throws, the method returns after the launch counter has already been
        // committed, so the launch is still counted but no prompt is considered this time.
        try {
            props = AppRaterConfigConnection.get().fetch(key);
        } catch (Exception e) {
            Log.i(TAG, "AppRaterConfigConnection fetch threw exception: " + e.toString());
            e.printStackTrace();
            return;   
        }

        // Each animation timing is copied into TwcPrefs only when its key is present, so a missing
        // key leaves any earlier stored value. A non-integer value makes parseInt throw
        // NumberFormatException, which nothing here catches, ending app_launched before any dialog
        // check.
        if (props.containsKey("sessionm_achievements_animation_transition_delay")) {
            int transitionDelay = Integer.parseInt(props.getProperty("sessionm_achievements_animation_transition_delay", CustomAchievement.DEFAULT_TRANSITION_DELAY_STRING));
            TwcPrefs.get().putInt(TwcPrefs.Keys.SESSIONM_TRANSITION_DELAY, transitionDelay);
        }
        if (props.containsKey("sessionm_achievements_animation_dismiss_time")) {
            int dismissTime = Integer.parseInt(props.getProperty("sessionm_achievements_animation_dismiss_time", CustomAchievement.DEFAULT_DISMISS_TIME_STRING));
            TwcPrefs.get().putInt(TwcPrefs.Keys.SESSIONM_DISMISS_TIME, dismissTime);
        }
        // Also read inside shouldShowAppRatingDialog, but only for logging there; this copy is the
        // one the rate button opens.
        String marketURL = props.getProperty("market_url",GOOGLE_MARKET_URL);

        //app ratings dialog
        if (shouldShowAppRatingDialog(context, date_firstLaunch, launch_count, props) == true) {
            // The checks run on the calling thread and only dialog creation is posted to the UI
            // thread. Any Throwable thrown while building the dialog is logged and dropped rather
            // than propagated.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        showRateDialog(context,marketURL);
                    } catch (Throwable e) {
                        Log.e(TAG, "on Exception");
                    }
                }
            });
        }
        else
            // Show session m prompt dialog 
            if (shouldShowSessionMDialog(activity, context, date_firstLaunch, props) == true) {
                // Reached only when the rater check returned false, so at most one prompt appears
                // per launch. showSessionMDialog posts to the UI thread again itself.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            showSessionMDialog(activity, context);
                        } catch (Throwable e) {
                            Log.e(TAG, "on Exception");
                        }
                    }
                });
            }
            else
                // Show NPS prompt dialog 
                if (shouldShowNPSDialog(context,props,date_firstLaunch, launch_count) == true) {
                    // Resolved before posting so the runnable captures a final value; the same
                    // tablet-or-phone choice was logged by shouldShowNPSDialog.
                    final String npsURL = getNPSUrl(context, props);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // The configured phone or tablet URL is passed here, with
                                // NPS_URL as the fallback.
                                showNPSDialog(activity,context, npsURL);
                            } catch (Throwable e) {
                                Log.e(TAG, "on Exception");
                            }
                        }
                    });
                }
    }

    /**
     * Builds the SessionM prompt from the sessionm_prompt layout. After showing it, it stamps the
     * time and raises the prompt count in the "sessionm" preferences. Whether the user can simply
     * close the prompt depends on whether it is the last one allowed.
     */
    public static void showSessionMDialog(final Activity activity, final Context context) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View mainLayout = activity.getLayoutInflater().inflate(R.layout.sessionm_prompt, null);

                final SharedPreferences sessionMPrefs = context.getSharedPreferences(SESSIONM_PREF, 0);
                final SharedPreferences.Editor editorSessionM = sessionMPrefs.edit();

                // Read before the dialog is shown, so it counts only earlier prompts; this value
                // plus one is written back at the end.
                final int sessionMPromptCount = sessionMPrefs.getInt(SESSIONM_PREF_PROMPT_COUNT, 0);
                
                final SessionM sessionM = SessionM.getInstance();

                builder.setView(mainLayout);
                final AlertDialog dialog = builder.create();

                ImageView closeButton = (ImageView)mainLayout.findViewById(R.id.sessionm_close);
                TextViewWithFont opttoutButton = (TextViewWithFont)mainLayout.findViewById(R.id.sessionm_optout);
                
                // The maximum stored by shouldShowSessionMDialog; 2 is used if that method has
                // never stored one.
                int sessionMNumberOfPrompts = sessionMPrefs.getInt(SESSIONM_PREF_NUMBER_OF_PROMPTS, 2);
                
                // Example with a maximum of 2. The first prompt has count 0, and 0+1 < 2, so it
                // gets a close button, closes on any tap on the layout and is cancelable. The
                // second has count 1, and 1+1 is not below 2, so it becomes the final prompt with
                // the opt-out link instead.
                if (sessionMPromptCount + 1 < sessionMNumberOfPrompts) {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    opttoutButton.setVisibility(View.GONE);
                    mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelable(true);
                } else {
                    closeButton.setVisibility(View.GONE);  
                    if (opttoutButton != null) {
                        // Opting out records the choice in TwcPrefs, on the SessionM user and with
                        // a beacon, syncs through SessionMManager, then refreshes the menu. The
                        // cast requires the activity to be a SessionMSherlockFragmentActivity;
                        // otherwise it throws ClassCastException.
                        opttoutButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // the user wants to opt out of sessionM
                                TwcPrefs.get().putBoolean(TwcPrefs.Keys.SESSIONM_OPTED_OUT, true);
                                SessionM sessionM = SessionM.getInstance();
                                sessionM.getUser().setOptedOut(true);
                                TwcCfgBeacons.sendBeacon(activity, "session-m-off");
                                SessionMManager.syncOptOut();
                                ((SessionMSherlockFragmentActivity) activity).refreshOptionsMenu();
                                dialog.dismiss();
                            }
                        });
                        opttoutButton.setVisibility(View.VISIBLE);
                    }
                    // With no close button and no cancel, the final prompt is left through the
                    // opt-out, claim or poster views.
                    dialog.setCancelable(false);
                }
                

                TextViewWithFont claimButton = (TextViewWithFont)mainLayout.findViewById(R.id.sessionm_claimnow);
                // Claim and poster both dismiss first and then open a SessionM screen: the portal
                // for claim, the introduction for the poster.
                claimButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        SessionM sessionM = SessionM.getInstance();
                        sessionM.presentActivity(com.sessionm.api.SessionM.ActivityType.PORTAL);
                    }
                });
                
                ImageView posterImage = (ImageView)mainLayout.findViewById(R.id.sessionm_poster_giftcards);
                posterImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        SessionM sessionM = SessionM.getInstance();
                        sessionM.presentActivity(com.sessionm.api.SessionM.ActivityType.INTRODUCTION);
                    }
                });
                
                TextViewWithFont unclaimedAchievementsText = (TextViewWithFont)mainLayout.findViewById(R.id.sessionm_unclaimed_achievements);
                // The unclaimed achievement count is read from the SessionM user at show time and
                // formatted into the string resource.
                unclaimedAchievementsText.setText(activity.getApplicationContext().getString(R.string.sessionm_unclaimed_achievements_text, sessionM.getUser().getUnclaimedAchievementCount()));
                

                dialog.show();
                
                // increase the number of times the dialog has been shown 
                if(editorSessionM != null) {
                    // Written after show in both branches, so every shown prompt counts toward the
                    // maximum even if the user ignores it. The reprompt delay is measured from
                    // this show time, not from a tap.
                    editorSessionM.putLong(SESSIONM_PREF_LAST_PROMPT_TIME, System.currentTimeMillis());
                    editorSessionM.putInt(SESSIONM_PREF_PROMPT_COUNT, sessionMPromptCount+1);
                    editorSessionM.commit();
                }
            }
        });
    }


    /**
     * Builds the rating dialog in code from a text, a rate button and a not-now button. It is not
     * cancelable, so one of the buttons must be pressed. Rate opens marketURL and sets the
     * don't-show-again flag, which ends all later rater checks. Not now raises the prompt count
     * and stamps the time that the reprompt delay is measured from.
     */
    public static void showRateDialog(final Context context, final String marketURL) {
        final Dialog dialog = new Dialog(context);
        String RATE_TITLE = context.getString(R.string.apprater_rate);
        String RATE_TEXT = context.getString(R.string.apprater_text);
        String NOT_NOW = context.getString(R.string.apprater_notnow);

        dialog.setTitle(RATE_TITLE);
        dialog.setCancelable(false);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setText(RATE_TEXT);
        // TextView.setWidth takes pixels, so this is 240 px whatever the screen density.
        tv.setWidth(240);
        tv.setPadding(5, 10, 5, 10);
        ll.addView(tv);

        Button b1 = new Button(context);
        b1.setText(RATE_TITLE);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app handles the link, startActivity throws and the dismiss and the flag
                // below are not reached.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL)));

                dialog.dismiss();

                SharedPreferences prefs = context.getSharedPreferences(PREF_APPRATER, 0);
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_DONTSHOWAGAIN, true);
                    // Make sure the changes are persisted
                    editor.commit();
                }
            }
        });
        ll.addView(b1);

        Button b2 = new Button(context);
        b2.setText(NOT_NOW);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                SharedPreferences prefs = context.getSharedPreferences(PREF_APPRATER, 0);
                SharedPreferences.Editor editor = prefs.edit();
                if ((editor != null)) {
                    // Each not-now tap raises the count by one. With number_of_prompts at 1, the
                    // check allows counts 0 and 1, so the user can be asked twice before a count
                    // of 2 exceeds the limit.
                    long prompt_count = prefs.getLong(PREF_PROMPT_COUNT, 0);
                    editor.putLong(PREF_PROMPT_COUNT, prompt_count + 1);
                    long date_lastprompt = System.currentTimeMillis();

                    // Save the date of when we last prompted
                    editor.putLong(PREF_LAST_PROMPT_TIME, date_lastprompt);

                    // Make sure the changes are persisted
                    editor.commit();
                }
            }
        });
        ll.addView(b2);

        dialog.setContentView(ll);
        dialog.show();
    }



    /**
     * Packs four SecureRandom bytes big-endian into an int, clears the sign bit to get 0 to
     * 2^31-1, and returns the remainder by maximum: 1,234,567 % 100 gives 67. The result runs from
     * 0 to maximum-1, so it cannot equal the -1 not-drawn value. A maximum of 0 makes the modulo
     * throw ArithmeticException.
     */
    private static int getRange(int maximum) {
        // Get a secure random number

        SecureRandom secRan = new SecureRandom();

        // Create a byte array to hold the random bytes
        byte[] randomBytes = new byte[4];

        // Get the random bytes from SecureRandom
        secRan.nextBytes(randomBytes);

        // Bit shift the bytes into an integer
        int randomInt = ((randomBytes[0] << 24) | ((randomBytes[1] & 0xff) << 16) |
                ((randomBytes[2] & 0xff) << 8) | (randomBytes[3] & 0xff) );

        // Bit mask the integer
        randomInt = (randomInt & 0x7fffffff);

        // Get the remainder of the number divided by max
        randomInt = (randomInt % (maximum));

        // Return the random integer
        return randomInt;
    }


    /** The configured survey URL for a tablet or a phone, with NPS_URL as the fallback. */
    private static String getNPSUrl(Context context, Properties props) {
        // Called both by shouldShowNPSDialog for logging and by app_launched for the URL that is
        // actually opened, so both get the same choice on a given device.
        if(UIUtil.isTablet(context)) {
            return props.getProperty("nps_tablet_url",NPS_URL);
        } else {
            return props.getProperty("nps_phone_url",NPS_URL);
        }
    }

    private static boolean isValidVersionForAppRating(Context context, String versionCodes) {
        boolean result = true;
        // Callers trim the property first, so a blank value also counts as empty and means no
        // version restriction.
        if (versionCodes.equals("")) {
            // accept when no version codes are configured
            Log.i(TAG, "Continuing because versionCode in props file is missing or empty");
        } else {
            String currentVersionCode = "";
            try {
                // Looks up this app's own package. A NameNotFoundException rejects the prompt
                // instead of propagating. The match is String.contains on the whole configured
                // text rather than on separate entries.
                final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                currentVersionCode = String.valueOf(pi.versionCode);
                if(isTestMode) {
                    Log.i(TAG, "currentVersionCode is: " + currentVersionCode);
                }
                if(!versionCodes.contains(currentVersionCode)) {
                    result = false;
                    Log.i(TAG, "Exiting because versionCode is not in props file");                    
                }
            } catch (PackageManager.NameNotFoundException e) {
                result = false;
                Log.i(TAG, "Exiting because we got an exception");
            }
        }
        return result;
    }

    /**
     * Follows the same pattern as the version check, using the default locale's language code. For
     * example, "en" is accepted when the configured text such as "en,es" contains it, and an empty
     * text accepts every language.
     */
    private static boolean isValidLanguage(Context context, String languages) {
        boolean result = true;
        if (languages.equals("")) {
            // accept when no languages are configured
            Log.i(TAG, "Continuing because versionCode in props file is missing or empty");
        } else {
            // Lets get the language
            Locale locale = Locale.getDefault();
            // Lowercasing with Locale.US keeps the result independent of the device locale's
            // casing rules.
            String language = locale.getLanguage().toLowerCase(Locale.US);
            if(isTestMode) {
                Log.i(TAG, "language is: " + language);
            }
            if(!languages.contains(language)) {
                result = false;
                Log.i(TAG, "Exiting because versionCode is not in props file");                    
            }
        }
        return result;
    }


    /**
     * Rater check. It returns false at once when UIUtil.isIceCreamSandwich is false or when
     * don't-show-again is set. Otherwise it reads thresholds from the properties, using the
     * defaults in the getProperty calls, and gates in turn on version, language, prompt count,
     * random bucket and the ask_to_be_rated switch. Last it checks launches and days for a first
     * prompt, or days since the last not-now for a repeat.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(justification="Jordan - hide sdf format warning",
    value="STCAL_INVOKE_ON_STATIC_DATE_FORMAT_INSTANCE")
    private static boolean shouldShowAppRatingDialog(Context context, Long dateFirstLaunch, long launchCount, Properties props) {
        boolean result = false;
        if (!UIUtil.isIceCreamSandwich(context)) {
            Log.i(TAG, "AppRater is for only ICS and above devices only");
            result = false;
        } else {

            SharedPreferences       prefs                   = context.getSharedPreferences(PREF_APPRATER, 0);
            boolean dontshowagain = prefs.getBoolean(PREF_DONTSHOWAGAIN, false);

            // Only the rate button sets this flag, so after that tap the remaining gates are
            // skipped on every later launch.
            if (dontshowagain == true) {
                // if the user already clicked and dont show again has been set, dont prompt the user again
                Log.i(TAG, "Exiting since the user already clicked and dont show preference is returning true");
                result = false;
            } else {

                boolean askToBeRated = Boolean.parseBoolean(props.getProperty("ask_to_be_rated","false"));
                // None of these parses is caught, so a non-integer value throws
                // NumberFormatException out through app_launched.
                int daysUntilPrompt =  Integer.parseInt(props.getProperty("days_until_prompt","50"));
                int launchesUntilPrompt = Integer.parseInt(props.getProperty("launches_until_prompt","100"));
                int daysUntilReprompt = Integer.parseInt(props.getProperty("days_until_reprompt", "100"));

                int startPrompt =  Integer.parseInt(props.getProperty("start_prompt_value","0"));
                // With the default end of -1, no bucket passes the range test below, so the rater
                // stays off until end_prompt_value is set. For example, start 0 and end 10 admit
                // buckets 0 to 9, about a tenth of users.
                int endPrompt = Integer.parseInt(props.getProperty("end_prompt_value","-1"));
                int numberOfPrompts = Integer.parseInt(props.getProperty("number_of_prompts","1"));
                // Used here only in the log; app_launched resolves the URL that the dialog uses.
                String marketURL = props.getProperty("market_url",GOOGLE_MARKET_URL);
                String languages = props.getProperty("languages","").trim();
                String versionCodes = props.getProperty("version_codes","").trim();

                Log.i(TAG, "** Values from property file **");
                Log.i(TAG, "askToBeRated: " + askToBeRated);
                Log.i(TAG, "daysUntilPrompt: " + daysUntilPrompt);
                Log.i(TAG, "launchesUntilPrompt: " + launchesUntilPrompt);
                Log.i(TAG, "daysUntilReprompt: " + daysUntilReprompt);

                Log.i(TAG, "startPrompt: " + startPrompt);
                Log.i(TAG, "endPrompt: " + endPrompt);
                Log.i(TAG, "numberOfPrompts: " + numberOfPrompts);
                Log.i(TAG, "versionCodes: " + versionCodes);
                Log.i(TAG, "languages: " + languages);
                Log.i(TAG, "marketURL: " + marketURL);
                Log.i(TAG, "*********************************");



                if(isValidVersionForAppRating(context, versionCodes) == false) {
                    result = false;
                }
                else if(isValidLanguage(context,languages) == false) {
                    result = false;
                } else {
                    SharedPreferences.Editor editor = prefs.edit();

                    long prompt_count = prefs.getLong(PREF_PROMPT_COUNT, 0);

                    // Only the not-now button raises this count.
                    if(prompt_count > numberOfPrompts) {
                        Log.i(TAG, "Exiting since we reached the number of prompts already");
                        result = false;
                    } else {
                        // Shared with the NPS check. It is committed as soon as it is drawn, so it
                        // is kept even when a later gate fails.
                        int storedRandomValue = prefs.getInt(PREF_STORED_RANDOM_VALUE, -1);
                        if(storedRandomValue == -1) {
                            storedRandomValue = getRange(100);
                            editor.putInt(PREF_STORED_RANDOM_VALUE, storedRandomValue);
                            editor.commit();
                        }

                        Long date_lastprompt = prefs.getLong(PREF_LAST_PROMPT_TIME, 0);

                        Log.i(TAG, "** Values from settings **");
                        Log.i(TAG, "storedRandomValue: " + storedRandomValue);
                        // An unset last-prompt time of 0 formats as the epoch start in the device
                        // time zone.
                        Log.i(TAG, "dateFirstLaunch is: " + sdf.format(dateFirstLaunch));
                        Log.i(TAG, "launchCount is: " + launchCount);
                        Log.i(TAG, "promptCount is: " + prompt_count);
                        Log.i(TAG, "lastPromptTime is: " + sdf.format(date_lastprompt));


                        // Start is inclusive and end is exclusive: with start 0 and end 10, bucket
                        // 9 passes and bucket 10 does not.
                        if(storedRandomValue >= startPrompt && storedRandomValue < endPrompt) {
                            if(askToBeRated == true) {
                                if(prompt_count == 0) {
                                    // A first prompt needs both thresholds. With the defaults of
                                    // 100 launches and 50 days, it can come on the 100th launch or
                                    // later, once at least 50 days have passed since the first
                                    // launch.
                                    if (launchCount >= launchesUntilPrompt) {
                                        if(System.currentTimeMillis() >= dateFirstLaunch + (daysUntilPrompt * MILLISECONDS_PER_DAY)) {
                                            result = true;
                                        } else {
                                            Log.i(TAG, "Not enough time to prompt user for the first time");
                                        }
                                    } else {
                                        Log.i(TAG, "Not enough number of launches to prompt user");
                                    }

                                } else {

                                    // A repeat ignores the launch count and waits only
                                    // days_until_reprompt after the last not-now tap; by default
                                    // that is 100 days.
                                    if(System.currentTimeMillis() >= date_lastprompt + (daysUntilReprompt * MILLISECONDS_PER_DAY)) {
                                        result = true;
                                    } else {
                                        Log.i(TAG, "Enough time has not passed to reprompt");
                                    }

                                }
                            } else {
                                Log.i(TAG, "Ask To be Rated is false");
                            }
                            // Commits any pending changes. A newly drawn random bucket is saved
                            // as soon as it is drawn, whether or not it is in range.
                            editor.commit();
                        } else {
                            result = false;
                            Log.i(TAG, "Exiting because random value is not in range.");
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * SessionM check. It always stores the configured maximum for showSessionMDialog, even when it
     * returns false. An explicit false for sessionm_turned_on sets the kill and opt-out flags in
     * TwcPrefs and refreshes the menu; the cast requires a SessionMSherlockFragmentActivity.
     * Otherwise it needs SessionMManager to allow SessionM, a user who has not opted out and has
     * zero points, plus the day and achievement thresholds.
     */
    private static boolean shouldShowSessionMDialog(final Activity activity, final Context context, Long dateFirstLaunch, Properties props)
    {
        boolean result = false;
        final boolean sessionMTurnedOn = Boolean.parseBoolean(props.getProperty("sessionm_turned_on","true"));
        final int sessionMNumberOfPrompts = Integer.parseInt(props.getProperty("sessionm_number_of_prompts","2"));
        final int sessionMDaysUntilFirstPrompt = Integer.parseInt(props.getProperty("sessionm_days_until_first_prompt","2"));
        final int sessionMDaysUntilReprompt = Integer.parseInt(props.getProperty("sessionm_days_until_reprompt","2"));
        final int sessionMAchievementsUntilFirstPrompt = Integer.parseInt(props.getProperty("sessionm_achievements_until_first_prompt","15"));
        final int sessionMAchievementsUntilReprompt = Integer.parseInt(props.getProperty("sessionm_achievements_until_reprompt","30"));
        

        Log.i(TAG, "sessionMTurnedOn: " + sessionMTurnedOn);
        Log.i(TAG, "sessionMNumberOfPrompts: " + sessionMNumberOfPrompts);
        Log.i(TAG, "sessionMDaysUntilFirstPrompt: " + sessionMDaysUntilFirstPrompt);
        Log.i(TAG, "sessionMDaysUntilReprompt: " + sessionMDaysUntilReprompt);
        Log.i(TAG, "sessionMAchievementsUntilFirstPrompt: " + sessionMAchievementsUntilFirstPrompt);
        Log.i(TAG, "sessionMAchievementsUntilReprompt: " + sessionMAchievementsUntilReprompt);
        
        
        final SharedPreferences sessionMPrefs = context.getSharedPreferences(SESSIONM_PREF, 0);
        final SharedPreferences.Editor editorSessionM = sessionMPrefs.edit();

        final int sessionMPromptCount = sessionMPrefs.getInt(SESSIONM_PREF_PROMPT_COUNT, 0);
        final Long sessionMLastPromptTime = sessionMPrefs.getLong(SESSIONM_PREF_LAST_PROMPT_TIME, 0);  
        
        // Written before any gate, so the stored maximum follows the latest properties even while
        // SessionM is off.
        editorSessionM.putInt(SESSIONM_PREF_NUMBER_OF_PROMPTS, sessionMNumberOfPrompts);

        Log.i(TAG, "sessionMPromptCount:" + sessionMPromptCount);
               
        editorSessionM.commit();
        
        // The default for sessionm_turned_on is true, so only an explicit false in the properties
        // takes this branch.
        if(!sessionMTurnedOn) {
            // the sessionM kill switch has been turned on
            TwcPrefs.get().putBoolean(TwcPrefs.Keys.SESSIONM_KILL, true);
            TwcPrefs.get().putBoolean(TwcPrefs.Keys.SESSIONM_OPTED_OUT, true);
            ((SessionMSherlockFragmentActivity) activity).refreshOptionsMenu();
            result = false; // do not show the dialog
        }  else if (!SessionMManager.isUseSessionM()) {
            // sessionM is turned off
            result = false; // do not show the dialog
        } else { // we need to check to see if we should show the dialog
            SessionM sessionM = SessionM.getInstance();   
            Log.i(TAG, "sessionM.getUser().getPointBalance()==0:"+sessionM.getUser().getPointBalance());
            // The <= lets a count equal to the maximum pass this test, but the final else below
            // rejects it. The effective limit is therefore count below maximum, except that with a
            // maximum of 0 a count of 0 still reaches the first-prompt branch.
            if(!sessionM.getUser().isOptedOut() && (sessionMPromptCount <= sessionMNumberOfPrompts) && (sessionM.getUser().getPointBalance() == 0)) {
                 if(sessionMPromptCount == 0) {
                     // The first prompt needs both conditions: enough days since first launch and
                     // at least the configured number of unclaimed achievements.
                     if (System.currentTimeMillis() >= dateFirstLaunch + (sessionMDaysUntilFirstPrompt * MILLISECONDS_PER_DAY) && (sessionM.getUser().getUnclaimedAchievementCount() >= sessionMAchievementsUntilFirstPrompt)) {
                         result = true; // show the dialog
                     } else {
                         Log.i(TAG, "SessionM: Not enough time to prompt user for the first time");
                     }
                 } else if (sessionMPromptCount < sessionMNumberOfPrompts) {
                     // A repeat measures days from the last show time stored by
                     // showSessionMDialog. It also needs the higher reprompt achievement count: 30
                     // by default, against 15 for the first prompt.
                     if(System.currentTimeMillis() >= sessionMLastPromptTime + (sessionMDaysUntilReprompt * MILLISECONDS_PER_DAY) && (sessionM.getUser().getUnclaimedAchievementCount() >= sessionMAchievementsUntilReprompt)) {
                         result = true; // show the dialog
                     } else {
                         Log.i(TAG, "SessionM: Enough time has not passed to reprompt");
                     }
                 } else { // we've reached our max number of prompts so don't show the dialog
                     result = false;
                 }
             }
        }
        return result;
    }    


    /**
     * NPS check. It works like the rater check but reads nps_-prefixed properties and its own
     * count, last-time and don't-show-again keys in the same apprater preferences. It adds a
     * minimum API level test and uses the same random bucket, so overlapping rater and NPS ranges
     * select the same users.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(justification="Jordan - hide sdf format warning",
    value="STCAL_INVOKE_ON_STATIC_DATE_FORMAT_INSTANCE")
    private static boolean shouldShowNPSDialog(Context context, Properties props, Long dateFirstLaunch, long launch_count) {
        boolean result = false;
        Log.i(TAG, "NPS Checks");
        SharedPreferences       prefs                   = context.getSharedPreferences(PREF_APPRATER, 0);
        boolean npsDontshowagain = prefs.getBoolean(PREF_NPS_DONTSHOWAGAIN, false);

        if (npsDontshowagain == true) {
            // if the user already clicked and dont show again has been set, dont prompt the user again
            Log.i(TAG, "Exiting since the user already clicked and dont show preference is returning true");
            result = false;
        } else {
            boolean nps_askToBeRated = Boolean.parseBoolean(props.getProperty("nps_ask_to_be_rated","false"));
            int nps_daysUntilPrompt =  Integer.parseInt(props.getProperty("nps_days_until_prompt","50"));
            int nps_launchesUntilPrompt = Integer.parseInt(props.getProperty("nps_launches_until_prompt","100"));
            int nps_daysUntilReprompt = Integer.parseInt(props.getProperty("nps_days_until_reprompt", "100"));

            int nps_startPrompt =  Integer.parseInt(props.getProperty("nps_start_prompt_value","0"));
            // As for the rater, the default end of -1 admits no bucket until nps_end_prompt_value
            // is configured.
            int nps_endPrompt = Integer.parseInt(props.getProperty("nps_end_prompt_value","-1"));
            int nps_numberOfPrompts = Integer.parseInt(props.getProperty("nps_number_of_prompts","1"));

            String nps_languages = props.getProperty("nps_languages","").trim();
            // Compared with Build.VERSION.SDK_INT in isValidAPILevel.
            int API_LEVEL = Integer.parseInt(props.getProperty("nps_supported_api_level","8"));
            // Resolved here only for logging.
            String npsURL = getNPSUrl(context, props);

            String nps_versionCodes = props.getProperty("nps_version_codes","").trim();

            Log.i(TAG, "** Values from property file **");
            Log.i(TAG, "askToBeRated: " + nps_askToBeRated);
            Log.i(TAG, "daysUntilPrompt: " + nps_daysUntilPrompt);
            Log.i(TAG, "launchesUntilPrompt: " + nps_launchesUntilPrompt);
            Log.i(TAG, "daysUntilReprompt: " + nps_daysUntilReprompt);

            Log.i(TAG, "startPrompt: " + nps_startPrompt);
            Log.i(TAG, "endPrompt: " + nps_endPrompt);
            Log.i(TAG, "numberOfPrompts: " + nps_numberOfPrompts);
            Log.i(TAG, "versionCodes: " + nps_versionCodes);
            Log.i(TAG, "languages: " + nps_languages);
            Log.i(TAG, "apiLevel: " + API_LEVEL);
            Log.i(TAG, "npsURL: " + npsURL);
            Log.i(TAG, "*********************************");

            if(isValidVersionForAppRating(context, nps_versionCodes) == false) {
                result = false;
            }
            else if (isValidLanguage(context,nps_languages) == false) {
                result = false;
            }
            else if (isValidAPILevel(context,API_LEVEL) == false) {
                result = false;
            }
            else {
                SharedPreferences.Editor editor = prefs.edit();

                long nps_prompt_count = prefs.getLong(PREF_NPS_PROMPT_COUNT, 0);

                // Only "No thanks" raises this count; with nps_number_of_prompts at 1, counts 0
                // and 1 still pass.
                if(nps_prompt_count > nps_numberOfPrompts) {
                    Log.i(TAG, "Exiting since we reached the number of prompts already");
                    result = false;
                } else {
                    // Reuses the bucket if the rater check, or an earlier launch, already drew
                    // one; otherwise this call draws and stores it.
                    int storedRandomValue = prefs.getInt(PREF_STORED_RANDOM_VALUE, -1);
                    if(storedRandomValue == -1) {
                        storedRandomValue = getRange(100);
                        editor.putInt(PREF_STORED_RANDOM_VALUE, storedRandomValue);
                        editor.commit();
                    }

                    Long nps_date_lastprompt = prefs.getLong(PREF_NPS_LAST_PROMPT_TIME, 0);

                    Log.i(TAG, "** Values from settings **");
                    Log.i(TAG, "storedRandomValue: " + storedRandomValue);
                    Log.i(TAG, "dateFirstLaunch is: " + sdf.format(dateFirstLaunch));
                    Log.i(TAG, "launchCount is: " + launch_count);
                    Log.i(TAG, "promptCount is: " + nps_prompt_count);
                    Log.i(TAG, "lastPromptTime is: " + sdf.format(nps_date_lastprompt));


                    // Because the bucket is shared, rater start 0 and end 10 combined with NPS
                    // start 10 and end 20 split users into two groups with no overlap.
                    if(storedRandomValue >= nps_startPrompt && storedRandomValue < nps_endPrompt) {
                        if(nps_askToBeRated == true) {
                            if(nps_prompt_count == 0) {
                                if (launch_count >= nps_launchesUntilPrompt) {
                                    if(System.currentTimeMillis() >= dateFirstLaunch + (nps_daysUntilPrompt * MILLISECONDS_PER_DAY)) {
                                        result = true;
                                    } else {
                                        Log.i(TAG, "Not enough time to prompt user for the first time");
                                    }
                                } else {
                                    Log.i(TAG, "Not enough number of launches to prompt user");
                                }

                            } else {

                                // A repeat waits nps_days_until_reprompt after the last "No
                                // thanks" tap, stamped in showNPSDialog.
                                if(System.currentTimeMillis() >= nps_date_lastprompt + (nps_daysUntilReprompt * MILLISECONDS_PER_DAY)) {
                                    result = true;
                                } else {
                                    Log.i(TAG, "Enough time has not passed to reprompt");
                                }

                            }
                        } else {
                            Log.i(TAG, "Ask To be Rated is false");
                        }
                        // As with the rater, a newly drawn bucket is saved as soon as it is
                        // drawn, whether or not it is in range.
                        editor.commit();
                    } else {
                        result = false;
                        Log.i(TAG, "Exiting because random value is not in range.");
                    }
                }
            }
        }        
        return result;
    }

 
    /**
     * Shows the nps_prompt_screen layout as a dialog that cannot be cancelled. "No thanks" counts
     * a prompt and stamps the time used for the reprompt delay. The other text opens the URL
     * passed as marketURL, which app_launched fills from getNPSUrl, and sets the NPS
     * don't-show-again flag.
     */
    public static void showNPSDialog(final Activity activity, final Context context, final String marketURL) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View mainLayout = activity.getLayoutInflater().inflate(R.layout.nps_prompt_screen, null);

        builder.setView(mainLayout);
        final AlertDialog dialog = builder.create();

        TextViewWithFont notNow = (TextViewWithFont)mainLayout.findViewById(R.id.nps_nothanks);
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                SharedPreferences prefs = context.getSharedPreferences(PREF_APPRATER, 0);
                SharedPreferences.Editor editor = prefs.edit();
                if ((editor != null)) {
                    // Reads the stored count at tap time and writes one more, in the apprater file
                    // that shouldShowNPSDialog checks.
                    long nps_prompt_count = prefs.getLong(PREF_NPS_PROMPT_COUNT, 0);
                    editor.putLong(PREF_NPS_PROMPT_COUNT, nps_prompt_count + 1);
                    long date_lastprompt = System.currentTimeMillis();

                    // Save the date of when we last prompted
                    editor.putLong(PREF_NPS_LAST_PROMPT_TIME, date_lastprompt);

                    // Make sure the changes are persisted
                    editor.commit();
                }
            }
        });

        TextViewWithFont takeNPSSurvey = (TextViewWithFont)mainLayout.findViewById(R.id.nps_yes_illhelp);
        takeNPSSurvey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the rate button, if startActivity throws, the dismiss and the flag below
                // are not reached.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL)));

                dialog.dismiss();

                SharedPreferences prefs = context.getSharedPreferences(PREF_APPRATER, 0);
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NPS_DONTSHOWAGAIN, true);
                    // Make sure the changes are persisted
                    editor.commit();
                }
            }
        });


        // Not cancelable, so the back key does not close it and one of the two texts must be
        // tapped.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * For NPS to be shown, the api level should be supported.
     * @param apiLevel the minimum supported api level
     * @return true if the device api level is at least apiLevel
     */
    private static boolean isValidAPILevel(Context context, int apiLevel) {
        // Example: the default of 8 passes on SDK 8 and newer, while a configured 21 hides NPS on
        // devices below API 21.
        boolean result = false;
        if(Build.VERSION.SDK_INT >= apiLevel) {
            result = true;
        }
        return result;
    }
}
