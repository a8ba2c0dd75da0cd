/*
 * Stores reminders in a SQLite table of their own and exposes it as a ContentProvider. The URI is
 * never examined: every query, insert, update and delete goes to the one reminders table, with the
 * caller's selection and arguments passed straight through.
 */
package com.allefen.live;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's show reminders, kept in their own database: rows of _id, episode_id, start_time,
 * metadata, package_name and is_reminder under CONTENT_URI.
 */
public class LocalReminderProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.allefen.live.reminders";
    public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/reminders" );
    private static final String TABLE = "reminders";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate()
    {
        // The helper opens or creates reminders.db on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        helper = new SQLiteOpenHelper( getContext(), "reminders.db", null, 1 )
        {
            @Override
            public void onCreate( SQLiteDatabase db )
            {
                db.execSQL( "CREATE TABLE reminders (_id INTEGER PRIMARY KEY, episode_id TEXT, start_time TEXT, metadata TEXT, "
                        + "package_name TEXT, is_reminder INT)" );
            }

            @Override
            public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
            {
            }
        };
        return true;
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
    {
        // There is no grouping; a null projection returns all six columns.
        return helper.getReadableDatabase().query( TABLE, projection, selection, selectionArgs, null, null, sortOrder );
    }

    @Override
    public String getType( Uri uri )
    {
        // Every URI reports the same directory type, including one with an appended id.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY;
    }

    @Override
    public Uri insert( Uri uri, ContentValues values )
    {
        // With CONFLICT_REPLACE, values carrying an existing _id replace that row instead of
        // failing. The -1 that a failed insert returns is mapped to null.
        long id = helper.getWritableDatabase().insertWithOnConflict( TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE );
        return id < 0 ? null : Uri.withAppendedPath( CONTENT_URI, String.valueOf( id ) );
    }

    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs )
    {
        return helper.getWritableDatabase().delete( TABLE, selection, selectionArgs );
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
    {
        // Returns the number of rows changed; with a null selection, every row is updated.
        return helper.getWritableDatabase().update( TABLE, values, selection, selectionArgs );
    }
}
