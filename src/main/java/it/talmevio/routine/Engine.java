/*
 * Keeps a reminder schedule from a server in shared preferences and turns it into repeating
 * notifications. sync sends queued acknowledgements, downloads a snapshot, stores it and calls
 * process, which walks the items, posts those that are due, cancels those no longer active and
 * sets one alarm for the earliest next wake-up. Acknowledgements, snoozes and demo mode write
 * preference keys ("ack:", "snooze:", "last:", "demo") and then rerun process, so each of these
 * paths ends in the same scheduling pass. disconnect bumps an "epoch" counter so that a sync
 * already in flight discards its result, and sync and process are static synchronized, so they
 * share the class lock.
 */
package it.talmevio.routine;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class Engine {
    static final String CHANNEL = "routine";
    /**
     * A single thread, so tasks submitted here, such as the process run after a snooze, execute
     * one at a time off the caller's thread.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Id of the periodic sync job; JOB + 1 is the one-shot job queued after an acknowledgement,
     * and disconnect cancels both.
     */
    static final int JOB = 7410;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("routine", Context.MODE_PRIVATE);
    }

    static boolean sameOrigin(String a, String b) {
        try {
            URI x = new URI(a), y = new URI(b);
            return "https".equalsIgnoreCase(x.getScheme()) && "https".equalsIgnoreCase(y.getScheme())
                && x.getHost() != null && x.getHost().equalsIgnoreCase(y.getHost())
                && x.getPort() == y.getPort() && x.getUserInfo() == null && y.getUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends one HTTPS request and parses the body as a JSON object. A non-empty secret goes into
     * two headers, and a non-null form is written as a URL-encoded body.
     */
    static JSONObject request(String endpoint, String method, String secret,
        String cookie, String form) throws Exception {
        if (!endpoint.startsWith("https://")) throw new IOException("HTTPS richiesto");
        HttpsURLConnection conn = (HttpsURLConnection) new URL(endpoint).openConnection();
        // Redirects are not followed, so a 3xx reply ends in the non-200 IOException instead of
        // carrying the token headers to another URL.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(12_000);
        conn.setReadTimeout(15_000);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Cache-Control", "no-cache");
        if (!secret.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + secret);
            conn.setRequestProperty("X-Talmevio-Token", secret);
        }
        if (cookie != null && !cookie.isEmpty())
            conn.setRequestProperty("Cookie", cookie);
        try {
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            int code = conn.getResponseCode();
            // Auth failures become SecurityException, which callers treat as lost access. Every
            // other non-200 code is an IOException, which sync handles as being offline.
            if (code == 401 || code == 403) throw new SecurityException("Accesso scaduto");
            if (code != 200) throw new IOException("Server non disponibile");
            try (InputStream in = conn.getInputStream(); ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                byte[] block = new byte[8192];
                int n;
                while ((n = in.read(block)) != -1) {
                    buf.write(block, 0, n);
                    // The size is checked after each block, so the response can pass 2,000,000
                    // bytes by at most one 8192-byte block before the request is aborted.
                    if (buf.size() > 2_000_000) throw new IOException("Risposta troppo grande");
                }
                return new JSONObject(buf.toString("UTF-8"));
            }
        } finally {
            // Runs on success and on every throw above.
            conn.disconnect();
        }
    }

    /**
     * Returns true only when a snapshot was stored and processed, or in demo mode. Every failure
     * still reruns process on the stored snapshot, except lost access, which disconnects.
     */
    static synchronized boolean sync(Context c) {
        // The epoch is read before any network work. If disconnect increments it meanwhile, the
        // check after the fetch drops the downloaded data.
        long epoch = prefs(c).getLong("epoch", 0);
        // Demo mode never touches the network and only reprocesses the local demo snapshot.
        if (prefs(c).getBoolean("demo", false)) {
            process(c); return true;
        }
        String secret = Secret.get(c), sync = prefs(c).getString("sync", "");
        // An empty sync URL also stops here, because sameOrigin returns false for it.
        if (secret.isEmpty() || !sameOrigin(sync, prefs(c).getString("url", ""))) return false;
        try {
            // Acknowledgements go out before the fetch, and a SecurityException from them takes
            // the same disconnect path as one from the fetch.
            sendAcks(c, secret);
            JSONObject data = request(sync, "GET", secret, null, null);
            if (prefs(c).getLong("epoch", 0) != epoch) return false;
            // The protocol is checked before saving, so an incompatible reply never replaces the
            // stored snapshot. The generic catch then reprocesses the old one.
            if (data.optInt("protocol") != 1) throw new IOException("Protocollo non compatibile");
            prefs(c).edit()
                .putString("snapshot", data.toString())
                .putLong("lastSync", System.currentTimeMillis())
                .putString("status", "Sincronizzazione riuscita").apply();
            process(c);
            prefs(c).edit().putString("status", diagnostics(c)).apply();
            return true;
        } catch (SecurityException e) {
            disconnect(c);
            prefs(c).edit().putString("status", "Accedi di nuovo nell’app per ricollegare le notifiche").apply();
            return false;
        } catch (Exception e) {
            // The previous snapshot keeps driving notifications while offline.
            prefs(c).edit().putString("status", "Offline o sincronizzazione non riuscita; uso i promemoria già scaricati").apply();
            process(c);
            return false;
        }
    }

    /**
     * Builds the status line. Notifications count as blocked when they are disabled for the app or
     * the channel importance is NONE.
     */
    static String diagnostics(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        boolean sys = m.areNotificationsEnabled();
        NotificationChannel ch = m.getNotificationChannel(CHANNEL);
        if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) sys = false;
        String base = "Sincronizzazione riuscita · notifiche " + (sys ? "consentite" : "BLOCCATE: abilita in Impostazioni");
        try {
            JSONObject snap = new JSONObject(prefs(c).getString("snapshot", "{}"));
            JSONArray items = snap.optJSONArray("items");
            int total = items == null ? 0 : items.length(), pending = 0;
            long now = System.currentTimeMillis(), next = Long.MAX_VALUE;
            for (int i = 0; i < total; i++) {
                JSONObject it = items.getJSONObject(i);
                // Filters like process, but skips the valid_until and repeat checks. The next time
                // shown is due pushed past the current quiet window: with now 8:30, a window of
                // 8:00–10:00 and due 9:00, it reports 10:00.
                if (it.optBoolean("complete") || it.optLong("expires") <= now) continue;
                String id = it.optString("id");
                if (prefs(c).getBoolean("ack:" + id, false)) continue;
                pending++;
                long wake = it.optLong("due");
                wake = Math.max(wake, quietEnd(snap, now));
                next = Math.min(next, wake);
            }
            if (total == 0) return base + " · nessuna regola per questo account";
            if (pending == 0) return base + " · azioni già completate";
            return base + " · " + pending + " promemoria nel programma · " +
                (next <= now ? "avviso dovuto ora" : "prossimo: " + DateFormat.format("dd/MM HH:mm", next));
        } catch (Exception e) { return base + " · programma non disponibile"; }
    }

    /**
     * Creates the channel first so getNotificationChannel finds it, and returns false when
     * notifications are blocked instead of attempting to post.
     */
    static boolean testNotification(Context c) {
        try {
            NotificationManager m = c.getSystemService(NotificationManager.class);
            m.createNotificationChannel(new NotificationChannel(CHANNEL, "Promemoria Routine", NotificationManager.IMPORTANCE_DEFAULT));
            if (!m.areNotificationsEnabled()) return false;
            NotificationChannel ch = m.getNotificationChannel(CHANNEL);
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
            return show(c, new JSONObject().put("id", "local-test").put("kind", "test")
                .put("title", "Momo routine · prova telefono")
                .put("text", "Il telefono può mostrare le notifiche di Routine.").put("date", ""));
        } catch (Exception e) { return false; }
    }

    /**
     * Runs every 15 minutes whenever any network is available and persists across reboots.
     * Scheduling again with the same id replaces the existing job.
     */
    static void jobs(Context c) {
        JobScheduler s = c.getSystemService(JobScheduler.class);
        s.schedule(new JobInfo.Builder(JOB, new ComponentName(c, SyncJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60_000L)
            .setPersisted(true).build());
    }

    /**
     * Same request code, component and action on every call, so the returned PendingIntent matches
     * the earlier one and cancel can remove the alarm already set.
     */
    static PendingIntent tick(Context c) {
        return PendingIntent.getBroadcast(c, 0, new Intent(c, ReminderReceiver.class).setAction("TICK"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context c, long when) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // Cancelling first leaves at most one tick alarm. Long.MAX_VALUE means nothing is pending,
        // so no alarm remains.
        am.cancel(tick(c));
        if (when == Long.MAX_VALUE) return;
        // Keeps the alarm at least 10 s ahead: an item that is due now but not shown wakes again
        // 10 s later.
        when = Math.max(when, System.currentTimeMillis() + 10_000);
        // On API 31+ without the exact-alarm permission, this falls back to an inexact alarm that
        // may still fire while idle.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, tick(c));
        else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, tick(c));
    }

    /**
     * Each quiet window is [start, end) in milliseconds. Returns the end of the first window
     * containing now, otherwise now. For [[1000,2000]], now 1500 gives 2000 and now 2000 gives
     * 2000 (itself).
     */
    static long quietEnd(JSONObject snap, long now) {
        JSONArray q = snap.optJSONArray("quiet");
        if (q != null) for (int i = 0; i < q.length(); i++) {
            JSONArray w = q.optJSONArray(i);
            if (w != null && now >= w.optLong(0) && now < w.optLong(1)) return w.optLong(1);
        }
        return now;
    }

    static synchronized void process(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel(CHANNEL, "Promemoria Routine", NotificationManager.IMPORTANCE_DEFAULT));
        // Copied, because the set returned by getStringSet must not be modified.
        Set<String> old = new HashSet<>(prefs(c).getStringSet("active", Collections.emptySet()));
        Set<String> active = new HashSet<>();
        long now = System.currentTimeMillis(), nextWake = Long.MAX_VALUE;
        try {
            JSONObject snap = new JSONObject(prefs(c).getString("snapshot", "{}"));
            JSONArray items = snap.optJSONArray("items");
            // A stale snapshot, or one without valid_until (0), activates nothing, so every
            // notification active before is cancelled below.
            if (now < snap.optLong("valid_until", 0) && items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.getJSONObject(i);
                    // A missing id, due or expires throws into the catch. Items before it stay
                    // active, and later ones are treated as gone and cancelled.
                    String id = it.getString("id");
                    long due = it.getLong("due"), expires = it.getLong("expires");
                    boolean rehearsal = prefs(c).getBoolean("demo", false);
                    // The repeat interval is at least 1 minute in demo mode and 15 minutes
                    // otherwise, and defaults to 30 minutes. For example, a repeat of 5 minutes
                    // becomes 15 outside demo mode.
                    long repeat = Math.max(rehearsal ? 60_000L : 15L * 60_000L,
                        it.optLong("repeat", 30L * 60_000L));
                    boolean done = it.optBoolean("complete");
                    if (done || prefs(c).getBoolean("ack:" + id, false) || now >= expires) continue;
                    active.add(id);
                    long last = prefs(c).getLong("last:" + id, 0);
                    // The first showing is at due, and later ones come at last + repeat but never
                    // before due. With due 9:00, last 9:10 and repeat 30 minutes, the next showing
                    // is 9:40.
                    long wake = Math.max(due, last == 0 ? due : last + repeat);
                    // Hold off until the current quiet window and any snooze have passed.
                    wake = Math.max(wake, quietEnd(snap, now));
                    wake = Math.max(wake, prefs(c).getLong("snooze:" + id, 0));
                    if (now >= wake) {
                        // last is stored only when the notification was actually posted, so a
                        // blocked one is retried on every pass.
                        if (show(c, it)) prefs(c).edit().putLong("last:" + id, now).apply();
                        wake = now + repeat;   // coalesce missed repetitions into a later heartbeat
                    }
                    // A wake at or after expiry is not scheduled, but expires itself always is, so
                    // a pass runs at expiry and drops the item.
                    if (wake < expires) nextWake = Math.min(nextWake, wake);
                    nextWake = Math.min(nextWake, expires);
                }
            }
        } catch (Exception e) {
            prefs(c).edit().putString("status", "Programma promemoria non valido: sincronizza di nuovo").apply();
        }
        // For ids no longer active, this cancels the notification and forgets last, so an id that
        // returns starts again at its due time.
        for (String id : old) if (!active.contains(id)) {
            m.cancel(id, 100); prefs(c).edit().remove("last:" + id).apply();
        }
        prefs(c).edit().putStringSet("active", active).apply();
        AvatarOverlay.prune(active);
        schedule(c, nextWake);
    }

    /**
     * Returns false without posting when POST_NOTIFICATIONS is missing on API 33+ or notifications
     * or the channel are blocked. It throws when the item has no id.
     */
    static boolean show(Context c, JSONObject it) throws Exception {
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
        if (!nm.areNotificationsEnabled() || (ch != null
            && ch.getImportance() == NotificationManager.IMPORTANCE_NONE)) return false;
        String id = it.getString("id"), kind = it.optString("kind");
        // The per-id data URI makes each PendingIntent distinct despite request code 0, so
        // FLAG_UPDATE_CURRENT does not overwrite another reminder's extras.
        Intent open = new Intent(c, MainActivity.class)
            .setData(Uri.parse("talmevio://open/" + Uri.encode(id)))
            .putExtra("date", it.optString("date"))
            .putExtra("kind", kind)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Alerting again on every post is what makes each repeat audible, and auto-cancel is off
        // so a tap does not remove the reminder.
        Notification.Builder b = new Notification.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(it.optString("title", "Momo routine"))
            .setContentText(it.optString("text"))
            .setStyle(new Notification.BigTextStyle().bigText(it.optString("text")))
            .setContentIntent(tap).setAutoCancel(false).setOnlyAlertOnce(false)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setVisibility(Notification.VISIBILITY_PRIVATE);
        // Only appointments get the "Ho visto" button, which broadcasts ACK with the id both in
        // the URI and as an extra.
        if (kind.equals("appointment")) {
            Intent ack = new Intent(c, ReminderReceiver.class).setAction("ACK")
                .setData(Uri.parse("talmevio://ack/" + Uri.encode(id))).putExtra("id", id);
            b.addAction(new Notification.Action.Builder(null, "Ho visto",
                PendingIntent.getBroadcast(c, 0, ack, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        }
        // Tag id with number 100 is the pair that cancel uses elsewhere. Posting again replaces
        // the same notification.
        c.getSystemService(NotificationManager.class).notify(id, 100, b.build());
        AvatarOverlay.offer(c, it);
        return true;
    }

    /**
     * Records the acknowledgement locally, so the process call drops the item at once. It then
     * queues a one-shot job, about 1 s later with any network, to deliver it.
     */
    static void ack(Context c, String id) {
        Set<String> pending = new HashSet<>(prefs(c).getStringSet("pendingAck", Collections.emptySet()));
        pending.add(id);
        prefs(c).edit().putStringSet("pendingAck", pending).putBoolean("ack:" + id, true).apply();
        process(c);
        c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(JOB + 1,
            new ComponentName(c, SyncJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(1_000).build());
    }

    /**
     * Stops at the first non-auth failure and keeps the rest queued. A SecurityException
     * propagates without saving, and disconnect then clears the queue. An origin mismatch returns
     * without saving.
     */
    static void sendAcks(Context c, String secret) throws Exception {
        String endpoint = prefs(c).getString("ack", "");
        Set<String> pending = new HashSet<>(prefs(c).getStringSet("pendingAck", Collections.emptySet()));
        // Iterates over a copy because pending is modified inside the loop.
        for (String id : new HashSet<>(pending)) {
            if (!sameOrigin(endpoint, prefs(c).getString("url", ""))) return;
            try {
                request(endpoint, "POST", secret, null, "id=" + URLEncoder.encode(id, "UTF-8"));
                pending.remove(id);
            } catch (SecurityException e) { throw e; }
            catch (Exception ignored) { break; }
        }
        prefs(c).edit().putStringSet("pendingAck", pending).apply();
    }

    /**
     * With last removed, the next wake is the later of due and the snooze end: a 10-minute snooze
     * at 9:00 shows again at 9:10. process runs on IO, off the caller's thread.
     */
    static void snooze(Context c, String id, int minutes) {
        prefs(c).edit().putLong("snooze:" + id, System.currentTimeMillis() + minutes * 60_000L)
            .remove("last:" + id).apply();
        c.getSystemService(NotificationManager.class).cancel(id, 100);
        IO.execute(() -> process(c));
    }

    /**
     * The epoch is bumped first so a running sync discards its data. Jobs, the alarm and visible
     * notifications are cancelled before the keys are wiped. The demo flag and the per-item ack:,
     * last: and snooze: keys are not removed.
     */
    static void disconnect(Context c) {
        AvatarOverlay.cancelAll();
        prefs(c).edit().putLong("epoch", prefs(c).getLong("epoch", 0) + 1).apply();
        c.getSystemService(JobScheduler.class).cancel(JOB);
        c.getSystemService(JobScheduler.class).cancel(JOB + 1);
        c.getSystemService(AlarmManager.class).cancel(tick(c));
        for (String id : prefs(c).getStringSet("active", Collections.emptySet()))
            c.getSystemService(NotificationManager.class).cancel(id, 100);
        prefs(c).edit().remove("secret").remove("snapshot").remove("sync").remove("ack")
            .remove("user").remove("pendingAck").putStringSet("active", new HashSet<>()).apply();
    }

    /**
     * Builds a local snapshot with one snack item due in 15 s, repeating every minute and expiring
     * after 10 minutes. The demo flag makes sync skip the network.
     */
    static void demo(Context c) {
        disconnect(c);
        long now = System.currentTimeMillis();
        try {
            JSONObject item = new JSONObject().put("id", "demo:snack").put("kind", "snack")
                .put("date", "demo").put("title", "Merenda di prova")
                .put("text", "Tocca per compilare la merenda e interrompere i promemoria.")
                .put("due", now + 15_000).put("expires", now + 10 * 60_000).put("repeat", 60_000).put("complete", false);
            JSONObject snap = new JSONObject().put("protocol", 1)
                .put("items", new JSONArray().put(item)).put("quiet", new JSONArray())
                .put("valid_until", now + 10 * 60_000);
            prefs(c).edit().putBoolean("demo", true).remove("last:demo:snack").putString("snapshot", snap.toString()).apply();
            process(c);
        } catch (Exception ignored) { }
    }

    /**
     * Marks the first item complete, so process drops it and cancels its notification. A missing
     * snapshot or item is silently ignored.
     */
    static void completeDemo(Context c) {
        try {
            JSONObject snap = new JSONObject(prefs(c).getString("snapshot", "{}"));
            snap.getJSONArray("items").getJSONObject(0).put("complete", true);
            prefs(c).edit().putString("snapshot", snap.toString()).apply();
            process(c);
        } catch (Exception ignored) { }
    }
}
