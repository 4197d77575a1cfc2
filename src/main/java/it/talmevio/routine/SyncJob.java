package it.talmevio.routine;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job 7410 (periodic, Engine.jobs) and 7411 (one-shot after an ack, Engine.ack) both sync.
 */
public class SyncJob extends JobService {
    @Override public boolean onStartJob(JobParameters p) {
        Engine.IO.execute(() -> { try { Engine.sync(this); } finally { jobFinished(p, false); } });
        return true;
    }
    // Stopped before it finished: run again, so pending acks are not left for the next period.
    @Override public boolean onStopJob(JobParameters p) { return true; }
}
