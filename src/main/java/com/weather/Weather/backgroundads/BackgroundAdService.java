package com.weather.Weather.backgroundads;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;

import javax.annotation.Nonnull;

/**
 * This class is to kick off the processing of the background ad config, and to schedule it via alarms
 */
public final class BackgroundAdService extends IntentService {

    private static final String TAG = "BackgroundAdService";

    private static final String ACTION_GET_BACKGROUND_ADS = "bkad";

    public BackgroundAdService() {
        super("BackgroundAdService");
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(final Intent bootIntent) {
        final String action = bootIntent.getAction();
        // Intents with any other action are ignored.
        if (ACTION_GET_BACKGROUND_ADS.equals(action)) {
            final PrioritizedBackgroundAdConfigDownloader bcdownloader = new PrioritizedBackgroundAdConfigDownloader();
            bcdownloader.processConfig(this);
        }
    }

    public static void scheduleBackgroundAdServiceRepeat(@Nonnull final Context context) {
        final PendingIntent mostImportantPendingIntent = getPendingIntent(context, ACTION_GET_BACKGROUND_ADS, 0);
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; the first run comes about 9 seconds from now, then roughly
        // every 12 hours with inexact timing.
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 9 * DateUtils.SECOND_IN_MILLIS, 12 * AlarmManager.INTERVAL_HOUR, mostImportantPendingIntent);
    }

    public static void scheduleBackgroundAdServiceSingle(@Nonnull final Context context, final long delayMillis) {
        final PendingIntent mostImportantPendingIntent = getPendingIntent(context, ACTION_GET_BACKGROUND_ADS, 1);
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Uses its own request code, so its PendingIntent differs from the repeating alarm's and
        // this single alarm leaves the repeating schedule in place.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, mostImportantPendingIntent);
    }

    private static PendingIntent getPendingIntent(@Nonnull final Context context, @Nonnull final String action, final int requestCode) {
        final Context appContext = context.getApplicationContext();
        final Intent intent =
                new Intent(action, Uri.EMPTY, appContext, BackgroundAdService.class);
        // Same action, data, component and request code produce an equal PendingIntent every
        // time. FLAG_UPDATE_CURRENT reuses that one instead of creating another.
        return PendingIntent.getService(appContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
