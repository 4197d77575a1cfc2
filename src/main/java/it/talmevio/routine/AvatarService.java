/*
 * Foreground service that keeps the process in the foreground while an overlay card is on screen,
 * started by AvatarOverlay.present with that card's ticket. It posts a low-importance ongoing
 * notification, and each way it ends — a start failure, a system timeout or destruction — closes
 * the card for the same ticket.
 */
package it.talmevio.routine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class AvatarService extends Service {
    long ticket;
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        ticket = intent == null ? 0 : intent.getLongExtra("ticket", 0);
        // A zero ticket, a stale one or one for the in-app form stops at once, since the card may
        // have closed before the delayed start arrived.
        if (ticket == 0 || ticket != AvatarOverlay.ticket || AvatarOverlay.window == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(
                "avatar_visible", "Avatar promemoria visibile", NotificationManager.IMPORTANCE_LOW));
            // The notification removes itself after 35 seconds, longer than the 30-second longest
            // display.
            Notification notification = new Notification.Builder(this, "avatar_visible")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Momo routine")
                .setContentText("Avatar promemoria sullo schermo")
                .setOngoing(true)
                .setTimeoutAfter(35000)
                .build();
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(7413, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else startForeground(7413, notification);
        } catch (Exception e) { AvatarOverlay.close(ticket); stopSelf(); }
        return START_NOT_STICKY;
    }
    @Override public void onTimeout(int startId) { AvatarOverlay.close(ticket); stopSelf(); }
    @Override public void onTimeout(int startId, int foregroundServiceType) { AvatarOverlay.close(ticket); stopSelf(); }
    @Override public void onDestroy() { AvatarOverlay.close(ticket); super.onDestroy(); }
}
