/*
 * Tests the push-message handling in MyFirebaseMessagingService. Most tests call onMessageReceived
 * with a data map built by push() and then check three things: rows in the provider, notifications
 * posted, and preferences written. The "type" field picks the branch, and "group", "subtype" and
 * the area switches then pick the stored fields, the title, the sound and whether anything is
 * posted. A message repeated with the same content is stored only once. Two tests also build
 * MainActivity to see a stored bulletin or service message reach the main screen. The last test
 * follows a new token to the server and checks the topic subscription.
 */
package com.synerex.allarmemeteo.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.alerts.ui.ForecastFragment;
import app.alerts.ui.MeteoUtils;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Pushed inside the message's anchor, and expected back in the links table unchanged.
     */
    private static final String LINK = "https://servizio-mappe.example/#/view?file=20240510.json";

    private MyFirebaseMessagingService service;
    private SharedPreferences prefs;
    private String date;
    /**
     * The epoch millis of date, read back through the same format, so they match what the service
     * stores from the text.
     */
    private long dateMillis;

    @Before
    public void setUp() throws Exception {
        StubServer s = StubServer.ensureStarted();
        s.reset();
        // The messaging client is one per process and keeps its topics: start without those an
        // earlier test subscribed.
        java.lang.reflect.Field client = FirebaseMessaging.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        // Only create() is run, because the tests call the message and token callbacks directly.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(service);
        // an hour ago, to the minute, as the push payload carries it
        date = MeteoUtils.isoDateTimeFormat.format(new Date(System.currentTimeMillis() - 3600000L));
        dateMillis = MeteoUtils.isoDateTimeFormat.parse(date).getTime();
    }

    @After
    public void tearDown() {
        testsupport.BackgroundWork.awaitEnd();
    }

    /**
     * Takes keys and values as alternating arguments. An odd count throws on the last key, since
     * keyValues[i + 1] doesn't exist.
     */
    private void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            data.put(keyValues[i], keyValues[i + 1]);
        // The message is addressed to the app's topic, and the service reads only its data map.
        service.onMessageReceived(new RemoteMessage("/topics/allarmemeteoit", data, null));
    }

    private List<Notification> posted() {
        ShadowNotificationManager nm = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        // Lists only notifications still active, so cancelAll empties the list between steps.
        return nm.getAllNotifications();
    }

    private Cursor query(Uri uri, String selection) {
        return service.getContentResolver().query(uri, null, selection, null, null);
    }

    private int count(Uri uri, String selection) {
        Cursor c = query(uri, selection);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Turns on the boolean preference named by the given key resource.
     */
    private void select(int authorityPref) {
        prefs.edit().putBoolean(service.getString(authorityPref), true).commit();
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Checks the condition for up to 100 rounds, about 2 seconds, running the main looper and
        // sleeping between checks.
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs whatever the final round left queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void type1ForSelectedAuthorityStoresBulletinAndNotifies() throws Exception {
        select(R.string.prefLiguria);
        // The area's filter is also on, and the list flag is cleared. This area is then both
        // selected and filtered.
        prefs.edit().putBoolean(service.getString(R.string.filter_liguria), true)
                .putBoolean("PREF_NEVER_DOWNLOADED_LIST", false).commit();
        String mess = "<b>Prova push</b><br/>criticità ELEVATA su Liguria. <a href=\"" + LINK + "\"/>mappa</a>";

        // The title is empty and the group is 9.
        push("message", mess, "date", date, "type", "1", "title", "", "group", "9");

        Cursor c = query(MeteoProvider.meteoUri, "type = 1");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The full HTML, anchor included, is stored unchanged in info.
        assertEquals(mess, c.getString(c.getColumnIndexOrThrow("info")));
        // Type 1 gets this fixed title, whatever title the push carries.
        assertEquals("BOLLETTINO CRITICITA'", c.getString(c.getColumnIndexOrThrow("title")));
        assertEquals(dateMillis, c.getLong(c.getColumnIndexOrThrow("datetime")));
        // Group 9 is stored as enti1 8.
        assertEquals(8, c.getInt(c.getColumnIndexOrThrow("enti1")));
        c.close();

        // Builds local midnight of the message's day in the default time zone, the datetime under
        // which the expected link row is stored.
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(dateMillis);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // The link is cut out of the message's anchor and stored once, under that midnight.
        c = query(MeteoProvider.pcMapsLinksUri, "datetime = " + midnight.getTimeInMillis());
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(LINK, c.getString(c.getColumnIndexOrThrow("link")));
        c.close();

        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals(service.getString(R.string.title_alerts), title(n));
        assertEquals(service.getString(R.string.title_attenzione), text(n));
        // Posted on this channel id, with both the default sound and the default vibration.
        assertEquals("Allarme Meteo News id1", n.getChannelId());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
                n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        // The LED type is saved as 1 and the receive time is saved, for the app to read later.
        assertEquals(1, prefs.getInt(service.getString(R.string.pref_led_notification_type), 0));
        assertTrue(prefs.getLong(service.getString(R.string.pref_last_notification_recv), 0) > 0);

        // the main screen creates the channel, subscribes to the topic and lists the bulletin
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ForecastFragment main = (ForecastFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // The activity creates the channel the service posted to.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("Allarme Meteo News id1"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("allarmemeteoit"));
        // the start also downloads the server's list, which may add its own rows: find ours among them
        idleUntil(() -> listShows(main, "Prova push"));
        assertTrue(listShows(main, "Prova push"));
    }

    private static boolean listShows(ForecastFragment main, String text) {
        // Returns false until the fragment has built its list and set an adapter, so that
        // idleUntil can keep waiting.
        if (main.firstList == null || main.firstList.getListAdapter() == null)
            return false;
        ListAdapter list = main.firstList.getListAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            // Builds each row's view to read its message text, since the adapter's items aren't
            // exposed as text.
            View row = list.getView(i, null, main.firstList.getListView());
            if (((TextView) row.findViewById(R.id.message)).getText().toString().contains(text))
                return true;
        }
        return false;
    }

    @Test
    public void duplicateBulletinIsStoredOnce() {
        String mess = "Avviso di condizioni meteorologiche avverse su Toscana";
        push("message", mess, "date", date, "type", "3", "title", "Avviso", "group", "11");
        // The same message, date, type and group a second time.
        push("message", mess, "date", date, "type", "3", "title", "Avviso", "group", "11");

        // Only one row is stored, because the service recognises the repeat.
        assertEquals(1, count(MeteoProvider.meteoUri, "type = 3"));
        // type 3 notifies with the message itself and leaves the LED type alone
        Notification n = posted().get(0);
        assertEquals(service.getString(R.string.title_alerts), title(n));
        assertEquals(mess, text(n));
        // The LED type keeps its starting value of 0.
        assertEquals(0, prefs.getInt(service.getString(R.string.pref_led_notification_type), 0));
    }

    @Test
    public void areaMatchPicksTheSwitches() {
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        // nothing selected: a type 1 for another area is stored, silent by default
        push("message", "criticità su Sicilia", "date", date, "type", "1", "group", "18");
        // The message is stored even though no area is selected.
        assertEquals(1, count(MeteoProvider.meteoUri, "type = 1"));
        assertTrue(posted().isEmpty());

        // the other-areas switch on: posted with the message text and the other-areas sound (none)
        prefs.edit().putBoolean(service.getString(R.string.pref_disableMunicipalAlert), true).commit();
        // The other-areas switch is on, and the date is later than the first push's.
        push("message", "criticità su <b>Sicilia</b>", "date", "2024-05-10 09:00", "type", "1", "group", "18");
        Notification n = posted().get(0);
        // The bold tags are stripped from the notification text.
        assertEquals("criticità su Sicilia", text(n));
        // The default sound flag is off.
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);

        // a selected authority matched by its whole name in capitals follows the alerts switch (off here)
        nm.cancelAll();
        select(R.string.prefAosta);
        prefs.edit().putBoolean(service.getString(R.string.pref_disableAlerts), false).commit();
        // The message names the area in capitals.
        push("message", "criticità su VALLE D'AOSTA", "date", "2024-05-10 10:00", "type", "1", "group", "2");
        // The alerts switch is off, so nothing is posted.
        assertTrue(posted().isEmpty());

        // a press release for a selected area (either spelling): the alerts switch, on by default
        prefs.edit().remove(service.getString(R.string.pref_disableAlerts)).commit();
        select(R.string.prefEmilia);
        // A type 2 with subtype 1 is a press release.
        push("message", "allerta gialla su Emilia-Romagna", "date", date, "type", "2", "subtype", "1", "group", "10");
        // It is stored with its own fixed title.
        assertEquals("COMUNICATO STAMPA", titleOfStored(2));
        // The notification text is the attention string, not the message.
        assertEquals(service.getString(R.string.title_attenzione), text(posted().get(0)));

        // a press release elsewhere stays silent: its own switch is off by default
        nm.cancelAll();
        // No group and no selected area here.
        push("message", "allerta su Calabria", "date", "2024-05-10 11:00", "type", "2", "subtype", "1");
        assertTrue(posted().isEmpty());
        // Both press releases are stored, posted or not.
        assertEquals(2, count(MeteoProvider.meteoUri, "type = 2"));
    }

    private String titleOfStored(int type) {
        // Reads the first row of the given type; the caller must have stored at least one.
        Cursor c = query(MeteoProvider.meteoUri, "type = " + type);
        c.moveToFirst();
        String t = c.getString(c.getColumnIndexOrThrow("title"));
        c.close();
        return t;
    }

    @Test
    public void type4MarksNewReportsWithoutNotification() {
        // No date or group is pushed for type 4.
        push("type", "4", "message", "nuove segnalazioni");
        assertTrue(prefs.getBoolean("PREF_NEW_REPORTS_AVAILABLE", false));
        assertTrue(posted().isEmpty());
        // Type 4 only sets the flag: no bulletin row and no notification.
        assertEquals(0, count(MeteoProvider.meteoUri, null));
    }

    @Test
    public void type5ServiceMessageShowsOnceOnMainScreen() {
        prefs.edit().putBoolean("PREF_NEVER_DOWNLOADED_LIST", false).commit();
        // delivered as the push service does: the messaging event, resolved through the manifest
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.getPackageName());
        // Resolves the messaging event through the manifest, which proves the service is
        // registered for it.
        ResolveInfo resolved = service.getPackageManager().resolveService(event, 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), resolved.serviceInfo.name);
        event.putExtra("type", "5").putExtra("message", "Manutenzione del servizio stasera");
        // startCommand hands the intent to the service as the push client would deliver it.
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        assertEquals("Manutenzione del servizio stasera", text(posted().get(0)));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the start's queued tasks so the main screen fills in its views.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment main = controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        TextView text = main.getView().findViewById(R.id.textService);
        // The service message shows on the main screen.
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Manutenzione del servizio stasera", text.getText().toString());

        controller.pause().resume();
        // After a pause and resume it is hidden, so the message appears only once.
        assertEquals(View.GONE, text.getVisibility());
    }

    @Test
    public void type2SubtypesAskForListAndDeleteUserReport() throws Exception {
        prefs.edit().putBoolean("PREF_NEVER_DOWNLOADED_LIST", false).commit();
        // Subtype 2 asks for the list to be downloaded again by setting the flag back to true.
        push("type", "2", "subtype", "2");
        assertTrue(prefs.getBoolean("PREF_NEVER_DOWNLOADED_LIST", false));

        // Two rows dated to the message date, stored as enti1 2 and enti1 5.
        MeteoUtils.insertAlertValues(service, "segnalazione", new Date(dateMillis), 6, "", 2, 0, 0, 0);
        MeteoUtils.insertAlertValues(service, "altra", new Date(dateMillis), 6, "", 5, 0, 0, 0);
        // Subtype 3 with group 3 deletes the row stored as enti1 2, one below the group, as with
        // stored bulletins.
        push("type", "2", "subtype", "3", "group", "3", "date", date);
        assertEquals(0, count(MeteoProvider.meteoUri, "enti1 = 2"));
        assertEquals(1, count(MeteoProvider.meteoUri, "enti1 = 5"));
        // The deletion also sets the new-reports flag.
        assertTrue(prefs.getBoolean("PREF_NEW_REPORTS_AVAILABLE", false));
        // a bad date deletes nothing
        push("type", "2", "subtype", "3", "group", "6", "date", "ieri");
        // So nothing is deleted.
        assertEquals(1, count(MeteoProvider.meteoUri, "enti1 = 5"));
        // None of the subtype pushes posts a notification.
        assertTrue(posted().isEmpty());
    }

    @Test
    public void type6StoresWithLevelAndTitlesByLevel() {
        // The switch for this level's notifications is turned on.
        prefs.edit().putBoolean(service.getString(R.string.pref_enableRossGiall), true).commit();
        push("type", "6", "message", "<b>Allerta</b> temporali", "title", "Allerta meteo Itala", "date", date,
                "group", "7", "latitude", "38.05", "longitude", "15.42", "tipo_punto", "1");

        // Type 6 sets the new-reports flag as well as storing the message.
        assertTrue(prefs.getBoolean("PREF_NEW_REPORTS_AVAILABLE", false));
        Cursor c = query(MeteoProvider.meteoUri, "type = 6");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Group 7 is stored as enti1 6.
        assertEquals(6, c.getInt(c.getColumnIndexOrThrow("enti1")));
        // The pushed tipo_punto is stored as location_type.
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("location_type")));
        c.close();
        // level 6 is one of the levels that also put a report on the map
        c = query(MeteoProvider.reportsUri, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The report row gets type 4096 and this user text.
        assertEquals(4096, c.getInt(c.getColumnIndexOrThrow("type")));
        assertEquals("Comune di Itala ME", c.getString(c.getColumnIndexOrThrow("user")));
        c.close();

        Notification n = posted().get(0);
        // The title is taken from the level, and the text is the pushed title.
        assertEquals(service.getString(R.string.title_alerts_notgiall1), title(n));
        assertEquals("Allerta meteo Itala", text(n));
        // The LED type is saved as 2.
        assertEquals(2, prefs.getInt(service.getString(R.string.pref_led_notification_type), 0));

        // the same message again is a duplicate: nothing stored, nothing posted
        service.getSystemService(NotificationManager.class).cancelAll();
        push("type", "6", "message", "<b>Allerta</b> temporali", "title", "Allerta meteo Itala", "date", date,
                "group", "7", "latitude", "38.05", "longitude", "15.42", "tipo_punto", "1");
        // The same push again is a duplicate: the count stays at 1.
        assertEquals(1, count(MeteoProvider.meteoUri, "type = 6"));
        assertTrue(posted().isEmpty());

        // a level whose switch is off (Lazio, off by default) is stored but not posted
        push("type", "6", "message", "Lazio", "title", "Allerta Lazio", "date", date, "group", "3");
        // Group 3 is stored.
        assertEquals(2, count(MeteoProvider.meteoUri, "type = 6"));
        // But its switch is off, so nothing is posted.
        assertTrue(posted().isEmpty());

        // the news level (on by default) keeps the default title and the message, with LED type 1
        push("type", "6", "message", "<b>Notizie</b> dal servizio", "title", "Notizie", "date", date, "group", "5");
        n = posted().get(0);
        assertEquals(service.getString(R.string.title_alerts), title(n));
        // The text is the message with its tags stripped.
        assertEquals("Notizie dal servizio", text(n));
        assertEquals(1, prefs.getInt(service.getString(R.string.pref_led_notification_type), 0));
        // The count stays at 1, so this level adds no report.
        assertEquals(1, count(MeteoProvider.reportsUri, null));

        // the test channel (level 11), once followed, has a title of its own
        select(R.string.pref_enableRed);
        // Group 12 is pushed after its switch was turned on.
        push("type", "6", "message", "Prova", "title", "Prova", "date", date, "group", "12");
        // The notification gets the test channel's own title.
        assertEquals(service.getString(R.string.title_alerts_notred), title(posted().get(0)));
    }

    @Test
    public void newTokenReachesServerAndSubscribes() throws Exception {
        service.onNewToken("tok-123");
        // The token is saved under registration_id.
        assertEquals("tok-123", prefs.getString("registration_id", ""));
        Map<String, String> tokens = StubServer.ensureStarted().getTokens();
        // Sending the token runs on another thread, so the test polls the server for up to about 2
        // seconds.
        for (int i = 0; i < 100 && !tokens.containsKey("tok-123"); i++) {
            Thread.sleep(20);
            tokens = StubServer.ensureStarted().getTokens();
        }
        // The server stores the app version, as text, against the token.
        assertEquals(String.valueOf(token.TokenRegistrar.getAppVersion(service)), tokens.get("tok-123"));
        // Receiving a token also subscribes the app to its topic.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("allarmemeteoit"));
    }
}
