/*
 * Gives JavaScript access to the device calendar: checking and requesting permission, listing
 * calendars, adding and deleting events, replacing an event's reminders, and listing event
 * occurrences in a time window. Every data method first passes `ready`, which rejects with
 * "NO_PERMISSION" unless the calendar permission alias is granted. Numeric arguments go through
 * `readNumber`, which accepts only JSON numbers and falls back otherwise. All reads and writes go
 * through the content resolver, and exceptions become rejections whose message ends with the
 * exception's own text.
 */
package com.drabevel.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads and writes the device's own calendar through CalendarProvider.
 */
@CapacitorPlugin(
    name = "PhoneCalendar",
    permissions = @Permission(
        alias = "calendar",
        strings = { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }
    )
)
public class PhoneCalendarPlugin extends Plugin {

    // Any JSON number is accepted and truncated by `longValue`, so 1.9 becomes 1; a string such as
    // "5", or a missing key, yields `fallback`.
    private static long readNumber(PluginCall call, String key, long fallback) {
        Object raw = call.getData().opt(key);
        return (raw instanceof Number) ? ((Number) raw).longValue() : fallback;
    }

    // ---- permission --------------------------------------------------------

    private boolean granted() {
        // The alias covers both read and write calendar permissions, and only the `GRANTED` state
        // counts.
        return getPermissionState("calendar") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void checkAccess(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", granted());
        call.resolve(out);
    }

    @PluginMethod
    public void requestAccess(PluginCall call) {
        // When access is already granted, the call is answered without a prompt; otherwise
        // `accessResult` answers after the dialog. Both paths resolve with `{granted}` and never
        // reject.
        if (granted()) { checkAccess(call); return; }
        requestPermissionForAlias("calendar", call, "accessResult");
    }

    @PermissionCallback
    private void accessResult(PluginCall call) {
        checkAccess(call);
    }

    private boolean ready(PluginCall call) {
        // On false the call is already rejected, so callers must return without touching it.
        if (!granted()) { call.reject("Calendar access is not allowed", "NO_PERMISSION"); return false; }
        return true;
    }

    private ContentResolver cr() {
        return getContext().getContentResolver();
    }

    // ---- calendars ---------------------------------------------------------

    @PluginMethod
    public void listCalendars(PluginCall call) {
        if (!ready(call)) return;

        // The cursor is read by position, so this order must match indices 0 to 7 below.
        String[] proj = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.OWNER_ACCOUNT
        };

        JSArray out = new JSArray();
        // A null cursor produces an empty list rather than an error.
        try (Cursor c = cr().query(CalendarContract.Calendars.CONTENT_URI, proj, null, null, null)) {
            while (c != null && c.moveToNext()) {
                JSObject o = new JSObject();
                o.put("id", c.getLong(0));
                o.put("name", c.getString(1));
                o.put("account", c.getString(2));
                o.put("accountType", c.getString(3));
                // A null primary column counts as false.
                o.put("primary", !c.isNull(4) && c.getInt(4) == 1);
                // A calendar counts as writable when its access level is at least contributor.
                o.put("writable", c.getInt(5) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR);
                o.put("visible", c.getInt(6) == 1);
                o.put("owner", c.getString(7));
                out.put(o);
            }
        } catch (Exception e) {
            call.reject("Couldn't read calendars: " + e.getMessage());
            return;
        }
        JSObject res = new JSObject();
        res.put("calendars", out);
        call.resolve(res);
    }

    // ---- events ------------------------------------------------------------

    @PluginMethod
    public void addEvent(PluginCall call) {
        if (!ready(call)) return;
        try {
            // A missing or negative id rejects before anything is written.
            long calendarId = readNumber(call, "calendarId", -1);
            if (calendarId < 0) { call.reject("No calendar chosen"); return; }

            boolean allDay = call.getBoolean("allDay", false);
            // Defaults are the current time and one hour after the start; for example, a start of
            // 1,000,000 alone gives an end of 4,600,000.
            long start = readNumber(call, "start", System.currentTimeMillis());
            long end = readNumber(call, "end", start + DateUtils.HOUR_IN_MILLIS);

            ContentValues ev = new ContentValues();
            ev.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            ev.put(CalendarContract.Events.TITLE, call.getString("title", "Event"));
            ev.put(CalendarContract.Events.DESCRIPTION, call.getString("description", "Added by Top Six"));

            if (allDay) {
                // All-day events are stored as one whole day starting at UTC midnight.
                Calendar local = Calendar.getInstance();
                local.setTimeInMillis(start);
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utc.clear();
                utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE));
                long s = utc.getTimeInMillis();
                long e = s + DateUtils.DAY_IN_MILLIS;
                ev.put(CalendarContract.Events.DTSTART, s);
                ev.put(CalendarContract.Events.DTEND, e);
                ev.put(CalendarContract.Events.ALL_DAY, 1);
                ev.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
            } else {
                ev.put(CalendarContract.Events.DTSTART, start);
                ev.put(CalendarContract.Events.DTEND, end);
                ev.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            }

            Uri uri = cr().insert(CalendarContract.Events.CONTENT_URI, ev);
            if (uri == null) { call.reject("The phone's calendar didn't accept the event"); return; }
            // The new event's id is the last path segment of the returned URI.
            long eventId = Long.parseLong(uri.getLastPathSegment());

            // A missing or negative value skips the reminder; the event is still kept.
            int reminderMin = (int) readNumber(call, "reminderMin", -1);
            if (reminderMin >= 0) insertReminder(eventId, reminderMin);

            JSObject res = new JSObject();
            res.put("id", eventId);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Couldn't add the event: " + e.getMessage());
        }
    }

    // Writes one alert reminder; the returned URI is ignored, and exceptions reach the caller's
    // catch block.
    private void insertReminder(long eventId, int minutesBefore) {
        ContentValues r = new ContentValues();
        r.put(CalendarContract.Reminders.EVENT_ID, eventId);
        r.put(CalendarContract.Reminders.MINUTES, minutesBefore);
        r.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        cr().insert(CalendarContract.Reminders.CONTENT_URI, r);
    }

    @PluginMethod
    public void setReminder(PluginCall call) {
        if (!ready(call)) return;
        try {
            long eventId = readNumber(call, "eventId", -1);
            // All reminders of the event are deleted first, so a negative `reminderMin` just
            // clears them without adding a new one.
            int minutesBefore = (int) readNumber(call, "reminderMin", -1);
            // Drop whatever was there and write the one the user chose.
            cr().delete(CalendarContract.Reminders.CONTENT_URI,
                CalendarContract.Reminders.EVENT_ID + "=?", new String[]{ String.valueOf(eventId) });
            if (minutesBefore >= 0) insertReminder(eventId, minutesBefore);
            call.resolve();
        } catch (Exception e) {
            call.reject("Couldn't change the reminder: " + e.getMessage());
        }
    }

    @PluginMethod
    public void deleteEvent(PluginCall call) {
        if (!ready(call)) return;
        try {
            long eventId = readNumber(call, "eventId", -1);
            // The event id is appended to the Events URI, so the delete targets that single row.
            cr().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
            call.resolve();
        } catch (Exception e) {
            call.reject("Couldn't delete the event: " + e.getMessage());
        }
    }

    @PluginMethod
    public void listEvents(PluginCall call) {
        if (!ready(call)) return;

        long from = readNumber(call, "from", System.currentTimeMillis());
        // The default window runs from now to fourteen days later.
        long to = readNumber(call, "to", from + 14 * DateUtils.DAY_IN_MILLIS);

        // Instances expands recurring events into the concrete occurrences that
        // fall inside the requested range.
        Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the range as two path segments, begin first and then end, both
        // in epoch milliseconds.
        ContentUris.appendId(b, from);
        ContentUris.appendId(b, to);

        String[] proj = {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.EVENT_LOCATION
        };

        JSArray out = new JSArray();
        // Only occurrences from visible calendars are returned, earliest first.
        try (Cursor c = cr().query(b.build(), proj,
                CalendarContract.Instances.VISIBLE + "=1", null, "begin ASC")) {
            int cap = 150; // at most 150 occurrences are returned
            // `cap-- > 0` is checked after `moveToNext`, so at most 150 rows are read; a 151st row
            // is moved to but not added.
            while (c != null && c.moveToNext() && cap-- > 0) {
                JSObject o = new JSObject();
                o.put("eventId", c.getLong(0));
                o.put("title", c.getString(1));
                o.put("begin", c.getLong(2));
                o.put("end", c.getLong(3));
                o.put("allDay", c.getInt(4) == 1);
                o.put("calendar", c.getString(5));
                o.put("calendarId", c.getLong(6));
                o.put("location", c.getString(7));
                out.put(o);
            }
        } catch (Exception e) {
            call.reject("Couldn't read events: " + e.getMessage());
            return;
        }
        JSObject res = new JSObject();
        res.put("events", out);
        call.resolve(res);
    }
}
