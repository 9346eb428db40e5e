/*
 * Stands in for the calendar content provider in tests. onCreate creates an events table in a
 * fresh in-memory database, query and insert pass straight through to that table whatever the uri,
 * and delete and update change nothing.
 */
package com.solravex.notibadge.foriphone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's calendar provider for tests: an events table in an in-memory database, queried
 * with the selection, arguments and order that the caller gives.
 */
public class CalendarStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so its rows go away together with the provider
        // instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, dtstart INTEGER, dtend INTEGER, description TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored; every query reads the events table.
        return db.query("events", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the new row id to the given uri; a failed insert yields -1.
        return ContentUris.withAppendedId(uri, db.insert("events", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports zero rows affected and leaves the table unchanged; update below does the same.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
