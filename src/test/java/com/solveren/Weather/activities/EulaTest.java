package com.solveren.Weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The older generation's agreement screen answers its router with the next screen's code. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

    private twcEULAActivity answer(int button) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), twcEULAActivity.class).putExtra("EULA_NEXT_ACTIVITY", 103);
        twcEULAActivity activity = Robolectric.buildActivity(twcEULAActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void agreeingReturnsTheNextScreenAndDecliningExits() {
        assertEquals(103, Shadows.shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getResultCode());
        assertEquals(100, Shadows.shadowOf(answer(DialogInterface.BUTTON_NEGATIVE)).getResultCode());
    }
}
