// Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric
// lacks: keeps calendars, events and reminders in SQLite under CalendarContract's column names and
// answers Instances/when/<begin>/<end> with each event that overlaps the range once (no recurrence).
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class CalendarProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT,"
            + " account_type TEXT, isPrimary INTEGER, calendar_access_level INTEGER NOT NULL DEFAULT 0,"
            + " visible INTEGER NOT NULL DEFAULT 1, ownerAccount TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
            + " dtstart INTEGER, dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT, eventLocation TEXT)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
        db.execSQL("CREATE VIEW instances AS SELECT e._id, e._id AS event_id, e.title, e.dtstart AS begin,"
            + " e.dtend AS end, e.allDay, c.calendar_displayName, e.calendar_id, e.eventLocation, c.visible"
            + " FROM events e JOIN calendars c ON c._id = e.calendar_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (!path.get(0).equals("instances")) {
            return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }
        // instances/when/<begin>/<end>: the range comes first, then the caller's own selection
        String[] args = new String[2 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = path.get(3);
        args[1] = path.get(2);
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 2, selectionArgs.length);
        String where = "begin <= ? AND end >= ?" + (selection == null ? "" : " AND (" + selection + ")");
        return db.query("instances", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1) return db.delete(path.get(0), selection, selectionArgs);
        // events/<id>: its reminders go with it
        String[] id = { path.get(1) };
        db.delete("reminders", "event_id = ?", id);
        return db.delete("events", "_id = ?", id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw here, whereas Android's calendar provider updates rows.
        throw new UnsupportedOperationException("update");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type here, unlike Android's calendar provider, which gives one for its content
        // URIs.
        return null;
    }
}
