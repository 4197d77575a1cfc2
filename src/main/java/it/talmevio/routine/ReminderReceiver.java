package it.talmevio.routine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * TICK is Engine.tick's alarm; ACK is the "Ho visto" action of an appointment's notification.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Off the main thread, as BootReceiver does: both paths write prefs and may post.
        final PendingResult result = goAsync();
        Engine.IO.execute(() -> {
            try {
                if ("ACK".equals(i.getAction())) Engine.ack(c, i.getStringExtra("id"));
                else if ("TICK".equals(i.getAction())) Engine.process(c);
            } finally { result.finish(); }
        });
    }
}
