/*
 * On broadcast, schedules Engine jobs, then holds the receiver open with goAsync while processing
 * and syncing on the IO executor, finishing even on failure.
 */
package it.talmevio.routine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        Engine.jobs(c);
        final PendingResult result = goAsync();
        Engine.IO.execute(() -> { try { Engine.process(c); Engine.sync(c); } finally { result.finish(); } });
    }
}
