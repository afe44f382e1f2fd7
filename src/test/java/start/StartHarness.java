package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weather.Weather.activity.WeatherController;
import com.weather.Weather.prefs.TwcPrefs;
import com.weather.Weather.view.TutorialViewHelper;
import com.weather.dal.TwcDataServer;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.TwcLocation;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import replacement.ServerRule;

/**
 * The start: runs the app's launcher screen under Robolectric against the replacement data server,
 * prints the text the screen shows and writes a picture of it to target/start.png.
 *
 * Properties: place (a name or postal code of the data file, default Atlanta) is saved as the
 * current place; fresh=true starts as a new install, which shows the legal agreement first;
 * tab=1 turns to the 10-day tab; component names another activity of the app to start instead,
 * such as com.weather.Weather.activity.ManageLocationsActivity or the older launcher
 * com.solveren.Weather.activities.WeatherMainActivity, whose first screen is then shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHarness {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    @Test
    public void start() throws Exception {
        final boolean fresh = Boolean.getBoolean("fresh");
        // Only a fresh start keeps the legal agreement in front; otherwise it is marked accepted
        // beforehand.
        if (!fresh) {
            TwcPrefs.get().putBoolean(TwcPrefs.Keys.ACCEPTED_LEGAL_AGREEMENTS, true);
            TwcPrefs.get().putBoolean(TwcPrefs.Keys.USE_LBS, false);
        }
        // The rule has already pointed the data server setting at the replacement server, so this
        // search answers from places.json.
        final TwcLocation place = TwcDataServer.searchLocations(System.getProperty("place", "Atlanta")).getFirstLocation();
        SavedLocations.get().addLocation(place, place.getName(), -1);
        // the older generation keeps its places as key;name;lat;lon lines
        final String oldPlace = place.getKey() + ";" + place.getName() + ";" + place.getLat() + ";" + place.getLng();
        // The same place also goes into the older launcher's preferences, so either launcher opens
        // on it; twcFirstUse follows fresh.
        RuntimeEnvironment.getApplication().getSharedPreferences("twcprefs", 0).edit().putString("CurrentLocation", oldPlace)
                .putString("twcMyLocations", oldPlace + ";home\n").putBoolean("twcFirstUse", fresh).commit();

        final String component = System.getProperty("component", WeatherController.class.getName());
        // visible() attaches the window so the views are laid out; the picture below needs their
        // size.
        final Activity launched = Robolectric.buildActivity(Class.forName(component).asSubclass(Activity.class), new Intent(Intent.ACTION_MAIN))
                .setup().visible().get();
        ShadowLooper.idleMainLooper();
        // a screen that starts another for its result (the older router) shows that one
        Activity activity = launched;
        // Each screen started for a result is taken once and built in turn until one starts none;
        // plain startActivity calls are not followed.
        for (ShadowActivity.IntentForResult next; (next = Shadows.shadowOf(activity).getNextStartedActivityForResult()) != null;) {
            activity = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent)
                    .setup().visible().get();
            ShadowLooper.idleMainLooper();
        }
        // No smooth scroll, so the tab is current at once with no animation to wait out.
        if (activity instanceof WeatherController) {
            ((ViewPager) activity.findViewById(com.solveren.Weather.R.id.pager)).setCurrentItem(Integer.getInteger("tab", 0), false);
        }
        final TextView temperature = (TextView) activity.findViewById(com.solveren.Weather.R.id.temperature);
        // Waits up to 150 × 100 ms (15 s) for the temperature to show text, or 3 s where the
        // screen has no temperature view; a fresh start does not wait.
        for (int i = 0; i < 150 && !fresh && (temperature == null ? i < 30 : temperature.getText().length() == 0); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        final View tutorial = TutorialViewHelper.getCurrentTutorial(activity);
        if (tutorial != null) {
            // the first-use hints go at a tap, as a person would dismiss them
            tutorial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            ShadowLooper.idleMainLooper();
        }

        System.out.println("=== " + activity.getTitle() + " (" + place.getName() + ")");
        // Only the latest dialog is printed, and only while it still shows.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog");
            printText(dialog.getWindow().getDecorView());
        }
        System.out.println("--- screen");
        final View root = activity.getWindow().getDecorView();
        printText(root);

        // A zero width or height would make createBitmap throw, so this relies on the layout from
        // visible().
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must exist or FileOutputStream
        // throws.
        final File png = new File("target/start.png");
        final FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("=== picture: " + png.getAbsolutePath());
    }

    private static void printText(View view) {
        // A hidden or wholly off-screen view is skipped with all its children; text prints
        // depth-first in child order.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
