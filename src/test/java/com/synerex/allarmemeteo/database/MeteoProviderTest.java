/*
 * Tests MeteoProvider through the ContentResolver. The tests cover table and row URIs, insert ids,
 * newest-first ordering, how row URIs narrow updates and deletes, MIME types and the errors for
 * bad URIs. oldDatabase writes an earlier schema straight to the database file. Each upgrade test
 * then checks what the provider does on its first access: which tables it keeps, empties or adds,
 * and which sync flags it sets.
 */
package com.synerex.allarmemeteo.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import sync.DataSyncManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeteoProviderTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The server is reset because an upgrade can start a sync that downloads reports from it.
        StubServer s = StubServer.ensureStarted();
        s.reset();
        // The static sync flag is cleared so a sync from an earlier test doesn't hold up the one
        // an upgrade may start.
        DataSyncManager.inProgress = false;
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * Builds one row for the links table, holding a link and its datetime.
     */
    private static ContentValues link(String link, long datetime) {
        ContentValues v = new ContentValues();
        v.put("link", link);
        v.put("datetime", datetime);
        return v;
    }

    private int count(Uri uri, String selection) {
        // A null projection returns every column; only the row count is used.
        Cursor c = resolver.query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void tableAndRowUris() {
        // Five tables, each paired by index with an integer column that the test writes.
        Uri[] tables = {MeteoProvider.meteoUri, MeteoProvider.reportsUri, MeteoProvider.forecastDailyUri,
                MeteoProvider.forecastHourly3Uri, MeteoProvider.pcMapsLinksUri};
        String[] columns = {"type", "type", "unixtime", "unixtime", "datetime"};
        // Each table starts empty in a fresh test, so its first two inserts get ids 1 and 2.
        for (int t = 0; t < tables.length; t++) {
            ContentValues v = new ContentValues();
            v.put(columns[t], 1);
            Uri first = resolver.insert(tables[t], v);
            v.put(columns[t], 2);
            Uri second = resolver.insert(tables[t], v);
            // The insert returns the table URI with the new row's id appended.
            assertEquals(ContentUris.withAppendedId(tables[t], 2), second);

            // the table answers newest first; a row URI answers its row only
            Cursor c = resolver.query(tables[t], new String[]{"_id"}, null, null, null);
            assertTrue(c.moveToFirst());
            // The first row of an unsorted table query is the newest insert, id 2.
            assertEquals(2, c.getLong(0));
            c.close();
            c = resolver.query(first, new String[]{"_id", columns[t]}, null, null, null);
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(1));
            c.close();

            // a row URI narrows the caller's selection to its row
            ContentValues u = new ContentValues();
            u.put(columns[t], 7);
            // Row 1 holds 1, not 2. The row URI combines the caller's selection with its own id,
            // so no row matches and 0 rows change.
            assertEquals(0, resolver.update(first, u, columns[t] + "=2", null));
            // With no extra selection, exactly row 1 changes to 7.
            assertEquals(1, resolver.update(first, u, null, null));
            assertEquals(1, resolver.delete(second, null, null));
            // Row 2 is gone and row 1 now holds 7, so exactly one row matches.
            assertEquals(1, count(tables[t], columns[t] + "=7"));
            // A table-wide delete with no selection removes the last row and reports 1.
            assertEquals(1, resolver.delete(tables[t], null, null));

            // rows are inserted through the table URI only
            try {
                // A row URI is rejected for insert with an SQLException.
                resolver.insert(first, v);
                fail("insert on " + first);
            } catch (SQLException expected) {
            }
        }

        // Table URIs give a dir type, while row URIs give an item type with the table's name in
        // it.
        assertEquals("vnd.android.cursor.dir/vnd.mdc.meteo", resolver.getType(MeteoProvider.meteoUri));
        assertEquals("vnd.android.cursor.item/vnd.mdc.reports", resolver.getType(Uri.withAppendedPath(MeteoProvider.reportsUri, "3")));
        assertEquals("vnd.android.cursor.item/vnd.mdc.pcmapslinks", resolver.getType(Uri.withAppendedPath(MeteoProvider.pcMapsLinksUri, "3")));
        Uri unknown = Uri.parse("content://com.synerex.provider.meteo/other");
        try {
            // A path the provider doesn't match is rejected with IllegalArgumentException.
            resolver.delete(unknown, null, null);
            fail("delete on " + unknown);
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A row segment that isn't a number is also rejected, even for update.
            resolver.update(Uri.withAppendedPath(MeteoProvider.meteoUri, "x"), new ContentValues(), null, null);
            fail("update on a row URI without a number");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Opens an old database file of the given version, as an earlier install left it. */
    private void oldDatabase(int version, String... sql) {
        // Any file left by an earlier test is removed, so only the given statements shape it.
        context.deleteDatabase("meteomdc.db");
        // The databases directory may not exist yet in a fresh sandbox, so it is created first.
        context.getDatabasePath("meteomdc.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("meteomdc.db"), null);
        for (String s : sql)
            db.execSQL(s);
        // Stores the schema version the provider will find when it next opens this file.
        db.setVersion(version);
        // Closed so the provider opens the file itself on the next query.
        db.close();
    }

    @Test
    public void upgradeFromVersion1RebuildsTablesAndSyncsReports() throws Exception {
        oldDatabase(1, "create table meteo (_id integer primary key autoincrement, info TEXT)",
                "create table reports (_id integer primary key autoincrement, type INTEGER)",
                "insert into meteo (info) values ('old')");
        // Set false first, so the assertion below shows that the upgrade set it back to true.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_NEVER_DOWNLOADED_LIST", false).commit();

        // This first query opens the file; the old bulletin row is gone from meteo.
        assertEquals(0, count(MeteoProvider.meteoUri, null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_NEVER_DOWNLOADED_LIST", false));
        // every table of the current schema is there
        ContentValues day = new ContentValues();
        // Each insert below throws if its table is missing, so three successful inserts prove the
        // tables exist.
        day.put("unixtime", 1);
        resolver.insert(MeteoProvider.forecastDailyUri, day);
        resolver.insert(MeteoProvider.forecastHourly3Uri, day);
        resolver.insert(MeteoProvider.pcMapsLinksUri, link("http://x", 1));
        // the emptied reports table is filled again from the server
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, running the main looper each round, until the sync puts a
        // report into the emptied table.
        while (count(MeteoProvider.reportsUri, null) == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(count(MeteoProvider.reportsUri, null) > 0);
    }

    @Test
    public void upgradeFromVersion2AddsTheLinksTable() {
        oldDatabase(2, "create table meteo (_id integer primary key autoincrement, info TEXT)",
                "create table reports (_id integer primary key autoincrement, type INTEGER)");
        // Version 2 had no links table, so this insert succeeds only because the upgrade created
        // it.
        resolver.insert(MeteoProvider.pcMapsLinksUri, link("http://x", 1));
        assertEquals(1, count(MeteoProvider.pcMapsLinksUri, null));
        // The upgrade may start background work, so the test waits for it to finish before ending.
        testsupport.BackgroundWork.awaitEnd();
    }

    @Test
    public void upgradeFromVersion12KeepsReportsAndDropsAlerts() {
        oldDatabase(12, "create table meteo (_id integer primary key autoincrement, info TEXT)",
                "create table reports (_id integer primary key autoincrement, type INTEGER,severity INTEGER,latitude FLOAT,longitude FLOAT,datetime INTEGER,user TEXT,location TEXT,dbid INTEGER,photofile TEXT)",
                "insert into meteo (info) values ('old')",
                "insert into reports (type) values (5)");

        assertEquals(0, count(MeteoProvider.meteoUri, null));
        // The reports row with type 5 survives, since this upgrade keeps the reports table.
        assertEquals(1, count(MeteoProvider.reportsUri, "type=5"));
        // The links table exists but is empty.
        assertEquals(0, count(MeteoProvider.pcMapsLinksUri, null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_NEVER_DOWNLOADED_LIST", false));
        // Unlike the version 1 upgrade, this one requests the list through the flag but leaves no
        // sync running.
        assertFalse(DataSyncManager.inProgress);
    }
}
