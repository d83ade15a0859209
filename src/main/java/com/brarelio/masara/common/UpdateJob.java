/*
 * Runs the updater's background check when the scheduler fires, off the main thread, then reports
 * the job as done.
 */
package com.brarelio.masara.common;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The periodic half of the updater, scheduled by Updater.schedule every six
 * hours, so that updates also arrive while the app is not opened.
 *
 * Runs the check on its own thread; a failure is swallowed and the next run
 * tries again.
 */
public class UpdateJob extends JobService {
    static final int JOB = 3900;

    @Override
    public boolean onStartJob(JobParameters p) {
        String kind = Updater.prefs(this).getString("kind", null);
        // No stored kind means schedule never ran, and false ends the job at once.
        if (kind == null) return false;
        new Thread(() -> {
            try {
                Updater.backgroundCheck(this, kind);
            } catch (Exception e) {
                // next run
            }
            jobFinished(p, false);
        }).start();
        // True keeps the job open until jobFinished, which passes false because the periodic job
        // runs again anyway.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters p) {
        return true;
    }
}
