package testsupport;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's background work outlives a test unless the test waits for it: its AsyncTasks run one
 * after another on AsyncTask's serial executor, a static shared by the tests that follow, and its
 * syncs run on threads of their own. Work still running when its test ends delays the next test's
 * tasks, works on the torn-down application, and posts its results into the next test's main looper.
 */
public final class BackgroundWork {

    private static final long LIMIT = 30000;

    /**
     * Runs the main looper until the condition holds; false when it still doesn't after that many
     * milliseconds.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the tasks and threads started so far have ended, and those their results (run
     * here on the main looper) start, for at most 30 seconds.
     */
    public static void awaitEnd() {
        long end = System.currentTimeMillis() + LIMIT;
        while (true) {
            for (Thread t : ownThreads()) {
                try {
                    t.join(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // The executor runs its tasks in order: this one runs once those before it have ended
            // and posted their results.
            final CountDownLatch reached = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    reached.countDown();
                }
            });
            try {
                reached.await(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (shadowOf(Looper.getMainLooper()).isIdle() && reached.getCount() == 0 && ownThreads().isEmpty())
                return;
            if (System.currentTimeMillis() > end)
                fail("background work still running after " + LIMIT / 1000 + " s");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Holds AsyncTask's serial executor: the tasks started next wait until the latch is counted down. */
    public static CountDownLatch holdTasks() {
        final CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        return hold;
    }

    /** The threads the app started itself (new Thread(...), so named Thread-n) that still run. */
    private static List<Thread> ownThreads() {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().startsWith("Thread-") && t != Thread.currentThread())
                threads.add(t);
        }
        return threads;
    }

    private BackgroundWork() {
    }
}
