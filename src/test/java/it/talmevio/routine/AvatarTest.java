package it.talmevio.routine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Momo over the app (a dialog) and over other apps (an overlay window with AvatarService). */
public class AvatarTest extends Base {
    static JSONObject momo(String id, JSONObject avatar) throws Exception {
        return item(id, "snack", now()).put("avatar", avatar.put("enabled", true).put("text", "Ciao da " + id));
    }
    static void idleFor(long ms) throws Exception { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); drain(); }
    View dialog() { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d.isShowing() ? d.getWindow().getDecorView() : null; }
    String showing() { return AvatarOverlay.current == null ? null : AvatarOverlay.current.optString("id"); }

    @Test public void dialogInTheAppSnoozes() throws Exception {
        MainActivity screen = start();
        store(new JSONArray(), momo("merenda", new JSONObject().put("snooze", 200)));
        Engine.process(app);
        drain();
        View shown = dialog();
        for (String text : new String[] {"Titolo merenda", "Ciao da merenda", "×", "Apri Routine"}) assertNotNull(text, find(shown, text));
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, screen.root.getImportantForAccessibility());
        long start = now();
        find(shown, "Più tardi").performClick();
        drain();
        assertEquals(start + 120 * 60_000L, Engine.prefs(app).getLong("snooze:merenda", 0));
        assertNull(shown("merenda"));
        assertNull(dialog());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, screen.root.getImportantForAccessibility());
    }

    @Test public void overlayOutsideTheAppHoldsAvatarService() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        store(new JSONArray(), momo("merenda", new JSONObject()));
        Engine.process(app);
        drain();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        assertEquals(1, windows.getViews().size());
        idleFor(150);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AvatarOverlay.ticket, started.getLongExtra("ticket", 0));
        AvatarService service = Robolectric.buildService(AvatarService.class, started).create().startCommand(0, 1).get();
        ShadowService foreground = shadowOf(service);
        assertEquals(7413, foreground.getLastForegroundNotificationId());
        assertEquals("avatar_visible", foreground.getLastForegroundNotification().getChannelId());
        find(windows.getViews().get(0), "×").performClick();
        assertTrue(windows.getViews().isEmpty());
        assertEquals(AvatarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void unknownAnimationClosesAndTheNextShows() throws Exception {
        start();
        store(new JSONArray(), momo("balla", new JSONObject().put("animation", "balla")), momo("merenda", new JSONObject()));
        Engine.process(app);
        drain();
        idleFor(350);
        assertEquals("merenda", showing());
        assertNotNull(find(dialog(), "Ciao da merenda"));
    }

    @Test public void atMostFourNewItemsWait() throws Exception {
        start();
        AvatarOverlay.offer(app, momo("a", new JSONObject()));
        drain();
        for (String id : new String[] {"a", "b", "b", "c", "d", "e", "f"}) AvatarOverlay.offer(app, momo(id, new JSONObject()));
        drain();
        assertEquals("a", showing());
        StringBuilder waiting = new StringBuilder();
        for (JSONObject q : AvatarOverlay.queue) waiting.append(q.optString("id"));
        assertEquals("bcde", waiting.toString());
    }

    @Test public void switchedOffOrScreenOffDropsWhatWaits() throws Exception {
        start();
        for (String id : new String[] {"a", "b"}) AvatarOverlay.offer(app, momo(id, new JSONObject()));
        drain();
        Engine.prefs(app).edit().putBoolean("avatars_enabled", false).apply();
        find(dialog(), "×").performClick();
        idleFor(350);
        assertNull(showing());
        assertTrue(AvatarOverlay.queue.isEmpty());

        Engine.prefs(app).edit().putBoolean("avatars_enabled", true).apply();
        for (String id : new String[] {"c", "d"}) AvatarOverlay.offer(app, momo(id, new JSONObject()));
        drain();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(350);
        assertNull(showing());
        assertTrue(AvatarOverlay.queue.isEmpty());
    }

    @Test public void aStaleTicketDoesNothing() throws Exception {
        start();
        AvatarOverlay.offer(app, momo("a", new JSONObject().put("duration", 5)));
        AvatarOverlay.offer(app, momo("b", new JSONObject().put("duration", 30)));
        drain();
        long first = AvatarOverlay.ticket;
        find(dialog(), "×").performClick();
        idleFor(350);
        assertEquals("b", showing());
        // a's five-second timeout still fires, with a's ticket.
        idleFor(5_000);
        AvatarOverlay.close(first);
        assertEquals("b", showing());
        Robolectric.buildService(AvatarService.class, new Intent().putExtra("ticket", first)).create().startCommand(0, 1);
        assertEquals("b", showing());
    }
}
