/*
 * Runs an update check on a background thread, then posts the result to the main thread to notify
 * the user and finish the job. generation acts as a cancellation counter: each start takes a new
 * token, and both stop and destroy increment it. A result whose token no longer matches is dropped
 * without notifying or calling jobFinished. Returning true from onStartJob keeps the job active
 * until jobFinished is called.
 */
package cn.evnotro.cockpit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

public final class UpdateJobService extends JobService {
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int generation;
    private Thread worker;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // With automatic updates off, returning false ends the job at once with no work done.
        if (!UpdateManager.isAutomaticEnabled(this)) return false;
        final int token = ++generation;
        worker = new Thread(new Runnable() {
            @Override public void run() {
                final UpdateManager.Result result = UpdateManager.backgroundCheck(getApplicationContext());
                main.post(new Runnable() {
                    @Override public void run() {
                        // Drops a result from a run that was stopped, destroyed or replaced after
                        // it started.
                        if (token != generation) return;
                        UpdateManager.notifyAvailable(getApplicationContext(), result);
                        worker = null;
                        // false asks the scheduler not to reschedule this run.
                        jobFinished(params, false);
                    }
                });
            }
        }, "desktop-update");
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        generation++;
        if (worker != null) worker.interrupt();
        worker = null;
        // Removes any result already posted but not yet run; returning false means a stopped job
        // is not rescheduled.
        main.removeCallbacksAndMessages(null);
        return false;
    }

    @Override
    public void onDestroy() {
        generation++;
        if (worker != null) worker.interrupt();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
