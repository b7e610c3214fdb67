/*
 * Backs content URIs with two in-memory SQLite tables so tests can insert and read call-log and
 * phone rows. table() routes each URI by authority: the call-log authority goes to "calls" and
 * every other authority goes to "phones". query() replaces the selection for URIs with a "filter"
 * or "photo" segment, while insert, delete and update pass their arguments straight through.
 * onCreate must run before any other call, because it creates the database and both tables.
 */
package com.talterel.clean.booster.calls;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import java.util.List;

/**
 * Stands in for the system's call-log and contacts providers (the host's part): the rows a test
 * inserts, kept in an in-memory SQLite database. "calls" holds the CallLog.Calls columns; "phones"
 * holds the phone rows of ContactsContract (contact_id, display_name, data1 = number, data15 =
 * photo), answering the phone filter and the contact photo paths too.
 */
public class PhoneDataProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// create(null) gives a database held only in memory, so the rows disappear along with the
		// provider instance.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, duration INTEGER, date INTEGER)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, data15 BLOB)");
		return true;
	}

	private static String table(Uri uri) {
		// Any authority other than the call log, including an unknown one, lands on "phones".
		return CallLog.AUTHORITY.equals(uri.getAuthority()) ? "calls" : "phones";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		// A filter URI replaces the caller's selection and args with an exact match of data1
		// against the last path segment; for example, a path ending in filter/555 queries data1 =
		// '555'.
		if (path.contains("filter")) {
			selection = "data1=?";
			args = new String[]{uri.getLastPathSegment()};
		} else if (path.contains("photo")) {
			selection = "contact_id=?";
			// For a photo URI, the contact id is the second path segment; for example, a path of
			// contacts/7/photo gives contact_id = 7.
			args = new String[]{path.get(1)};
		}
		return db.query(table(uri), projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The row id returned by SQLiteDatabase.insert is appended to the incoming URI; a failed
		// insert returns -1, and that is appended the same way.
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
