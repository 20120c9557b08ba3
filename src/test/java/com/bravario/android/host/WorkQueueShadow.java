package com.bravario.android.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Robolectric records JobScheduler work and never runs it: this keeps the work items that the app
 * enqueues (QueryService is a JobIntentService), so that AppHost hands them to the service.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class WorkQueueShadow extends ShadowJobScheduler.ShadowJobSchedulerImpl {

  static final Queue<Intent> WORK = new ArrayDeque<>();

  @Override
  @Implementation
  public int enqueue(JobInfo job, JobWorkItem work) {
    synchronized (WORK) {
      WORK.add(work.getIntent());
    }
    return super.enqueue(job, work);
  }
}
