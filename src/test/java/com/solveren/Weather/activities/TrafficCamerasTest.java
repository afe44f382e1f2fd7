/*
 * Runs the traffic camera screen under Robolectric against the server held by ServerRule. Each
 * test saves a place string in the "twcprefs" preferences, builds the activity through open, and
 * waits until the progress view is no longer visible before it inspects the chooser, the messages
 * and the image. One test covers a place with cameras and checks the coordinates sent to the
 * server. The other covers a place with no camera near.
 */
package com.solveren.Weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static replacement.Waiting.waitFor;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.solveren.Weather.data.trafficcameras.Camera;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ServerRule;

/** The older generation's traffic camera screen, answered by the replacement camera search. */
@RunWith(RobolectricTestRunner.class)
public class TrafficCamerasTest {

    /**
     * Supplies the server that answers the activity's camera requests; the first test reads its
     * request log.
     */
    @Rule
    public final ServerRule serverRule = new ServerRule();

    private TrafficCameraDisplayActivity open(String place) throws InterruptedException {
        // The saved place is id, display name, latitude and longitude joined by semicolons; commit
        // writes synchronously, so the activity built on the next line reads this value.
        RuntimeEnvironment.getApplication().getSharedPreferences("twcprefs", Context.MODE_PRIVATE).edit()
                .putString("CurrentLocation", place).commit();
        TrafficCameraDisplayActivity activity = Robolectric.buildActivity(TrafficCameraDisplayActivity.class).setup().get();
        View progress = activity.findViewById(R.id.camera_progress);
        // The progress view leaves the visible state only once the camera search is over, so both
        // tests can inspect the result whether or not cameras were found.
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        return activity;
    }

    @Test
    public void listsTheCamerasNearThePlaceAndShowsTheChosenOnesImage() throws InterruptedException {
        TrafficCameraDisplayActivity activity = open("USGA0028;Atlanta, GA;33.75;-84.39");
        assertEquals("Atlanta, GA", ((TextView) activity.findViewById(R.id.loc_name)).getText().toString());
        Spinner chooser = (Spinner) activity.findViewById(R.id.cam_chooser);
        assertEquals(View.VISIBLE, chooser.getVisibility());
        // The server's answer for these coordinates yields three cameras in the chooser.
        assertEquals(3, chooser.getAdapter().getCount());
        Camera first = (Camera) chooser.getAdapter().getItem(0);
        assertEquals("I-75 at I-285", first.getName());
        assertEquals("I-85 & 10th St", ((Camera) chooser.getAdapter().getItem(1)).getName());
        assertEquals("Camera by Georgia DOT", first.getAttribution());
        // The whole request log is the failure message, so a failing run shows what was asked; the
        // query must carry the latitude and longitude from the saved place string, 33.75 and
        // -84.39.
        assertTrue(serverRule.server().getRequestLog().toString(), serverRule.server().getRequestLog().toString()
                .contains("where=33.75,-84.39"));

        ImageView image = (ImageView) activity.findViewById(R.id.camera_image);
        // The image arrives after the camera list, so a second wait is needed before the bitmap
        // can be checked.
        waitFor(() -> image.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals("Camera by Georgia DOT", ((TextView) activity.findViewById(R.id.camera_attribution)).getText().toString());
    }

    @Test
    public void saysSoWhenNoCameraIsNear() throws InterruptedException {
        TrafficCameraDisplayActivity activity = open("UKXX0085;London, UK;51.51;-0.13");
        // With no camera near, the chooser is made INVISIBLE rather than GONE, and the bottom
        // message is the no-cameras string.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cam_chooser).getVisibility());
        assertEquals(activity.getString(R.string.traffic_cam_no_cameras),
                ((TextView) activity.findViewById(R.id.camera_bottom_message)).getText().toString());
    }
}
