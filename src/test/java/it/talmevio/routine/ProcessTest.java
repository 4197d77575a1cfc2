package it.talmevio.routine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules of Engine.process that the reminders rest on. */
public class ProcessTest extends Base {
    static final long MINUTE = 60_000L;

    long alarm() { return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime; }

    @Test public void repeatsNoSoonerThanFifteenMinutes() throws Exception {
        store(new JSONArray(), item("denti", "routine", now()).put("repeat", 5 * MINUTE));
        long start = now();
        Engine.process(app);
        assertNotNull(shown("denti"));
        assertEquals(start + 15 * MINUTE, alarm());
    }

    @Test public void quietWindowAndSnoozeHoldOff() throws Exception {
        long start = now();
        store(new JSONArray().put(new JSONArray().put(start - MINUTE).put(start + 20 * MINUTE)), item("latte", "snack", start));
        Engine.process(app);
        assertNull(shown("latte"));
        assertEquals(start + 20 * MINUTE, alarm());
        later(20 * MINUTE);
        fireAlarm();
        assertNotNull(shown("latte"));

        Engine.snooze(app, "latte", 10);
        drain();
        assertNull(shown("latte"));
        assertEquals(now() + 10 * MINUTE, alarm());
        later(10 * MINUTE);
        fireAlarm();
        assertNotNull(shown("latte"));
    }

    @Test public void expiryAndValidUntilCancel() throws Exception {
        store(new JSONArray(), item("pane", "snack", now()).put("expires", now() + MINUTE), item("acqua", "snack", now()));
        Engine.process(app);
        assertNotNull(shown("pane"));
        assertNotNull(shown("acqua"));
        later(MINUTE);
        fireAlarm();
        assertNull(shown("pane"));
        assertNotNull(shown("acqua"));

        JSONObject snap = new JSONObject(Engine.prefs(app).getString("snapshot", "")).put("valid_until", now());
        Engine.prefs(app).edit().putString("snapshot", snap.toString()).apply();
        Engine.process(app);
        assertNull(shown("acqua"));
    }
}
