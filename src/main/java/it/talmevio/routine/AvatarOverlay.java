/*
 * Shows a reminder item as a floating card with an animated sprite, a message and action buttons.
 * The card is a dialog over MainActivity when a ready activity is in front, and a system overlay
 * window otherwise. Items arrive through offer, or through pending, which scans a stored snapshot.
 * They are copied, deduplicated by id and queued, and next takes one valid item at a time. It
 * loads that item's sprite on the Engine.IO executor and posts back to present, while a growing
 * ticket number lets late callbacks from an earlier card see that they no longer own it and close
 * hands control back to next.
 */
package it.talmevio.routine;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AvatarOverlay {
    /**
     * Main-looper handler; offer, cancelAll, prune and the loader post their queue and
     * current-item changes through it so those run on the main thread.
     */
    static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so this field never keeps a finished activity alive; resume sets it and pause
     * clears it only if it still points at the pausing activity.
     */
    static WeakReference<MainActivity> foreground = new WeakReference<>(null);
    /**
     * Waiting items; offer stops adding at four entries, dropping newer offers rather than
     * replacing older ones.
     */
    static final ArrayDeque<JSONObject> queue = new ArrayDeque<>();
    /**
     * current is the item being loaded or shown; dialog is set for the in-app form, window with wm
     * for the overlay form.
     */
    static JSONObject current; static Dialog dialog; static View window; static WindowManager wm;
    /**
     * serial only grows and gives each item a fresh ticket; ticket is zero when nothing is
     * current, and outside marks the overlay form so close knows to stop AvatarService.
     */
    static long serial, ticket; static boolean outside;
    /**
     * Last decoded sprite sheet and its animation name, so showing the same animation again skips
     * opening and decoding the asset.
     */
    static Bitmap cached; static String cachedAnimation = ""; static Context app;
    /**
     * Tracks whether lockReceiver is registered, so present registers it once and close
     * unregisters it only when needed.
     */
    static boolean receiverRegistered;
    /**
     * A screen-off broadcast empties the queue and closes the current card.
     */
    static final BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { cancelAll(); }
    };

    /**
     * Reads to end of stream in 4 KB chunks and decodes all bytes as UTF-8; the caller owns and
     * closes the stream.
     */
    static String readText(InputStream is) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) output.write(buffer, 0, read);
        return output.toString("UTF-8");
    }

    /**
     * Converts dp to pixels, e.g. 48 dp at density 2.75 gives round(132.0) = 132.
     */
    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    static boolean enabled(Context c) { return Engine.prefs(c).getBoolean("avatars_enabled", true); }

    /**
     * True only when the screen is interactive and no keyguard is showing; checked when queueing,
     * before loading and again before presenting, since the state can change in between.
     */
    static boolean unlocked(Context c) {
        return c.getSystemService(PowerManager.class).isInteractive()
            && !c.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    /**
     * Records the visible activity, resets its avatar indicator and rescans stored items, so due
     * reminders can reappear as an in-app dialog.
     */
    static void resume(MainActivity a) {
        foreground = new WeakReference<>(a);
        app = a.getApplicationContext();
        a.avatarVisible(false);
        pending(app);
    }
    static void pause(MainActivity a) {
        a.avatarVisible(false);
        if (foreground.get() == a) foreground = new WeakReference<>(null);
        // Posted so the check runs after the current main-thread work; only the in-app form is
        // closed here, while an overlay card stays on screen.
        UI.post(() -> { if (!outside && current != null) close(ticket); });
    }
    /**
     * Decides between the dialog and overlay forms: the activity must still exist, not be
     * finishing or destroyed, and have its active flag set.
     */
    static boolean foregroundReady() {
        MainActivity a = foreground.get();
        return a != null && !a.isFinishing() && !a.isDestroyed() && a.active;
    }

    static void offer(Context c, JSONObject item) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("routine");
        // Nothing is queued when notifications are off or the channel is silenced; a missing
        // channel counts as allowed.
        if (!manager.areNotificationsEnabled()
                || (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)) return;
        JSONObject avatar = item.optJSONObject("avatar");
        if (avatar == null || !avatar.optBoolean("enabled") || !enabled(c)) return;
        try {
            // Copies through the JSON text so later changes by the caller don't reach the queued
            // item; a copy failure is swallowed and the item is skipped.
            JSONObject copy = new JSONObject(item.toString());
            UI.post(() -> {
                app = c.getApplicationContext();
                // Needs an unlocked screen and either a ready activity or overlay permission,
                // because present can use only one of the two forms.
                if (!unlocked(app) || (!foregroundReady() && !Settings.canDrawOverlays(app))) return;
                String id = copy.optString("id");
                // An id already shown or already waiting is ignored, so repeated offers of one
                // reminder never stack.
                if ((current != null && id.equals(current.optString("id")))
                        || queue.stream().anyMatch(q -> id.equals(q.optString("id")))) return;
                // With four items waiting the new one is dropped, but next still runs.
                if (queue.size() < 4) queue.add(copy);
                next();
            });
        } catch (Exception ignored) {}
    }

    /**
     * An item may show only while incomplete, due, unexpired and past any snooze; e.g. due 1000,
     * expires 5000, snooze 3000 is valid from now 3000 to 4999. A missing expires reads 0, so such
     * an item is never valid.
     */
    static boolean valid(JSONObject item) {
        long now = System.currentTimeMillis();
        return item != null && !item.optBoolean("complete") && item.optLong("expires") > now
                && item.optLong("due") <= now
                && Engine.prefs(app).getLong("snooze:" + item.optString("id"), 0) <= now;
    }

    static void next() {
        // Only one card exists at a time; while one is current, later items wait for close to call
        // next again.
        if (current != null || app == null) return;
        // With avatars off or the screen locked, the whole queue is discarded rather than kept for
        // later.
        if (!enabled(app) || !unlocked(app)) { queue.clear(); return; }
        while (!queue.isEmpty()) {
            JSONObject item = queue.remove();
            if (!valid(item)) continue;
            // The item becomes current with a new ticket before loading starts, so duplicate
            // offers and further next calls see the slot busy.
            current = item;
            ticket = ++serial;
            long mine = ticket;
            // The avatar object is present because offer only queues items whose avatar is
            // enabled.
            String animation = item.optJSONObject("avatar").optString("animation", "bored");
            // Registry parsing and sprite decoding run off the main thread; any failure, such as
            // an unknown animation or an undecodable file, closes this ticket so the queue moves
            // on.
            Engine.IO.execute(() -> {
                try {
                    JSONObject registry;
                    try (InputStream is = app.getAssets().open("avatars/registry.json")) {
                        registry = new JSONObject(readText(is));
                    }
                    JSONObject animationSpec = registry.getJSONObject("animations").optJSONObject(animation);
                    if (animationSpec == null) throw new Exception("Unknown animation");
                    Bitmap sprite;
                    if (cached != null && !cached.isRecycled() && cachedAnimation.equals(animation)) {
                        sprite = cached;
                    } else {
                        try (InputStream is = app.getAssets()
                                .open("avatars/" + new File(animationSpec.getString("file")).getName())) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Decodes at half width and half height, a quarter of the pixels.
                            options.inSampleSize = 2;
                            sprite = BitmapFactory.decodeStream(is, null, options);
                        }
                        if (sprite == null) throw new Exception("Missing sprite");
                        cached = sprite;
                        cachedAnimation = animation;
                    }
                    int interval = animationSpec.optInt("ms", 150);
                    UI.post(() -> {
                        // If close or another item took over during loading, the sprite is not
                        // shown; validity and lock state are rechecked because time has passed.
                        if (ticket != mine || current == null) return;
                        if (!valid(current) || !unlocked(app)) { close(mine); return; }
                        present(sprite, interval, mine);
                    });
                } catch (Exception ignored) { UI.post(() -> close(mine)); }
            });
            return;
        }
    }

    static GradientDrawable rounded(String color, int radius, boolean border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(color));
        // Uses app for density, which next guarantees is set before any card is built.
        drawable.setCornerRadius(dp(app, radius));
        if (border) drawable.setStroke(dp(app, 1), Color.rgb(220, 177, 209));
        return drawable;
    }

    static TextView text(Context c, String value, int sp) {
        TextView view = new TextView(c);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(Color.rgb(102, 65, 91));
        return view;
    }

    static Button button(Context c, String label) {
        Button button = new Button(c);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setMinHeight(dp(c, 48));
        button.setTextColor(Color.rgb(105, 66, 94));
        button.setBackground(rounded("#F0DDEC", 16, true));
        return button;
    }

    /**
     * Animates a sprite sheet by choosing a frame from elapsed time since creation and stretching
     * that cell to the view's full size.
     */
    static final class Sprite extends View {
        final Bitmap bitmap; final int interval; final long start = SystemClock.uptimeMillis();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Sprite(Context c, Bitmap source, int interval) {
            // Intervals under 60 ms are raised to 60, bounding the redraw rate.
            super(c); bitmap = source; this.interval = Math.max(60, interval);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas canvas) {
            if (bitmap.isRecycled()) return;
            // Sprite sheet of 7 columns by 2 rows, 14 frames in total.
            int frame = (int) ((SystemClock.uptimeMillis() - start) / interval) % 14;
            int width = bitmap.getWidth() / 7;
            int height = bitmap.getHeight() / 2;
            // e.g. after 1000 ms at 150 ms per frame, frame is 6, column 6 of row 0; frame 7
            // starts row 1 at column 0.
            canvas.drawBitmap(bitmap,
                new Rect((frame % 7) * width, (frame / 7) * height, (frame % 7 + 1) * width, (frame / 7 + 1) * height),
                new Rect(0, 0, getWidth(), getHeight()), paint);
            // Schedules its own next redraw, so the view keeps animating as long as it is drawn.
            postInvalidateDelayed(interval);
        }
    }

    /**
     * Builds and attaches the card for ticket mine, registers the screen-off receiver and
     * schedules the automatic close.
     */
    static void present(Bitmap sprite, int interval, long mine) {
        if (!enabled(app) || !unlocked(app)) { close(mine); return; }
        MainActivity activity = foregroundReady() ? foreground.get() : null;
        // Set before attaching so a close during attachment already knows which form it is tearing
        // down.
        outside = activity == null;
        if (outside && !Settings.canDrawOverlays(app)) { close(mine); return; }
        Context context = activity != null ? activity : app;
        JSONObject item = current;
        JSONObject avatar = item.optJSONObject("avatar");
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(app, 8), dp(app, 8), dp(app, 8), dp(app, 8));
        root.setContentDescription("Promemoria con avatar Momo");
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(app, 18), dp(app, 10), dp(app, 12), dp(app, 16));
        body.setBackground(rounded("#FFF7FC", 24, true));
        body.setElevation(dp(app, 5));
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(context, item.optString("title", "Momo routine"), 16);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = button(context, "×");
        close.setContentDescription("Chiudi avatar");
        top.addView(close, new LinearLayout.LayoutParams(dp(app, 44), dp(app, 44)));
        body.addView(top);
        TextView message = text(context, avatar.optString("text", item.optString("text")), 17);
        message.setLineSpacing(dp(app, 3), 1);
        // Screen height in dp; e.g. 1920 px at density 3 is 640 dp, giving five message lines and
        // a 222 dp avatar.
        int heightDp = (int) (app.getResources().getDisplayMetrics().heightPixels
            / app.getResources().getDisplayMetrics().density);
        message.setMaxLines(heightDp >= 480 ? 5 : 3);
        message.setEllipsize(TextUtils.TruncateAt.END);
        message.setPadding(0, dp(app, 5), 0, 0);
        body.addView(message);
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // Draws a downward triangle between 62% and 72% of the width, joining the bubble to the
        // sprite below.
        View tail = new View(context) {
            private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                fill.setColor(Color.rgb(255, 247, 252));
                Path path = new Path();
                path.moveTo(getWidth() * 0.62f, 0); path.lineTo(getWidth() * 0.72f, 0);
                path.lineTo(getWidth() * 0.66f, getHeight()); path.close();
                canvas.drawPath(path, fill);
            }
        };
        root.addView(tail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(app, 14)));
        Sprite view = new Sprite(context, sprite, interval);
        // Short screens shrink the avatar to leave room for text, down to 90 dp: 450 dp gives 140,
        // 380 dp gives 90.
        int avatarSide = heightDp < 480 ? Math.max(90, heightDp - 310) : 222;
        LinearLayout.LayoutParams spriteLayout = new LinearLayout.LayoutParams(dp(app, avatarSide), dp(app, avatarSide));
        spriteLayout.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(view, spriteLayout);
        LinearLayout actions = new LinearLayout(context);
        Button open = button(context, "Apri Routine");
        Button later = button(context, "Più tardi");
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, dp(app, 48), 1);
        weight.setMargins(dp(app, 4), 0, dp(app, 4), 0);
        actions.addView(open, weight);
        actions.addView(later, new LinearLayout.LayoutParams(weight));
        root.addView(actions);
        close.setOnClickListener(v -> close(mine));
        later.setOnClickListener(v -> {
            String id = item.optString("id");
            // Snooze length comes from the item, clamped to 5–120 minutes with 15 as default; e.g.
            // 200 becomes 120.
            int minutes = Math.max(5, Math.min(120, avatar.optInt("snooze", 15)));
            Engine.snooze(app, id, minutes);
            close(mine);
        });
        open.setOnClickListener(v -> {
            // The card closes first, so a failed launch still leaves the queue moving; launch
            // errors are ignored.
            close(mine);
            try {
                Intent intent = new Intent(app, MainActivity.class)
                    .setData(Uri.parse("talmevio://open/" + Uri.encode(item.optString("id"))))
                    .putExtra("date", item.optString("date"))
                    .putExtra("kind", item.optString("kind"))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent.getActivity(app, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).send();
            } catch (Exception ignored) {}
        });
        try {
            if (activity != null) {
                // In-app form: a transparent, undimmed dialog at the bottom of the activity, where
                // every dismissal goes through close with this ticket.
                dialog = new Dialog(activity);
                dialog.setContentView(root);
                Window window = dialog.getWindow();
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(d -> close(mine));
                dialog.show();
                // Width is applied after show, capped at 350 dp and leaving 8 dp per side on
                // narrow screens.
                window.setLayout(Math.min(dp(app, 350), app.getResources().getDisplayMetrics().widthPixels - dp(app, 16)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
                activity.avatarVisible(true);
            } else {
                wm = app.getSystemService(WindowManager.class);
                // Overlay form: a non-focusable window 36 dp above the bottom that lets touches
                // outside it reach whatever is below.
                WindowManager.LayoutParams layout = new WindowManager.LayoutParams(
                    Math.min(dp(app, 350), app.getResources().getDisplayMetrics().widthPixels - dp(app, 16)),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
                layout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                layout.y = dp(app, 36);
                window = root;
                wm.addView(root, layout);
                // The service starts 150 ms later only if this card is still current; if the start
                // is refused, the card closes.
                UI.postDelayed(() -> {
                    if (ticket != mine || current == null) return;
                    try {
                        app.startForegroundService(new Intent(app, AvatarService.class).putExtra("ticket", mine));
                    } catch (Exception e) { close(mine); }
                }, 150);
            }
            // Stores the show time that pending compares against the repeat interval.
            Engine.prefs(app).edit()
                .putLong("lastAvatar:" + item.optString("id"), System.currentTimeMillis()).apply();
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(lockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else app.registerReceiver(lockReceiver, filter);
                receiverRegistered = true;
            }
            // Display time is clamped to 5–30 seconds, 8 by default; after an earlier close this
            // delayed close finds another ticket and does nothing.
            long timeout = Math.max(5, Math.min(30, avatar.optInt("duration", 8))) * 1000L;
            UI.postDelayed(() -> close(mine), timeout);
        } catch (Exception e) { close(mine); }
    }

    /**
     * Acts only for the ticket currently shown, so late timers, listeners and service callbacks
     * from earlier cards do nothing. It clears current before teardown and removes the dismiss
     * listener so dismissing doesn't call back in. next runs 350 ms later.
     */
    static void close(long mine) {
        if (mine != ticket || current == null) return;
        current = null; ticket = 0;
        if (dialog != null) { Dialog d = dialog; dialog = null; d.setOnDismissListener(null);
            try { d.dismiss(); } catch (Exception ignored) {} }
        if (window != null) { View v = window; window = null;
            try { wm.removeViewImmediate(v); } catch (Exception ignored) {} }
        if (receiverRegistered) {
            try { app.unregisterReceiver(lockReceiver); } catch (Exception ignored) {}
            receiverRegistered = false;
        }
        // Only the overlay form starts the service, so only that form stops it.
        if (app != null && outside) app.stopService(new Intent(app, AvatarService.class));
        outside = false;
        MainActivity a = foreground.get();
        if (a != null) a.avatarVisible(false);
        UI.postDelayed(AvatarOverlay::next, 350);
    }

    /**
     * Empties the queue and closes the current card on the main thread.
     */
    static void cancelAll() { UI.post(() -> { queue.clear(); if (current != null) close(ticket); }); }

    /**
     * Drops waiting items whose id is not in active and closes a current one likewise; the set is
     * copied since the work runs later.
     */
    static void prune(Set<String> active) {
        Set<String> copy = new HashSet<>(active);
        UI.post(() -> {
            queue.removeIf(item -> !copy.contains(item.optString("id")));
            if (current != null && !copy.contains(current.optString("id"))) close(ticket);
        });
    }

    /**
     * Offers each snapshot item that is due, unexpired, unacknowledged, unsnoozed and not shown
     * within its repeat interval.
     */
    static void pending(Context c) {
        if (!enabled(c)) return;
        try {
            JSONObject snapshot = new JSONObject(Engine.prefs(c).getString("snapshot", "{}"));
            long now = System.currentTimeMillis();
            // Nothing is offered once the snapshot has lapsed or while Engine.quietEnd returns a
            // time after now.
            if (snapshot.optLong("valid_until") <= now || Engine.quietEnd(snapshot, now) > now) return;
            JSONArray array = snapshot.optJSONArray("items");
            if (array == null) return;
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                String id = item.optString("id");
                if (item.optBoolean("complete") || item.optLong("due") > now || item.optLong("expires") <= now
                        || Engine.prefs(c).getBoolean("ack:" + id, false)
                        || Engine.prefs(c).getLong("snooze:" + id, 0) > now) continue;
                long last = Engine.prefs(c).getLong("lastAvatar:" + id, 0);
                // Repeat defaults to 30 minutes with a 15-minute floor; e.g. shown 20 minutes ago
                // with repeat 10, the floor 15 applies and it is offered again.
                long repeat = Math.max(15 * 60000L, item.optLong("repeat", 30 * 60000L));
                if (now - last >= repeat) offer(c, item);
            }
        } catch (Exception ignored) {}
    }
}
