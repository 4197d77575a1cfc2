package it.talmevio.routine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * What the tests share: a fresh avatar state, waiting for Engine.IO and the main looper, a snapshot.
 * The app's package is instrumented so that its System.currentTimeMillis() reads Robolectric's
 * clock, which the tests advance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "it.talmevio.routine")
public abstract class Base {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    final JobScheduler jobs = app.getSystemService(JobScheduler.class);

    @Before public void reset() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // AvatarOverlay's static state outlives a test.
        AvatarOverlay.queue.clear();
        AvatarOverlay.current = null; AvatarOverlay.ticket = 0; AvatarOverlay.dialog = null; AvatarOverlay.window = null;
        AvatarOverlay.outside = false; AvatarOverlay.receiverRegistered = false; AvatarOverlay.app = null;
        AvatarOverlay.foreground = new WeakReference<>(null);
    }

    MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    Notification shown(String id) { return shadowOf(notifications).getNotification(id, 100); }

    /** Work hops between Engine.IO and the main thread: lets both settle. */
    static void drain() throws Exception {
        for (int i = 0; i < 4; i++) {
            Engine.IO.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void later(long ms) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        drain();
    }

    /** The app's clock: in PAUSED mode, Robolectric's System.currentTimeMillis() is the uptime. */
    static long now() { return SystemClock.uptimeMillis(); }

    static JSONObject item(String id, String kind, long due) throws Exception {
        return new JSONObject().put("id", id).put("kind", kind).put("title", "Titolo " + id)
            .put("text", "Testo " + id).put("date", "2026-12-18").put("due", due).put("expires", due + 3_600_000L);
    }

    void store(JSONArray quiet, JSONObject... items) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject it : items) list.put(it);
        Engine.prefs(app).edit().putString("snapshot", new JSONObject().put("protocol", 1)
            .put("valid_until", now() + 86_400_000L).put("quiet", quiet).put("items", list).toString()).apply();
    }

    /** Fires the alarm that Engine.schedule set, as AlarmManager would. */
    void fireAlarm() throws Exception {
        PendingIntent tick = shadowOf(app.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm().operation;
        tick.send();
        drain();
    }

    static <T extends View> T find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (T) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
