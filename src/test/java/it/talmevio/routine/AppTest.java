package it.talmevio.routine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The jobs on the phone's side, through the receivers and MainActivity as the app joins them. */
public class AppTest extends Base {
    void click(MainActivity a, String label) { find(a.getWindow().getDecorView(), label).performClick(); }

    @Test public void startShowsAccountAndSyncStatus() {
        Engine.prefs(app).edit().putString("user", "Anna").putString("status", "Sincronizzazione riuscita").apply();
        assertEquals("Collegato come Anna\nSincronizzazione riuscita", start().status.getText().toString());
    }

    @Test public void tickPostsDueItemAndItsTapOpensIt() throws Exception {
        store(new JSONArray(), item("pappa", "snack", now()));
        app.sendBroadcast(new Intent(app, ReminderReceiver.class).setAction("TICK"));
        drain();
        Notification n = shown("pappa");
        assertEquals("Titolo pappa", n.extras.getString(Notification.EXTRA_TITLE));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Titolo pappa", a.title.getText().toString());
        assertEquals("Testo pappa", a.message.getText().toString());
    }

    @Test public void bootSchedulesThePeriodicSync() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        drain();
        assertTrue(jobs.getPendingJob(Engine.JOB).isPeriodic());
    }

    @Test public void demoRemindsThenOpeningItCompletesIt() throws Exception {
        click(start(), "Prova promemoria");
        drain();
        assertNull(shown("demo:snack"));
        later(15_000);
        fireAlarm();
        Notification n = shown("demo:snack");
        assertEquals("Merenda di prova", n.extras.getString(Notification.EXTRA_TITLE));
        Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        drain();
        assertNull(shown("demo:snack"));
        JSONObject snack = new JSONObject(Engine.prefs(app).getString("snapshot", "")).getJSONArray("items").getJSONObject(0);
        assertTrue(snack.getBoolean("complete"));
    }

    @Test public void testNotificationIsSentOrSaysBlocked() {
        MainActivity a = start();
        click(a, "Notifica di prova");
        assertNotNull(shown("local-test"));
        assertEquals("Notifica di prova inviata", ShadowToast.getTextOfLatestToast());
        shadowOf(notifications).setNotificationsEnabled(false);
        click(a, "Notifica di prova");
        assertEquals("Notifiche bloccate: abilita in Impostazioni", ShadowToast.getTextOfLatestToast());
    }

    @Test public void scollegaClearsTheAccount() throws Exception {
        Secret.put(app, "s3");
        Engine.prefs(app).edit().putString("user", "Anna").putString("sync", "https://x/sync").apply();
        Engine.jobs(app);
        MainActivity a = start();
        click(a, "Scollega");
        assertEquals("", Secret.get(app));
        assertFalse(Engine.prefs(app).contains("sync"));
        assertNull(jobs.getPendingJob(Engine.JOB));
        assertTrue(a.status.getText().toString().startsWith("Non collegato"));
    }

    @Test public void avatarSwitchTurnsAvatarsOff() {
        click(start(), "Avatar promemoria");
        assertFalse(AvatarOverlay.enabled(app));
        assertFalse(start().avatars.isChecked());
    }
}
