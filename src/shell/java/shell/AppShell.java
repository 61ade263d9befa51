/*
 * Drives MainActivity inside Robolectric from lines typed on standard input and prints a text
 * picture of the screen after each command. run starts the StubServer, builds MainActivity and
 * then loops. For each line, execute acts on the current activity or the latest dialog. settle
 * then advances the main looper while completing WebView loads, follow opens or closes activities
 * of the app's own package, and show prints the title, a showing dialog or the content tree. The
 * activity field and the controller stack are shared by all of these, and activity is kept equal
 * to the controller on top of the stack.
 */
package shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.synerex.allarmemeteo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's shell: launches MainActivity in Robolectric, its host, with the stand-in server
 * running, and reads typed commands from standard input (see README). Run through shell.Main.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = app.registration.MediaImagesShadow.class)
public class AppShell {

    /**
     * The activity that commands act on, always taken from the controller on top of stack; main
     * stays the first MainActivity, so "open" reaches it even while another activity is on top.
     */
    private Activity activity;
    private MainActivity main;
    /**
     * Remembers per WebView the last URL whose load callbacks were fired, so each URL is reported
     * only once; weak keys let views that are gone be collected.
     */
    private final java.util.Map<android.webkit.WebView, String> loadedPages = new java.util.WeakHashMap<>();
    /**
     * MainActivity's controller sits at the bottom; follow pushes the app's started activities and
     * pops finished ones.
     */
    private final java.util.ArrayDeque<ActivityController<? extends Activity>> stack = new java.util.ArrayDeque<>();

    @Test
    public void run() throws Exception {
        // Started before the activity is built, so the server is already up when MainActivity's
        // setup runs.
        stubserver.StubServer.ensureStarted();
        // Robolectric's Android clock starts near 1970: the app's "today" is the real one.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // setup() takes the activity through create, start and resume until it is visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main = controller.get();
        stack.push(controller);
        // Gives startup work 1.5 s before the first screen is printed.
        settle(1500);
        System.out.println("MainActivity started. Type 'help' for the commands.");
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        System.out.print("> ");
        System.out.flush();
        // A null from readLine at the end of input ends the session just as quit does, so a piped
        // script stops when it runs out.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit") || line.equals("exit")) break;
            if (line.length() > 0) {
                try {
                    // Any Throwable from one command, such as an unknown id or a missing dialog,
                    // is printed and the loop goes on reading.
                    execute(line);
                } catch (Throwable t) {
                    System.out.println("error: " + t);
                    t.printStackTrace(System.out);
                }
            }
            System.out.print("> ");
            System.out.flush();
        }
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
    }

    private void execute(String line) throws Exception {
        // A limit of 3 keeps the rest of the line whole: "type search hello world" gives cmd
        // "type", w[1] "search" and w[2] "hello world".
        String[] w = line.split("\\s+", 3);
        String cmd = w[0];
        if (cmd.equals("help")) {
            System.out.println("open G [C] | tap ID | tab N | select ID N | item N | pref KEY VALUE | location LAT,LON | allow | photo FILE | account EMAIL | type ID TEXT | menu ID | button pos|neg|neu | dialogitem N"
                    + " | push K=V ... [message=TEXT] | token T | back | show | shot FILE.png | wait SECONDS | quit");
            return;
        }
        if (cmd.equals("open")) {
            // G and the optional C are parsed as ints, and C defaults to 0 when it is left out.
            main.openMenuSelection(Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 0);
        } else if (cmd.equals("tap")) {
            View v = find(w[1]);
            v.performClick();
        } else if (cmd.equals("type")) {
            // "-" stands for the first shown EditText under root(), so a dialog's field is chosen
            // while a dialog shows.
            TextView v = w[1].equals("-") ? first(root(), EditText.class) : (TextView) find(w[1]);
            v.setText(w.length > 2 ? w[2] : "");
        } else if (cmd.equals("tab")) {
            // The first child of sliding_tabs is taken as the tab strip; N counts its children
            // from 0.
            ViewGroup strip = (ViewGroup) ((ViewGroup) find("sliding_tabs")).getChildAt(0);
            strip.getChildAt(Integer.parseInt(w[1])).performClick();
        } else if (cmd.equals("select")) {
            ((android.widget.AdapterView<?>) find(w[1])).setSelection(Integer.parseInt(w[2]));
        } else if (cmd.equals("location")) {
            // LAT,LON must have no spaces, since w[1] ends at whitespace; "location 44.41,8.93"
            // gives latitude 44.41 and longitude 8.93.
            String[] latLon = w[1].split(",");
            android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLon[0]));
            fix.setLongitude(Double.parseDouble(latLon[1]));
            fix.setAccuracy(10f);
            fix.setTime(System.currentTimeMillis());
            // The fix is delivered through the shadow LocationManager to whatever is listening
            // there.
            shadowOf((android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE))
                    .simulateLocation(fix);
        } else if (cmd.equals("allow")) {
            // Grants the permissions last asked for and answers the request as the system does.
            org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // Granting on the application's shadow makes later permission checks report these
            // permissions as held.
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission is
            // answered as granted.
            Intent answer = new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.requestedPermissions.length]);
            // dispatchActivityResult is not public, so it is called by reflection; the
            // "@android:requestPermissions:" prefix makes Activity pass the answer on as a
            // permission result with the original request code.
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, asked.requestCode),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, answer),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "shell"));
        } else if (cmd.equals("photo")) {
            // The path becomes a file: Uri in the result's data, as a picture chooser would return
            // it.
            answerLastForResult(new Intent().setData(android.net.Uri.fromFile(new File(w[1]))));
        } else if (cmd.equals("account")) {
            // The address travels under KEY_ACCOUNT_NAME, the extra an account picker result
            // carries.
            answerLastForResult(new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, w[1]));
        } else if (cmd.equals("pref")) {
            android.content.SharedPreferences.Editor e =
                    android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit();
            // A missing value stores an empty string; only the exact words true and false become
            // booleans, so "pref n 5" stores the string "5".
            String value = w.length > 2 ? w[2] : "";
            if (value.equals("true") || value.equals("false")) e.putBoolean(w[1], Boolean.parseBoolean(value));
            else e.putString(w[1], value);
            // commit writes synchronously, so the value is in place before settle lets the app
            // run.
            e.commit();
        } else if (cmd.equals("item")) {
            AbsListView list = first(root(), AbsListView.class);
            int pos = Integer.parseInt(w[1]);
            // The row view is built fresh by the adapter, because a child for that position may
            // not be on screen.
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        } else if (cmd.equals("menu")) {
            shadowOf(activity).clickMenuItem(id(w[1]));
        } else if (cmd.equals("button")) {
            // A missing dialog or one that is not an AlertDialog throws here, and run prints it.
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            // Only the prefix counts: "positive" presses the positive button, and any other word,
            // such as "ok", presses the neutral one.
            int which = w[1].startsWith("pos") ? AlertDialog.BUTTON_POSITIVE
                    : w[1].startsWith("neg") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
            d.getButton(which).performClick();
        } else if (cmd.equals("dialogitem")) {
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Integer.parseInt(w[1]));
        } else if (cmd.equals("back")) {
            // If this finishes the activity, follow pops it after the settle below.
            activity.onBackPressed();
        } else if (cmd.equals("wait")) {
            // Seconds may be fractional: "wait 2.5" settles for 2500 ms.
            settle((long) (Double.parseDouble(w[1]) * 1000));
        } else if (cmd.equals("shot")) {
            // A short settle lets pending drawing work run before the capture.
            settle(300);
            shot(w[1]);
            // Returns early, so a shot neither follows started activities nor reprints the screen.
            return;
        } else if (cmd.equals("push") || cmd.equals("token")) {
            // push K=V ... [message=TEXT to the end of the line]: a data message as the push service delivers it;
            // token T: a new registration token
            Intent intent = new Intent();
            if (cmd.equals("token")) {
                intent.setAction("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", w[1]);
            } else {
                intent.setAction("com.google.firebase.MESSAGING_EVENT").putExtra("from", "/topics/allarmemeteoit");
                // substring(4) drops the word push; "push type=1 title=A message=heavy rain now"
                // puts type "1", title "A" and message "heavy rain now" into the intent.
                String rest = line.substring(4).trim();
                int m = rest.indexOf("message=");
                if (m >= 0) {
                    intent.putExtra("message", rest.substring(m + 8));
                    rest = rest.substring(0, m);
                }
                for (String kv : rest.trim().split("\\s+")) {
                    int e = kv.indexOf('=');
                    // Words without '=' or starting with it are skipped, and every value stays a
                    // String.
                    if (e > 0) intent.putExtra(kv.substring(0, e), kv.substring(e + 1));
                }
            }
            // The service is created and its start command handled on this thread before the loop
            // below reads the notifications.
            Robolectric.buildService(com.synerex.allarmemeteo.fcm.MyFirebaseMessagingService.class, intent)
                    .create().startCommand(0, 1);
            // Lists every notification still posted, not only those from this message.
            for (android.app.Notification n : shadowOf((android.app.NotificationManager) activity
                    .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                System.out.println("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
        } else if (!cmd.equals("show")) {
            // An unknown word returns without settling; "show" instead falls through to settle,
            // follow and show.
            System.out.println("unknown command; type 'help'");
            return;
        }
        // settle runs first so that posted work and activity starts land before follow looks for
        // them, and follow runs before show so the new top activity is the one printed.
        settle(1000);
        follow();
        show();
    }

    /** Answers, with RESULT_OK and that data, the activity last started for a result (picture chooser, account picker). */
    private void answerLastForResult(Intent data) {
        // The newest comes first; older ones (e.g. permission requests) are dropped.
        org.robolectric.shadows.ShadowActivity.IntentForResult newest = shadowOf(activity).getNextStartedActivityForResult();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        // The queue is drained above before this check, so a stale request cannot be answered by a
        // later command.
        if (newest == null) throw new IllegalStateException("no activity is waiting for a result");
        // The result goes back to the activity with the request code of the newest
        // started-for-result intent.
        shadowOf(activity).receiveResult(newest.intent, Activity.RESULT_OK, data);
    }

    /** Shows the app's own activities that were started (and leaves those that finished); prints other intents. */
    @SuppressWarnings("unchecked")
    private void follow() throws Exception {
        // size() > 1 keeps MainActivity's controller even when MainActivity itself finishes.
        while (activity.isFinishing() && stack.size() > 1) {
            stack.pop().pause().stop().destroy();
            activity = stack.peek().get();
        }
        Intent next;
        while ((next = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            android.content.pm.ResolveInfo r = activity.getPackageManager().resolveActivity(next, 0);
            // Intents that resolve to nothing or to another package are only printed, and they do
            // not join the stack.
            if (r == null || !activity.getPackageName().equals(r.activityInfo.packageName)) {
                System.out.println("started activity: " + next);
                continue;
            }
            // For an activity alias the real class is in targetActivity, and the alias's own name
            // is not a class that can be loaded.
            String name = r.activityInfo.targetActivity != null ? r.activityInfo.targetActivity : r.activityInfo.name;
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(name), next).setup();
            stack.push(c);
            activity = c.get();
            System.out.println("opened " + name);
            // Each opened activity gets 500 ms before the next started intent is handled.
            settle(500);
        }
    }

    /** Runs the main looper on its clock while background threads work, for about the given time. */
    private void settle(long millis) throws InterruptedException {
        // The end is measured on the wall clock, while each round moves the looper's clock by 100
        // ms; do-while gives at least one round even for 0 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Load callbacks fired here post their own work, and the next round runs it.
            finishPageLoads(activity.getWindow().getDecorView());
            // The real sleep leaves time for background threads to post their results.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Robolectric's WebView loads nothing: tell each page's client once that its URL has loaded. */
    private void finishPageLoads(View v) {
        if (v instanceof android.webkit.WebView) {
            android.webkit.WebView web = (android.webkit.WebView) v;
            String url = shadowOf(web).getLastLoadedUrl();
            // Compared with the URL recorded for this exact view, so loading another URL fires the
            // callbacks again but the same URL does not.
            if (url != null && !url.equals(loadedPages.get(web))) {
                loadedPages.put(web, url);
                shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) finishPageLoads(((ViewGroup) v).getChildAt(i));
        }
    }

    /**
     * The latest dialog's window while it is showing, otherwise the activity's window.
     */
    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    /**
     * The app's package is searched first and then "android", so names like "list" also find
     * framework ids; 0 means the name is unknown in both.
     */
    private int id(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private View find(String name) {
        // While a dialog shows, ids that only exist in the activity are still found by the second
        // lookup.
        View v = root().findViewById(id(name));
        if (v == null) v = activity.findViewById(id(name));
        if (v == null) throw new IllegalArgumentException("no view " + name + " on the screen");
        return v;
    }

    /** The first shown view of that type on the screen, in tree order. */
    private <T extends View> T first(View v, Class<T> type) {
        // isShown also requires every ancestor to be visible; the search is depth-first, parent
        // before children.
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = first(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void show() {
        // The support action bar's title is preferred when there is one.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        } else {
            System.out.println("title: " + activity.getTitle());
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("dialog:");
            if (d instanceof AlertDialog) {
                ShadowAlertDialog sd = shadowOf((AlertDialog) d);
                if (sd.getTitle() != null && sd.getTitle().length() > 0) System.out.println("  title: " + sd.getTitle());
                if (sd.getMessage() != null) System.out.println("  message: " + sd.getMessage());
                CharSequence[] items = null;
                try {
                    items = sd.getItems();
                } catch (NullPointerException noList) {
                    // a dialog without a list
                }
                if (items != null) {
                    for (int i = 0; i < items.length; i++) System.out.println("  item " + i + ": " + items[i]);
                }
            }
            // After a dialog is printed the activity beneath it is not.
            print(d.getWindow().getDecorView(), "  ");
            return;
        }
        // android.R.id.content leaves out the window decoration and action bar.
        print(activity.findViewById(android.R.id.content), "");
    }

    private void print(View v, String indent) {
        // INVISIBLE or GONE hides the whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        // Views without an id (NO_ID is -1) get no name.
        String name = v.getId() > 0 ? entryName(v.getId()) : null;
        if (v instanceof AbsListView) {
            ListAdapter a = ((AbsListView) v).getAdapter();
            int n = a == null ? 0 : a.getCount();
            // A list's rows are built from its adapter, so rows off screen are printed too; the
            // list's own children are not walked.
            System.out.println(indent + "list " + (name == null ? "" : name) + " (" + n + " rows)");
            for (int i = 0; i < n; i++) {
                StringBuilder sb = new StringBuilder();
                texts(rowView(a, i, (ViewGroup) v), sb);
                System.out.println(indent + "  row " + i + ":" + sb);
            }
            return;
        }
        if (v instanceof android.webkit.WebView) {
            System.out.println(indent + "page" + (name == null ? "" : " " + name) + ": "
                    + shadowOf((android.webkit.WebView) v).getLastLoadedUrl());
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Checkable text views such as check boxes show [x] or [ ], EditTexts "edit", and
            // other text views "text".
            String kind = v instanceof EditText ? "edit" : v instanceof Checkable ? (((Checkable) v).isChecked() ? "[x]" : "[ ]") : "text";
            // Empty labels are skipped, but an EditText is printed even when empty.
            if (t.length() > 0 || v instanceof EditText) {
                System.out.println(indent + kind + (name == null ? "" : " " + name) + ": " + t.toString().replace('\n', ' '));
            }
        } else if (name != null && !(v instanceof ViewGroup)) {
            System.out.println(indent + v.getClass().getSimpleName() + " " + name);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }

    private View rowView(Adapter a, int i, ViewGroup parent) {
        // A null convertView makes the adapter build a new row each time.
        return a.getView(i, null, parent);
    }

    private void texts(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Texts are joined in tree order: a row holding "A" and "B" prints as " | A | B".
            sb.append(" | ").append(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private String entryName(int id) {
        try {
            // Ids without an entry name make this throw, so null marks an unnamed view.
            return activity.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    private void shot(String file) throws Exception {
        View root = root();
        // A root that was never laid out is measured and laid out at the display size: with the
        // 360dp by 640dp xhdpi qualifiers that is 720 by 1280 pixels.
        if (root.getWidth() == 0) {
            android.util.DisplayMetrics m = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, m.widthPixels, m.heightPixels);
        }
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File f = new File(file);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        // PNG is lossless, so the quality argument of 100 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved " + f.getAbsolutePath() + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }
}
