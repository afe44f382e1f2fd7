/*
 * Drives SearchUtil's search against the replacement server and collects each outcome in a
 * blocking queue. A found place is stored as "key/userData" and an error as its Throwable. Answers
 * arrive from other threads, so the tests poll the queue with a timeout. A poll that finds nothing
 * within its time returns null, which is how the blank-query case proves that no answer came.
 */
package com.weather.Weather.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.widget.SearchView;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import replacement.ServerRule;

/** Finding a place by name or postal code. */
@RunWith(RobolectricTestRunner.class)
public class SearchUtilTest {

    @Rule
    public final ServerRule serverRule = new ServerRule();

    /** A screen to search from. */
    public static class Host extends SherlockActivity {
    }

    /**
     * The blocking queue lets the receiver's thread hand outcomes to the test thread, which waits
     * in poll.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

    /**
     * Each call builds a new Host activity and SearchView, so every test starts with its own
     * search box wired to the shared queue.
     */
    private SearchUtil searchUtil() {
        SherlockActivity activity = Robolectric.buildActivity(Host.class).setup().get();
        SearchUtil searchUtil = new SearchUtil();
        searchUtil.setupSearchTextView(activity, new SearchView(activity), new Receiver<TwcLocation>() {
            @Override
            public void onError(Throwable thrown, Object userData) {
                answers.add(thrown);
            }

            @Override
            public void onCompletion(TwcLocation result, Object userData) {
                // userData carries the display name, so a Chicago match arrives as
                // "USIL0225/Chicago, IL".
                answers.add(result.getKey() + "/" + userData);
            }
        });
        return searchUtil;
    }

    @Test
    public void findsAPlaceByNameAndByPostalCode() throws Exception {
        SearchUtil searchUtil = searchUtil();
        searchUtil.doSearch("chicago");
        assertEquals("USIL0225/Chicago, IL", answers.poll(20, TimeUnit.SECONDS));
        // The padding spaces must still yield Denver's answer, the same as a bare postal code
        // would.
        searchUtil.doSearch(" 80202 ");
        assertEquals("USCO0105/Denver, CO", answers.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void severalMatchesAreOfferedAndNoneIsAnError() throws Exception {
        SearchUtil searchUtil = searchUtil();
        searchUtil.doSearch("a");
        // Polls for up to 20 seconds, idling the main looper every 50 ms so the choice dialog
        // posted from the search result gets shown.
        long end = System.currentTimeMillis() + 20000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // "a" matches two places in the stub data, and the dialog lists them with Chicago at
        // position 1.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("Chicago, IL", dialog.getListView().getAdapter().getItem(1));
        // Runs any pending foreground tasks before the click, so the list is fully set up when the
        // item is picked.
        Robolectric.flushForegroundThreadScheduler();
        // Clicking position 1 picks Chicago, which then reaches the receiver with its display
        // name.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals("USIL0225/Chicago, IL", answers.poll(5, TimeUnit.SECONDS));

        searchUtil.doSearch("Atlantis");
        // A name with no match reaches the receiver through onError.
        assertTrue(answers.poll(20, TimeUnit.SECONDS) instanceof Exception);

        // The server's request count is taken before the blank query. The count must be unchanged
        // afterwards, showing that whitespace alone sends no request and produces no answer within
        // one second.
        int before = serverRule.server().getRequestCount();
        searchUtil.doSearch("   ");
        assertNull(answers.poll(1, TimeUnit.SECONDS));
        assertEquals(before, serverRule.server().getRequestCount());
    }
}
