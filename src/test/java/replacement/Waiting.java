package replacement;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

/** Waits for work on other threads (the replacement server's answers), running the main looper meanwhile. */
public final class Waiting {

    public interface Condition {
        boolean holds();
    }

    private Waiting() {
    }

    /** Waits up to ten seconds for the condition, and fails if it does not come. */
    public static void waitFor(Condition condition) throws InterruptedException {
        waitFor(200, condition);
    }

    /** Waits up to the given number of 50 ms steps for the condition, and fails if it does not come. */
    public static void waitFor(int steps, Condition condition) throws InterruptedException {
        // 200 steps of 50 ms make the ten seconds; a condition that already holds costs no sleep.
        for (int i = 0; i < steps && !condition.holds(); i++) {
            Thread.sleep(50);
            // Runs what other threads posted to the main thread, so results delivered there can
            // arrive.
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.holds());
    }
}
