/*
 * Robolectric tests of three screens built directly: settings must write its choices to twcprefs
 * when back is pressed, help must load WeatherConstants.HELP_BASE_URL in its web view, and splash
 * must start WeatherMainActivity at once on first use but finish only after a delay otherwise. All
 * three read and write the same twcprefs file.
 */
package com.solveren.Weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.solveren.Weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The older screens that nothing in the code starts: settings, help and splash. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    @Test
    public void backStoresUnitsAndFactoidChoice() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("twcprefs", Context.MODE_PRIVATE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With nothing stored, the units list shows E.
        assertEquals("E", ((ListPreference) settings.findPreference("settings_units")).getValue());
        ((ListPreference) settings.findPreference("settings_units")).setValue("M");
        ((CheckBoxPreference) settings.findPreference("settings_factoid")).setChecked(false);
        // Back is what stores the choices: afterwards twcUnits is M, twcSevereFilter is -1 though
        // never touched, twcFactoid is false and com.solverenSHOW_FACTOID is absent.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(settings.isFinishing());
        assertEquals("M", prefs.getString("twcUnits", null));
        assertEquals("-1", prefs.getString("twcSevereFilter", null));
        assertFalse(prefs.getBoolean("twcFactoid", true));
        assertFalse(prefs.contains("com.solverenSHOW_FACTOID"));
    }

    @Test
    public void helpLoadsTheHelpPage() {
        WeatherHelpActivity help = Robolectric.buildActivity(WeatherHelpActivity.class).setup().get();
        WebView page = (WebView) help.findViewById(R.id.helpPageView);
        assertEquals(WeatherConstants.HELP_BASE_URL, Shadows.shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void splashGoesStraightToTheLauncherOnFirstUseAndAfterAPauseLater() throws InterruptedException {
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // On first use splash is already finishing after setup and has started the launcher.
        assertTrue(first.isFinishing());
        assertEquals(WeatherMainActivity.class.getName(), Shadows.shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // With first use marked done, the next splash stays open; the loop checks every 100 ms for
        // up to 4 seconds until it finishes.
        RuntimeEnvironment.getApplication().getSharedPreferences("twcprefs", Context.MODE_PRIVATE).edit().putBoolean("twcFirstUse", false).commit();
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(later.isFinishing());
        for (int i = 0; i < 40 && !later.isFinishing(); i++) {
            Thread.sleep(100);
        }
        assertTrue(later.isFinishing());
    }
}
