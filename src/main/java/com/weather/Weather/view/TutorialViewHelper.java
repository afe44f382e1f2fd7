/*
 * Static helpers that lay a hint overlay over a screen. displayTutorial inflates the layout picked
 * by a preference key, adds it to the given RelativeLayout, and removes it on the first touch
 * after purging its overlay bitmap. One shared listener is told just before the overlay is added,
 * just after, and when it is dismissed. displayTutorialOnFirstUse checks and marks the key in the
 * activity's preferences on a background thread, then shows the overlay on the UI thread only if
 * the key was not stored before. Other helpers find whichever overlay is showing, convert dp to
 * pixels, and show or hide the hints menu item.
 */
package com.weather.Weather.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solveren.Weather.R;
import com.weather.Weather.prefs.TwcPrefs.Keys;
import com.weather.Weather.util.BitmapUtil;
import com.weather.Weather.util.UIUtil;

public class TutorialViewHelper {
    private final static String TAG = TutorialViewHelper.class.getSimpleName();
    private static final String FONT_HANDLEE = "fonts/Handlee-Regular.ttf";
    /**
     * One listener serves all tutorials; setting another replaces it, and null turns the callbacks
     * off.
     */
    private static TutorialViewListener tutorialListener;

    public interface TutorialViewListener {
        public void onDisplayTutorial();
        public void onAboutToDisplayTutorial();
        public void onDismissTutorial();
    }

    public static void setTutorialListener(final TutorialViewListener listener) {
        tutorialListener = listener;
    }

    /**
     * Does nothing when parentLayout is null. Otherwise the listener gets onAboutToDisplayTutorial
     * before the overlay is added and onDisplayTutorial after.
     */
    public static void displayTutorial(final Activity parentActivity, final RelativeLayout parentLayout, final Keys tutorialKey) {

        if (parentLayout != null ) {
            final View tutorial = getTutorialView(parentActivity, parentLayout, tutorialKey);

            tutorial.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, final MotionEvent event) {
                    cleanUpBitmaps(tutorial);
                    parentLayout.removeView(v);
                    if (tutorialListener != null) {
                        tutorialListener.onDismissTutorial();
                    }
                    return true;
                }
            });

            if (tutorialListener != null) {
                tutorialListener.onAboutToDisplayTutorial();
            }
            parentLayout.addView(tutorial);
            if (tutorialListener != null) {
                tutorialListener.onDisplayTutorial();
            }
        }

    }

    /**
     * Purges only the tutorial_overlay ImageView through BitmapUtil, and a null view is ignored;
     * dismissal calls this before removing the overlay.
     */
    public static void cleanUpBitmaps(final View tutorial) {
        if (tutorial != null) {
            final ImageView overlay = (ImageView) tutorial.findViewById(R.id.tutorial_overlay);
            BitmapUtil.purgeView(overlay);
        }
    }

    /**
     * The key is written as true before the overlay is shown, so each key auto-shows at most once
     * for that activity's preferences. Only the key's presence is checked, not its value.
     */
    public static void displayTutorialOnFirstUse(final Activity parentActivity, final RelativeLayout parentLayout, final Keys tutorialKey) {
        final DisplayTutorialOnFirstUseAsyncTask loadAsyncTask = new DisplayTutorialOnFirstUseAsyncTask();
        loadAsyncTask.execute(new DisplayTutorialDataHolder(parentActivity, parentLayout, tutorialKey));
    }



    /**
     * Looks up the overlay ids in a fixed order (now, map, interactive map, ten-day, forecast
     * detail) and returns the first one found, or null when none is attached.
     */
    public static View getCurrentTutorial(final Activity parent) {
        View tutorial = parent.findViewById(R.id.tutorial_now);
        if ( tutorial == null ) {
            tutorial = parent.findViewById(R.id.tutorial_map);
        }
        if (tutorial == null) {
            tutorial = parent.findViewById(R.id.tutorial_interactive_map);
        }
        if ( tutorial == null ) {
            tutorial = parent.findViewById(R.id.tutorial_forecast_ten_day);
        }
        if ( tutorial == null ) {
            tutorial = parent.findViewById(R.id.tutorial_forecast_detail);
        }
        return tutorial;
    }

    /**
     * Bundles the three arguments because the AsyncTask passes a single parameter type through
     * doInBackground and onPostExecute.
     */
    private static class DisplayTutorialDataHolder {
        public final RelativeLayout parentLayout;
        public final Activity parentActivity;
        public final Keys tutorialKey;

        DisplayTutorialDataHolder(Activity parentActivity, RelativeLayout parentLayout, Keys tutorialKey) {
            this.parentActivity = parentActivity;
            this.parentLayout = parentLayout;
            this.tutorialKey = tutorialKey;
        }
    }


    private static class DisplayTutorialOnFirstUseAsyncTask extends AsyncTask<DisplayTutorialDataHolder, Void, DisplayTutorialDataHolder> {

        @Override
        protected DisplayTutorialDataHolder doInBackground(final DisplayTutorialDataHolder... tutorialParams) {
            DisplayTutorialDataHolder params = tutorialParams[0];
            final SharedPreferences sharedPreferences = params.parentActivity.getPreferences(Context.MODE_PRIVATE);
            if (!sharedPreferences.contains(params.tutorialKey.toString())) {
                setUserPreferences(sharedPreferences,params.tutorialKey.toString(), true);
            } else {
                // A null result tells onPostExecute that the key was already stored, so nothing is
                // shown.
                params = null;
            }
            return params;
        }

        @Override
        protected void onPostExecute(final DisplayTutorialDataHolder params) {
            // onPostExecute runs on the UI thread, where the overlay can be added to the layout.
            if ( params != null ) {
                displayTutorial(params.parentActivity, params.parentLayout, params.tutorialKey);
            }
        }

    }

    private static void setUserPreferences(final SharedPreferences sharedPreferences, final String key, final boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline: at 240 dpi, 80 dp gives 80 × 1.5 = 120
        // px, and at 320 dpi it gives 160 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Keys are tested one after another, and any other key leaves the result null. Layouts are
     * inflated with attachToRoot false, so they take the parent's layout params but are added
     * later by displayTutorial.
     */
    private static View getTutorialView(final Activity parentActivity, final RelativeLayout parentLayout, final Keys tutorialKey) {
        View tutorialView = null;
        if ( tutorialKey.equals(Keys.TUTORIAL_NOW)) {
            tutorialView = parentActivity.getLayoutInflater().inflate(R.layout.tutorial_now, parentLayout, false);
        }
        if ( tutorialKey.equals(Keys.TUTORIAL_FORECAST_TEN_DAY) ) {
            tutorialView = parentActivity.getLayoutInflater().inflate(R.layout.tutorial_forecast_ten_day, parentLayout,false);
            ImageView arrow = (ImageView) tutorialView.findViewById(R.id.tutorial_share_img);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
            // Sets the share arrow's right margin, pushing it further left when the action bar
            // shows an overflow menu: 150 dp on tablets or 80 dp on phones with an overflow, and
            // 80 dp or 30 dp without one.
            if (hasActionBarOverflowMenu(parentActivity)) {
                Float pixels;
                if (UIUtil.isTablet(parentActivity)) {
                    pixels = convertDpToPixel(150, parentActivity);
                } else {
                    pixels = convertDpToPixel(80, parentActivity);
                }
                // intValue truncates; for example, 30 dp at 213 dpi is 39.94 px and becomes 39.
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, pixels.intValue(), mlp.bottomMargin);
            } else {
                Float pixels;
                if (UIUtil.isTablet(parentActivity)) {
                    pixels = convertDpToPixel(80, parentActivity);
                } else {
                    pixels = convertDpToPixel(30, parentActivity);
                }
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, pixels.intValue(), mlp.bottomMargin);
            }

        }
        if ( tutorialKey.equals(Keys.TUTORIAL_FORECAST_HOURLY) ) {
            tutorialView = parentActivity.getLayoutInflater().inflate(R.layout.tutorial_forecast_detail, parentLayout,false);
        }
        if ( tutorialKey.equals(Keys.TUTORIAL_STATIC_MAP) ) {
            tutorialView = parentActivity.getLayoutInflater().inflate(R.layout.tutorial_map, parentLayout,false);
        }
        if ( tutorialKey.equals(Keys.TUTORIAL_INTERACTIVE_MAP) ) {
            tutorialView = parentActivity.getLayoutInflater().inflate(R.layout.tutorial_interactive_map, parentLayout,false);
        }
        if ( tutorialView != null ) {
            ViewGroup grp = (ViewGroup) tutorialView;
            // Only direct TextView children get the Handlee font, so text nested deeper keeps its
            // own typeface; a new Typeface is loaded for each match.
            for( int x = 0; x < grp.getChildCount(); ++x ) {
                View child = grp.getChildAt(x);
                if ( child instanceof TextView ) {
                    Typeface tf = Typeface.createFromAsset(parentActivity.getAssets(), FONT_HANDLEE);
                    ((TextView)child).setTypeface(tf);
                }
            }
        }

        return tutorialView;
    }

    /**
     * Finds the action bar by fixed child positions in the decor view. When the root layout's
     * first child is a ViewStub, the bar sits four levels down under child 1; otherwise it sits
     * two levels down under child 0. A bar with 3 children has its action items in the third, and
     * more than 2 items there counts as an overflow menu. Any other shape, or any exception while
     * walking the views, yields false.
     */
    private static boolean hasActionBarOverflowMenu(final Activity parentActivity) {
        boolean result = false;
        ViewGroup rootView = (ViewGroup) parentActivity.getWindow().getDecorView();
        ViewGroup rootLayout = (ViewGroup) rootView.getChildAt(0);

        try {
            ViewGroup actionBar;
            if (rootLayout.getChildAt(0) instanceof ViewStub) {
                actionBar = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) rootLayout.getChildAt(1)).getChildAt(0)).getChildAt(0)).getChildAt(0);
            } else {
                actionBar = (ViewGroup) ((ViewGroup) rootLayout.getChildAt(0)).getChildAt(0);
            }
            if (actionBar == null || actionBar.getChildCount() <  2 || actionBar.getChildCount() > 3) {
                Log.e(TAG, "The ActionBar View layout has changed. ActionBar.getChildCount is expected to be either 2 or 3.");
            } else if ( actionBar.getChildCount() > 2 ) {
                ViewGroup actionItemLayout = (ViewGroup) actionBar.getChildAt(2);
                if (actionItemLayout.getChildCount() > 2) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch(Exception ex) {
            Log.e(TAG,"The ActionBar View layout is not as expected.", ex);
        }

        return result;
    }


    public static void displayTutorialHintsInOptionsMenu(final Menu menu) {
        toggleTutorialHintsInOptionsMenu(menu, true);
    }

    public static void hideTutorialHintsInOptionsMenu(final Menu menu) {
        toggleTutorialHintsInOptionsMenu(menu, false);
    }

    /**
     * A null menu, or a menu without menu_item_tutorial_hints, is ignored.
     */
    private static void toggleTutorialHintsInOptionsMenu(final Menu menu, final boolean displayHints) {
        if ( menu != null ) {
            final MenuItem tutorialMI = menu.findItem(R.id.menu_item_tutorial_hints);
            if ( tutorialMI != null ) {
                tutorialMI.setVisible(displayHints);
            }
        }
    }

}
