/*
 * Stores name/value rows (_id, NAME, INFO) in one SQLite table and exposes them through the
 * ContentProvider calls. onCreate only builds the open helper; the database file is created on the
 * first read or write, and the table is created at that point. query, insert, update and delete
 * all pass their selection straight to that one table, whatever the URI.
 */
package com.solvolio.health;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * content://com.solvolio.info/UrlProvider: name/value rows (_id, NAME, INFO) kept in SQLite, such
 * as the logged-in uid, the last alert answer and the login code.
 */
public class UrlProvider extends ContentProvider {
	private static final String TABLE = "UrlProvider";
	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// The helper opens "info.db" lazily, so this call does no disk work and onCreate can
		// always report success.
		mHelper = new SQLiteOpenHelper(getContext(), "info.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, INFO TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The URI is not looked at, so every URI this provider receives reads the same table.
		return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, and that number is
		// appended to the URI as given; for example, row 5 gives ".../UrlProvider/5".
		return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert(TABLE, null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}
}
