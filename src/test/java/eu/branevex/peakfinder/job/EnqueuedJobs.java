package eu.branevex.peakfinder.job;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Test helper: the system's job scheduler as the tests see it. Robolectric's keeps the job but drops
 * the work that JobIntentService.enqueueWork hands over; this one also keeps that work (the service
 * class and its intent), so a test can run it as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class EnqueuedJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final Deque<Intent> WORK = new ArrayDeque<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            WORK.add(new Intent(work.getIntent()).setComponent(job.getService()));
        }
        return super.enqueue(job, work);
    }

    /** The oldest work not yet taken, with its service as component, or null. */
    public static Intent next() {
        synchronized (WORK) {
            return WORK.poll();
        }
    }

    public static void clear() {
        synchronized (WORK) {
            WORK.clear();
        }
    }
}
