/*
 * Tests the PhoneCalendar plugin against Phone's SQLite calendar provider: setUp adds two
 * calendars, and call posts one plugin method and unwraps the first message into its data on
 * success or its error otherwise. The tests cover the permission guard and prompt, the fields
 * listCalendars gives, how addEvent fills defaults, converts all-day dates and stores reminders,
 * how setReminder and deleteEvent change rows, and which occurrences listEvents returns and in
 * what order. Each test launches a new Phone, and the assertions rely on event and calendar ids
 * starting at 1.
 */
package com.drabevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.provider.CalendarContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.TimeZone;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class PhoneCalendarPluginTest {

    /**
     * One day in milliseconds, used for ranges and for the end of an all-day event.
     */
    private static final long DAY = 86_400_000L;
    private static final String REMINDERS = "{\"phone\": \"reminders\"}";

    private Phone phone;

    // Calendars 1 (visible, primary, owner access) and 2 (hidden, contributor, primary null).
    @Before
    public void setUp() throws Exception {
        phone = new Phone().launch();
        // Phone passes every value as a string; the INTEGER columns store them as numbers, and the
        // calendars get ids 1 and 2 in this order, Work with isPrimary left null.
        phone.run("{\"phone\": \"calendar\", \"values\": {\"calendar_displayName\": \"Home\", \"account_name\": \"me\","
                + " \"account_type\": \"LOCAL\", \"isPrimary\": 1, \"calendar_access_level\": 700, \"ownerAccount\": \"me\"}}",
            "{\"phone\": \"calendar\", \"values\": {\"calendar_displayName\": \"Work\", \"account_name\": \"me\","
                + " \"account_type\": \"LOCAL\", \"calendar_access_level\": 500, \"visible\": 0, \"ownerAccount\": \"boss\"}}");
    }

    private void allow() {
        // Grants both calendar permissions without a prompt, for tests that are not about access.
        shadowOf(phone.app.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    private JSONObject call(String method, String options) throws Exception {
        JSONObject reply = phone.run("{\"pluginId\": \"PhoneCalendar\", \"methodName\": \"" + method + "\", \"options\": " + options + "}").get(0);
        // Reads only the first message, which is the reply; a success with no data gives null
        // here.
        return reply.getBoolean("success") ? reply.optJSONObject("data") : reply.getJSONObject("error");
    }

    private JSONArray events(String options) throws Exception {
        return call("listEvents", options).getJSONArray("events");
    }

    @Test
    public void accessIsAskedOnlyWhenNotGrantedAndGuardsTheOtherCalls() throws Exception {
        assertEquals("{\"granted\":false}", call("checkAccess", "{}").toString());
        for (String method : new String[] { "listCalendars", "addEvent", "setReminder", "deleteEvent", "listEvents" }) {
            // Each method rejects with NO_PERMISSION before its options are used, even with a
            // valid calendarId.
            assertEquals("NO_PERMISSION", call(method, "{\"calendarId\": 1}").getString("code"));
        }
        assertEquals("{\"granted\":false}", phone.run("{\"pluginId\": \"PhoneCalendar\", \"methodName\": \"requestAccess\"}",
            "{\"phone\": \"deny\"}").get(0).getJSONObject("data").toString());
        assertEquals("{\"granted\":true}", phone.run("{\"pluginId\": \"PhoneCalendar\", \"methodName\": \"requestAccess\"}",
            "{\"phone\": \"allow\"}").get(0).getJSONObject("data").toString());
        ShadowActivity.PermissionsRequest prompt = shadowOf(phone.app).getLastRequestedPermission();
        assertEquals("{\"granted\":true}", call("requestAccess", "{}").toString());
        // Once granted, requestAccess answers true without a new prompt: the last requested
        // permission is still the same object.
        assertSame(prompt, shadowOf(phone.app).getLastRequestedPermission());
    }

    @Test
    public void listCalendarsGivesEachCalendarsFields() throws Exception {
        allow();
        // primary follows isPrimary, so Work's null reads false; access levels 700 and 500 both
        // count as writable; visible 0 reads false.
        assertEquals("[{\"id\":1,\"name\":\"Home\",\"account\":\"me\",\"accountType\":\"LOCAL\",\"primary\":true,\"writable\":true,"
            + "\"visible\":true,\"owner\":\"me\"},{\"id\":2,\"name\":\"Work\",\"account\":\"me\",\"accountType\":\"LOCAL\","
            + "\"primary\":false,\"writable\":true,\"visible\":false,\"owner\":\"boss\"}]",
            call("listCalendars", "{}").getJSONArray("calendars").toString());
    }

    @Test
    public void addEventStoresTimedAllDayAndRemindedEvents() throws Exception {
        allow();
        long now = System.currentTimeMillis();
        // Given only a calendar, addEvent uses title Event and a one-hour span starting near now,
        // so the event falls in a range that begins a day ago.
        assertEquals(1, call("addEvent", "{\"calendarId\": 1}").getLong("id"));
        JSONObject e = events("{\"from\": " + (now - DAY) + "}").getJSONObject(0);
        assertEquals("Event", e.getString("title"));
        assertEquals(3_600_000L, e.getLong("end") - e.getLong("begin"));

        assertEquals(2, call("addEvent", "{\"calendarId\": 1, \"title\": \"Dentist\", \"start\": 5000, \"end\": 9000, \"reminderMin\": 10}").getLong("id"));
        assertEquals("{\"eventId\":2,\"title\":\"Dentist\",\"begin\":5000,\"end\":9000,\"allDay\":false,\"calendar\":\"Home\",\"calendarId\":1}",
            events("{\"from\": 0, \"to\": 10000}").getJSONObject(0).toString());
        // reminderMin 10 stores one reminder row for event 2 with method 1, the alert method of
        // CalendarContract.Reminders.
        assertEquals("{\"reminders\":[{\"eventId\":2,\"minutes\":10,\"method\":1}]}", phone.run(REMINDERS).get(0).toString());

        TimeZone zone = TimeZone.getDefault();
        try {
            // 23:30 on 2 January 2030 in New York is already the 3rd in UTC; the local date counts
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            call("addEvent", "{\"calendarId\": 1, \"title\": \"Holiday\", \"start\": 1893645000000, \"allDay\": true}");
        } finally {
            // Restored so the rest of this test and other tests run in the original zone.
            TimeZone.setDefault(zone);
        }
        JSONObject holiday = events("{\"from\": 1893456000000, \"to\": 1893800000000}").getJSONObject(0);
        // begin is midnight UTC of the local date, 2 January (1893542400000 is 2030-01-02T00:00Z),
        // not the 3rd of the UTC instant; end is one day later.
        assertEquals(1893542400000L, holiday.getLong("begin"));
        assertEquals(1893542400000L + DAY, holiday.getLong("end"));
        assertEquals(true, holiday.getBoolean("allDay"));
    }

    @Test
    public void addEventWithoutACalendarWritesNothing() throws Exception {
        allow();
        // Missing, negative and string ids are all refused, even the string "1".
        for (String id : new String[] { "", "\"calendarId\": -1, ", "\"calendarId\": \"1\", " }) {
            assertEquals("No calendar chosen", call("addEvent", "{" + id + "\"start\": 5000, \"reminderMin\": 5}").getString("message"));
        }
        assertEquals(0, events("{\"from\": 0}").length());
        // The refused calls wrote no reminder either, though each asked for one.
        assertEquals("{\"reminders\":[]}", phone.run(REMINDERS).get(0).toString());
    }

    @Test
    public void setReminderReplacesOrRemovesAndDeleteEventRemovesTheEvent() throws Exception {
        allow();
        call("addEvent", "{\"calendarId\": 1, \"start\": 5000, \"reminderMin\": 10}");
        call("setReminder", "{\"eventId\": 1, \"reminderMin\": 30}");
        // The reminder is replaced, not joined by a second row.
        assertEquals("{\"reminders\":[{\"eventId\":1,\"minutes\":30,\"method\":1}]}", phone.run(REMINDERS).get(0).toString());
        // A negative reminderMin removes the reminder.
        call("setReminder", "{\"eventId\": 1, \"reminderMin\": -1}");
        assertEquals("{\"reminders\":[]}", phone.run(REMINDERS).get(0).toString());
        call("deleteEvent", "{\"eventId\": 1}");
        assertEquals(0, events("{\"from\": 0}").length());
    }

    @Test
    public void listEventsGivesVisibleOccurrencesInTheRangeEarliestFirst() throws Exception {
        allow();
        long now = System.currentTimeMillis();
        // The hidden event comes first and the last one after the default 14 days
        long[][] events = { { 2, now + 30_000L }, { 1, now + DAY }, { 1, now + 15 * DAY } };
        for (long[] e : events) call("addEvent", "{\"calendarId\": " + e[0] + ", \"start\": " + e[1] + "}");
        JSONArray list = events("{}");
        // The default range drops event 1 (hidden calendar) and event 3 (15 days on), leaving
        // event 2.
        assertEquals(1, list.length());
        assertEquals(2, list.getJSONObject(0).getLong("eventId"));
        // An explicit range from 14 to 16 days on finds event 3.
        assertEquals(3, events("{\"from\": " + (now + 14 * DAY) + ", \"to\": " + (now + 16 * DAY) + "}").getJSONObject(0).getLong("eventId"));

        // 151 more in the window, written latest first
        for (int i = 151; i > 0; i--) {
            ContentValues v = new ContentValues();
            v.put(CalendarContract.Events.CALENDAR_ID, 1);
            v.put(CalendarContract.Events.DTSTART, now + i * 60_000L);
            v.put(CalendarContract.Events.DTEND, now + i * 60_000L + 1);
            // Written straight into the provider, not through the plugin, so no defaults apply;
            // each event lasts 1 ms.
            phone.app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
        }
        list = events("{}");
        // 150 is the cap: of 152 visible events in the default range, the one at 151 minutes and
        // event 2 a day ahead are cut, since the list runs earliest first whatever the insert
        // order.
        assertEquals(150, list.length());
        // The first is at 1 minute and not the hidden event at 30 seconds, so hidden events stay
        // out here too.
        assertEquals(now + 60_000L, list.getJSONObject(0).getLong("begin"));
        assertEquals(now + 150 * 60_000L, list.getJSONObject(149).getLong("begin"));
    }
}
