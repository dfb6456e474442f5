/*
 * Helper that polls a condition while draining the paused main looper, for results delivered from
 * other threads.
 */
package testsupport;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Runs the paused main looper until a condition holds (network answers arrive on other threads). */
public final class Ui {
    private Ui() {
    }

    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks already due on the main looper before each check, so posted callbacks
            // can change the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Checks once more at the deadline, so a result that lands during the last sleep still
        // counts.
        return condition.getAsBoolean();
    }
}
