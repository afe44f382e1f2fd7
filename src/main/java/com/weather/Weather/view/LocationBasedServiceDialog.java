/*
 * Asks the user whether to use location services and stores the answer as a boolean under USE_LBS.
 * The answer goes into the calling activity's private preferences. Because getPreferences is per
 * activity, an answer given in one activity is not seen by another.
 */
package com.weather.Weather.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.weather.Weather.prefs.TwcPrefs;

/**
 * This class handles displays a dialog box asking whether the use wants to use
 * Location Based Services.
 * 
 * The Dialog is displayed until the user has chosen to enable LBS.
 */
public class LocationBasedServiceDialog {

    /**
     * Private constructor for static methods only
     */
    private LocationBasedServiceDialog() {}

    /**
     * Each call checks the stored answer first, and each call that passes the check builds and
     * shows a new dialog.
     */
    public static void displayDialog(Activity activityContext) {

        if (isDisplayDialog(activityContext)) {
            Dialog lbsDialog = createAlertDialog(activityContext);
            lbsDialog.show();

        }
    }

    private static Dialog createAlertDialog(final Activity context) {
        // Captured once so both button handlers write to the same preferences that isDisplayDialog
        // reads.
        final SharedPreferences sharedPreferences = context.getPreferences(Context.MODE_PRIVATE);

        TextView tv = new TextView(context);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setClickable(true);
        tv.setPadding(4, 2, 4, 2);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        tv.setText("can we use lbs");
        builder.setTitle("lbs");
        builder.setView(tv);
        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveUserSelection(sharedPreferences, true);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Disable", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveUserSelection(sharedPreferences, false);
                dialog.dismiss();
            }

        });

        // Back presses and outside taps cannot close the dialog, so it ends only through a button,
        // and every button press saves a choice.
        builder.setCancelable(false);

        return builder.create();
    }

    private static boolean isDisplayDialog(Activity context) {

        boolean displayDialog = true;

        final SharedPreferences sharedPreferences = context.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences.contains(TwcPrefs.Keys.USE_LBS.toString())) {
            final boolean hasUserSelectedAutoLocate = sharedPreferences.getBoolean(
                    TwcPrefs.Keys.USE_LBS.toString(), false);
            // Only a stored true suppresses the dialog; a stored false counts the same as no
            // answer.
            displayDialog = !hasUserSelectedAutoLocate;
        }
        return displayDialog;
    }

    private static void saveUserSelection(SharedPreferences sharedPreferences, boolean useLbs) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(TwcPrefs.Keys.USE_LBS.toString(), useLbs);
        // commit writes synchronously, and its success result is ignored.
        editor.commit();
    }

}
