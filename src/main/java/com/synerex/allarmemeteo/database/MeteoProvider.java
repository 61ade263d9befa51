/*
 * A content provider that exposes five SQLite tables from a single database file through content
 * URIs: meteo, pc_maps_links, reports, forecast_daily and forecast_hourly3. Each table has a
 * collection URI and an item URI ending in a numeric id. Delete and update dispatch on UriMatcher
 * codes, while insert and query compare the URI against the public Uri constants. Every write
 * notifies observers through the content resolver, and each query cursor is registered for
 * notifications on the URI it was queried with. A nested helper creates the schema at version 13
 * and, on upgrade, rebuilds tables according to the old version, sets a preference flag and, for
 * versions 1 and 2, calls a report sync.
 */
package com.synerex.allarmemeteo.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import sync.DataSyncManager;

public class MeteoProvider extends ContentProvider {

	/**
	 * Collection URIs for clients. Insert accepts only these exact URIs, and query uses them to
	 * pick a table. Their authority is the same one registered in uriMatcher below.
	 */
	public static final Uri meteoUri = Uri.parse("content://com.synerex.provider.meteo/meteo");
	public static final Uri pcMapsLinksUri = Uri.parse("content://com.synerex.provider.meteo/pc_maps_links");
	public static final Uri reportsUri = Uri.parse("content://com.synerex.provider.meteo/reports");
	public static final Uri forecastDailyUri = Uri.parse("content://com.synerex.provider.meteo/forecast_daily");
	public static final Uri forecastHourly3Uri = Uri.parse("content://com.synerex.provider.meteo/forecast_hourly3");
	/**
	 * Set in onCreate. Every operation asks it for a writable database, so no operation can run
	 * before onCreate.
	 */
	DatabaseHelper dbHelper;

	private static final UriMatcher uriMatcher;
	static {
		// Odd codes are collection URIs and even codes are item URIs. The "#" wildcard matches
		// only digits, and any URI that matches nothing yields NO_MATCH (-1), which falls to the
		// default branches.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH); 
		uriMatcher.addURI("com.synerex.provider.meteo", "meteo", 1);
		uriMatcher.addURI("com.synerex.provider.meteo", "meteo/#", 2);
		uriMatcher.addURI("com.synerex.provider.meteo", "reports", 3);
		uriMatcher.addURI("com.synerex.provider.meteo", "reports/#", 4);
		uriMatcher.addURI("com.synerex.provider.meteo", "forecast_daily", 5);
		uriMatcher.addURI("com.synerex.provider.meteo", "forecast_daily/#", 6);
		uriMatcher.addURI("com.synerex.provider.meteo", "forecast_hourly3", 7);
		uriMatcher.addURI("com.synerex.provider.meteo", "forecast_hourly3/#", 8);
		uriMatcher.addURI("com.synerex.provider.meteo", "pc_maps_links", 9);
		uriMatcher.addURI("com.synerex.provider.meteo", "pc_maps_links/#", 10);
	}

	/**
	 * Item codes prepend "_id=<id>" to the caller's selection and then fall through, with no
	 * break, into the matching collection case. For example, reports/7 with selection "type=?"
	 * deletes from reports WHERE "_id=7 AND (type=?)". A collection URI with a null selection
	 * deletes every row in the table.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowsDeleted = 0;
		String id;
		switch (uriMatcher.match(uri)) {
		case 2:
			// For a path such as "meteo/5", getPathSegments() returns ["meteo", "5"], so index 1
			// holds the id.
			id = uri.getPathSegments().get(1);
			// The parentheses keep an OR inside the caller's selection from escaping the id
			// restriction.
			selection = "_id="+id+(!TextUtils.isEmpty(selection)?" AND ("+selection+")":""); 
		case 1:
			rowsDeleted = db.delete("meteo", selection, selectionArgs);
			break;
		case 4:
			id = uri.getPathSegments().get(1);
			selection = "_id="+id+(!TextUtils.isEmpty(selection)?" AND ("+selection+")":""); 
		case 3:
			rowsDeleted = db.delete("reports", selection, selectionArgs);
			break;	
		case 6:
			id = uri.getPathSegments().get(1);
			selection = "_id="+id+(!TextUtils.isEmpty(selection)?" AND ("+selection+")":""); 
		case 5:
			rowsDeleted = db.delete("forecast_daily", selection, selectionArgs);
			break;
		case 8:
			id = uri.getPathSegments().get(1);
			selection = "_id="+id+(!TextUtils.isEmpty(selection)?" AND ("+selection+")":""); 
		case 7:
			rowsDeleted = db.delete("forecast_hourly3", selection, selectionArgs);
			break;
		case 10:
			id = uri.getPathSegments().get(1);
			selection = "_id="+id+(!TextUtils.isEmpty(selection)?" AND ("+selection+")":""); 
		case 9:
			rowsDeleted = db.delete("pc_maps_links", selection, selectionArgs);
			break;	
		default: 
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Observers are notified with the URI exactly as passed, even when no rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	/**
	 * Returns a dir MIME type for collection codes and an item MIME type for id codes. Any other
	 * URI throws.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.mdc.meteo";
		case 2:
			return "vnd.android.cursor.item/vnd.mdc.meteo";
		case 3:
			return "vnd.android.cursor.dir/vnd.mdc.reports";
		case 4:
			return "vnd.android.cursor.item/vnd.mdc.reports";
		case 5:
			return "vnd.android.cursor.dir/vnd.mdc.forecastdaily";
		case 6:
			return "vnd.android.cursor.item/vnd.mdc.forecastdaily";
		case 7:
			return "vnd.android.cursor.dir/vnd.mdc.forecasthourly3";
		case 8:
			return "vnd.android.cursor.item/vnd.mdc.forecasthourly3";
		case 9:
			return "vnd.android.cursor.dir/vnd.mdc.pcmapslinks";
		case 10:
			return "vnd.android.cursor.item/vnd.mdc.pcmapslinks";	
		default: 
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * The table is chosen by exact string comparison with the collection constants. An item URI
	 * such as meteo/5 matches none of them and is rejected with SQLException.
	 */
	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String table_name = ""; 

		if(_uri.compareTo(meteoUri) == 0) {
			table_name = "meteo";
		} else if(_uri.compareTo(pcMapsLinksUri) == 0) {
			table_name = "pc_maps_links";
		} else if(_uri.compareTo(reportsUri) == 0) {
			table_name = "reports";
		} else if(_uri.compareTo(forecastDailyUri) == 0) {
			table_name = "forecast_daily";
		} else if(_uri.compareTo(forecastHourly3Uri) == 0) {
			table_name = "forecast_hourly3";
		} else {
			throw new SQLException("Failed to insert row into " + _uri);
		}

		// SQLiteDatabase.insert returns -1 on error, so any rowID that is not positive ends in the
		// SQLException below.
		long rowID = db.insert(table_name,null,_initialValues);
		if(rowID>0) { 
			// The new row's URI is the collection URI with the id appended; for example, rowID 12
			// inserted through reportsUri gives reports/12. Observers of the collection URI also
			// hear this notification, because cursors register for descendants.
			Uri uri = ContentUris.withAppendedId(_uri,rowID);
			getContext().getContentResolver().notifyChange(uri, null);
			return uri; 
		} throw new SQLException("Failed to insert row into " + _uri); 
	}

	/**
	 * Only builds the helper. The database file opens lazily on the first getWritableDatabase
	 * call, and that call runs the helper's onCreate or onUpgrade.
	 */
	@Override
	public boolean onCreate() {
		Context context = getContext();
		// Version 13 is the value that onUpgrade receives as newVersion. A stored oldVersion of 13
		// matches none of its branches.
		dbHelper  = new DatabaseHelper(context,"meteomdc.db",null,13); 
		return true; 
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The table is picked by exact match on a collection URI. An item URI's case below picks
		// its table and adds the id as a WHERE clause through appendWhere.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The builder starts with no table. For a URI that matches neither block below, no table
		// is set before query runs.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		if(uri.compareTo(meteoUri) == 0) {
			queryBuilder.setTables("meteo");
		} else if(uri.compareTo(pcMapsLinksUri) == 0) {
			queryBuilder.setTables("pc_maps_links");
		} else if(uri.compareTo(reportsUri) == 0) {
			queryBuilder.setTables("reports");
		} else if(uri.compareTo(forecastDailyUri) == 0) {
			queryBuilder.setTables("forecast_daily");
		} else if(uri.compareTo(forecastHourly3Uri) == 0) {
			queryBuilder.setTables("forecast_hourly3");
		}

		// Collection URIs produce odd codes, which have no case here, so the table chosen above
		// stays. Item URIs set their table and an id restriction.
		switch(uriMatcher.match(uri)) {
		case 2:
			queryBuilder.setTables("meteo");
			queryBuilder.appendWhere("_id="+uri.getPathSegments().get(1));
			break;
		case 4:
			queryBuilder.setTables("reports");
			queryBuilder.appendWhere("_id="+uri.getPathSegments().get(1));
			break;
		case 6:
			queryBuilder.setTables("forecast_daily");
			queryBuilder.appendWhere("_id="+uri.getPathSegments().get(1));
			break;
		case 8:
			queryBuilder.setTables("forecast_hourly3");
			queryBuilder.appendWhere("_id="+uri.getPathSegments().get(1));
			break;
		case 10:
			queryBuilder.setTables("pc_maps_links");
			queryBuilder.appendWhere("_id="+uri.getPathSegments().get(1));
			break;
		}

		// Collection URIs with no sort order default to "_id DESC", which lists the newest
		// autoincrement rows first. Item URIs keep a null order.
		if(TextUtils.isEmpty(sortOrder) && (uri.compareTo(meteoUri) == 0 || uri.compareTo(pcMapsLinksUri) == 0 || uri.compareTo(reportsUri) == 0 || uri.compareTo(forecastDailyUri) == 0 || uri.compareTo(forecastHourly3Uri) == 0)) sortOrder = "_id DESC";
		else if(TextUtils.isEmpty(sortOrder)) sortOrder = null;

		// SQLiteQueryBuilder ANDs the appendWhere clause with the caller's selection; for example,
		// reports/7 with selection "type=?" runs WHERE _id=7 AND (type=?). Grouping and having are
		// not used.
		Cursor c =  queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Notifications on this URI or on any descendant, such as the item URIs passed by insert,
		// tell holders of this cursor to requery.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c; 
	}

	/**
	 * Follows the same pattern as delete: item codes build an "_id=<id> AND (selection)" clause
	 * and fall through to the collection case. Returns the number of rows changed, and a null
	 * selection updates every row of the table.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		String id;
		switch(uriMatcher.match(uri)) {
		case 2:
			id = uri.getPathSegments().get(1);
			selection = "_id="+id+(!TextUtils.isEmpty(selection)?" AND ("+selection+")":""); 
		case 1:
			count= db.update("meteo", values,selection,selectionArgs);
			break;
		case 4:
			id = uri.getPathSegments().get(1);
			selection = "_id="+id+(!TextUtils.isEmpty(selection)?" AND ("+selection+")":""); 
		case 3:
			count= db.update("reports", values,selection,selectionArgs);
			break;
		case 6:
			id = uri.getPathSegments().get(1);
			selection = "_id="+id+(!TextUtils.isEmpty(selection)?" AND ("+selection+")":""); 
		case 5:
			count= db.update("forecast_daily", values,selection,selectionArgs);
			break;	
		case 8:
			id = uri.getPathSegments().get(1);
			selection = "_id="+id+(!TextUtils.isEmpty(selection)?" AND ("+selection+")":""); 
		case 7:
			count= db.update("forecast_hourly3", values,selection,selectionArgs);
			break;
		case 10:
			id = uri.getPathSegments().get(1);
			selection = "_id="+id+(!TextUtils.isEmpty(selection)?" AND ("+selection+")":""); 
		case 9:
			count= db.update("pc_maps_links", values,selection,selectionArgs);
			break;	
		default: 
			throw new IllegalArgumentException("Unknown URI " + uri); 
		}
		// Observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Keeps the Context because onUpgrade needs it for the report sync call and the default
	 * SharedPreferences.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		Context context;
		public DatabaseHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			this.context = context;
		}

		/**
		 * Runs only for a new database file and creates all five tables at the current schema. The
		 * same DDL strings are repeated in onUpgrade, so a column change must be made in both
		 * places.
		 */
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL("create table meteo (_id integer primary key autoincrement, info TEXT,datetime INTEGER,type INTEGER,title TEXT,enti1 INTEGER,latitude FLOAT,longitude FLOAT,location_type INTEGER);");
			_db.execSQL("create table pc_maps_links (_id integer primary key autoincrement, link TEXT,datetime INTEGER);");
			_db.execSQL("create table reports (_id integer primary key autoincrement, type INTEGER,severity INTEGER,latitude FLOAT,longitude FLOAT,datetime INTEGER,user TEXT,location TEXT,dbid INTEGER,photofile TEXT);");
			_db.execSQL("create table forecast_daily (_id integer primary key autoincrement, unixtime INTEGER,date TEXT,mintemp FLOAT,maxtemp FLOAT,pressure FLOAT,humidity FLOAT,weatherid INTEGER,maindescription TEXT,description TEXT,icon TEXT,winddirection FLOAT,windspeed FLOAT,clouds FLOAT,rain FLOAT,snow FLOAT);");
			_db.execSQL("create table forecast_hourly3 (_id integer primary key autoincrement, unixtime INTEGER,date TEXT,mintemp FLOAT,maxtemp FLOAT,pressure FLOAT,humidity FLOAT,weatherid INTEGER,maindescription TEXT,description TEXT,icon TEXT,winddirection FLOAT,windspeed FLOAT,clouds FLOAT,rain FLOAT,snow FLOAT);");
		}

		/**
		 * Each branch takes its old version straight to the current schema, with no chaining from
		 * one branch to the next. Rebuilt tables are dropped and lose their rows, while tables
		 * that are not touched keep their data.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
			Log.w("MdcMeteoProvider", "Upgrading database from version " + oldVersion + " to " + newVersion);
			// Drops meteo and reports, then calls onCreate to create all five tables.
			if(oldVersion < 1)
			{
				_db.execSQL("DROP TABLE IF EXISTS meteo");
				_db.execSQL("DROP TABLE IF EXISTS reports");
				onCreate(_db);
			}
			else if(oldVersion == 1)
			{	
				// Version 1 has no forecast tables, so they are created here without a drop.
				_db.execSQL("create table forecast_daily (_id integer primary key autoincrement, unixtime INTEGER,date TEXT,mintemp FLOAT,maxtemp FLOAT,pressure FLOAT,humidity FLOAT,weatherid INTEGER,maindescription TEXT,description TEXT,icon TEXT,winddirection FLOAT,windspeed FLOAT,clouds FLOAT,rain FLOAT,snow FLOAT);");
				_db.execSQL("create table forecast_hourly3 (_id integer primary key autoincrement, unixtime INTEGER,date TEXT,mintemp FLOAT,maxtemp FLOAT,pressure FLOAT,humidity FLOAT,weatherid INTEGER,maindescription TEXT,description TEXT,icon TEXT,winddirection FLOAT,windspeed FLOAT,clouds FLOAT,rain FLOAT,snow FLOAT);");

				// version 1 also goes through the version 2 steps
				_db.execSQL("DROP TABLE IF EXISTS reports");
				_db.execSQL("create table reports (_id integer primary key autoincrement, type INTEGER,severity INTEGER,latitude FLOAT,longitude FLOAT,datetime INTEGER,user TEXT,location TEXT,dbid INTEGER,photofile TEXT);");

				// Called right after reports has been rebuilt empty and before the meteo tables
				// are touched, with the same arguments as in the version 2 branch.
				DataSyncManager.syncReports(context, true, 0);

				_db.execSQL("DROP TABLE IF EXISTS meteo");
				_db.execSQL("create table meteo (_id integer primary key autoincrement, info TEXT,datetime INTEGER,type INTEGER,title TEXT,enti1 INTEGER,latitude FLOAT,longitude FLOAT,location_type INTEGER);");
				_db.execSQL("create table pc_maps_links (_id integer primary key autoincrement, link TEXT,datetime INTEGER);");

				// After meteo has been rebuilt empty, PREF_NEVER_DOWNLOADED_LIST is set to true in
				// the default preferences. commit() writes the preference synchronously.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("PREF_NEVER_DOWNLOADED_LIST", true);
				edit.commit();
			}
			else if(oldVersion == 2)
			{
				// Version 2 already has the forecast tables and keeps them as they are. Only
				// reports, meteo and pc_maps_links are rebuilt here.
				_db.execSQL("DROP TABLE IF EXISTS reports");
				_db.execSQL("create table reports (_id integer primary key autoincrement, type INTEGER,severity INTEGER,latitude FLOAT,longitude FLOAT,datetime INTEGER,user TEXT,location TEXT,dbid INTEGER,photofile TEXT);");

				DataSyncManager.syncReports(context, true, 0);

				_db.execSQL("DROP TABLE IF EXISTS meteo");
				_db.execSQL("create table meteo (_id integer primary key autoincrement, info TEXT,datetime INTEGER,type INTEGER,title TEXT,enti1 INTEGER,latitude FLOAT,longitude FLOAT,location_type INTEGER);");
				_db.execSQL("create table pc_maps_links (_id integer primary key autoincrement, link TEXT,datetime INTEGER);");
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("PREF_NEVER_DOWNLOADED_LIST", true);
				edit.commit();
			}
			else if(oldVersion == 3 || oldVersion == 4 || oldVersion == 5 || oldVersion == 6 || oldVersion == 7 || oldVersion == 8 || oldVersion == 9 || oldVersion == 10 || oldVersion == 11 || oldVersion == 12)
			{
				_db.execSQL("DROP TABLE IF EXISTS meteo");
				_db.execSQL("create table meteo (_id integer primary key autoincrement, info TEXT,datetime INTEGER,type INTEGER,title TEXT,enti1 INTEGER,latitude FLOAT,longitude FLOAT,location_type INTEGER);");
				_db.execSQL("create table pc_maps_links (_id integer primary key autoincrement, link TEXT,datetime INTEGER);");
				
				// Sets the same PREF_NEVER_DOWNLOADED_LIST flag as the other branches, because
				// meteo is empty again after the rebuild.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("PREF_NEVER_DOWNLOADED_LIST", true);
				edit.commit();
			}
		}

	}

}
