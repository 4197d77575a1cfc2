package it.talmevio.routine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Connect, sync and "Ho visto" end to end through the Routine server stand-in (stubs/). */
public class ServerTest extends Base {
    RoutineServer server;
    MainActivity screen;

    @Before public void serve() throws Exception {
        server = RoutineServer.start(new File("stubs/routine.json"));
        screen = start();
    }
    @After public void stop() { server.stop(); }

    void connect(String link) throws Exception {
        screen.link.setText(link);
        find(screen.getWindow().getDecorView(), "Collega").performClick();
        drain();
    }
    void runSyncJob() throws Exception {
        Robolectric.setupService(SyncJob.class).onStartJob(null);
        drain();
    }
    String status() { return screen.status.getText().toString(); }
    Set<String> pendingAck() { return Engine.prefs(app).getStringSet("pendingAck", Collections.emptySet()); }

    @Test public void connectStoresTheAccountAndSyncs() throws Exception {
        connect(server.link());
        assertTrue(status(), status().startsWith("Collegato come Famiglia Rossi\nSincronizzazione riuscita · "));
        assertTrue(jobs.getPendingJob(Engine.JOB).isPeriodic());
        assertNotNull(shown("visita-pediatra"));
        assertNotNull(shown("merenda"));
    }

    @Test public void connectFailuresAreShown() throws Exception {
        connect("");
        assertEquals("Collegamento non riuscito: HTTPS richiesto", ShadowToast.getTextOfLatestToast());
        connect(server.link().replace("code=", "code=x"));
        assertEquals("Collegamento non riuscito: Accesso scaduto", ShadowToast.getTextOfLatestToast());
        assertEquals("", Secret.get(app));
    }

    @Test public void syncJobFetchesTheCurrentSchedule() throws Exception {
        connect(server.link());
        // Acked meanwhile by someone else in the family.
        Engine.request(Engine.prefs(app).getString("ack", ""), "POST", Secret.get(app), null, "id=merenda");
        runSyncJob();
        assertNull(shown("merenda"));
        assertNotNull(shown("visita-pediatra"));
    }

    @Test public void hoVistoIsRecordedThenUploadedByTheOneShotJob() throws Exception {
        connect(server.link());
        Notification.Action action = shown("visita-pediatra").actions[0];
        assertEquals("Ho visto", action.title.toString());
        action.actionIntent.send();
        drain();
        assertTrue(Engine.prefs(app).getBoolean("ack:visita-pediatra", false));
        assertEquals(Set.of("visita-pediatra"), pendingAck());
        assertNull(shown("visita-pediatra"));
        assertEquals(SyncJob.class.getName(), jobs.getPendingJob(Engine.JOB + 1).getService().getClassName());
        runSyncJob();
        assertTrue(server.acked.contains("visita-pediatra"));
        assertTrue(pendingAck().isEmpty());
    }

    @Test public void signedOutOnTheServerDisconnects() throws Exception {
        connect(server.link());
        Secret.put(app, "revocato");
        runSyncJob();
        screen.refresh();
        assertEquals("Non collegato\nAccedi di nuovo nell’app per ricollegare le notifiche", status());
        assertNull(shown("merenda"));
    }

    @Test public void offlineKeepsPostingTheStoredReminders() throws Exception {
        connect(server.link());
        server.stop();
        notifications.cancelAll();
        later(31 * 60_000L);
        runSyncJob();
        screen.refresh();
        assertTrue(status().endsWith("Offline o sincronizzazione non riuscita; uso i promemoria già scaricati"));
        assertNotNull(shown("visita-pediatra"));
    }

    @Test public void otherProtocolKeepsTheOldSnapshot() throws Exception {
        server.stop();
        server = new RoutineServer(new File("stubs/routine.json")) {
            @Override JSONObject snapshot() throws Exception { return super.snapshot().put("protocol", 2); }
        };
        store(new JSONArray(), item("vecchio", "snack", now()));
        String old = Engine.prefs(app).getString("snapshot", "");
        connect(server.link());
        assertEquals(old, Engine.prefs(app).getString("snapshot", ""));
        assertNotNull(shown("vecchio"));
    }

    @Test public void endpointsOnAnotherOriginSendNothing() throws Exception {
        connect(server.link());
        String ack = Engine.prefs(app).getString("ack", ""), sync = Engine.prefs(app).getString("sync", "");
        Engine.prefs(app).edit().putStringSet("pendingAck", Set.of("merenda"))
            .putString("ack", ack.replace("localhost", "127.0.0.1")).apply();
        assertTrue(Engine.sync(app));
        assertEquals(Set.of("merenda"), pendingAck());
        Engine.prefs(app).edit().putString("ack", ack).putString("sync", sync.replace("localhost", "127.0.0.1")).apply();
        assertFalse(Engine.sync(app));
        assertEquals(Set.of("merenda"), pendingAck());
        assertTrue(server.acked.isEmpty());
    }
}
