package shell;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Entry point of the start command: runs AppShell under Robolectric's runner in this JVM. */
public class Main {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(AppShell.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
