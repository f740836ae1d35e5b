package com.tordevio.sdk.messaging.internal.task;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Semaphore;

/**
 * This is a class designed to be extended which allows any task to offer to clients not just an 'execute' method,
 * but a semaphore to wait on for this task to finish.  Tasks often delegate work to threads, so they just start those
 * threads and return from execute immediately.
 */
public class SynchronousTask {
    protected Semaphore finishedSemaphore;
    protected boolean started;

    public SynchronousTask() {
        // Starts with zero permits, so the acquire in waitForCompletion blocks until finish()
        // releases one. Fair ordering serves waiters first come, first served.
        this.finishedSemaphore = new Semaphore(0, true);
    }

    /**
     * Blocks until the task has called finish().
     * @throws InterruptedException
     */
    public void waitForCompletion() throws InterruptedException {
        // Without a started task nothing would ever call finish(), so waiting would never end.
        if (!started) {
            throw new IllegalStateException("You must call execute(...) before waitForCompletion().");
        }
        Log.v("eleos-mob-sdk.messaging", "Waiting for " + this);
        finishedSemaphore.acquire();
        Log.v("eleos-mob-sdk.messaging", "Finished waiting for " + this);
    }

    /**
     * A task runs only once. Subclasses call super.execute first, so a second call throws before
     * any request is sent.
     */
    protected void start() throws InterruptedException {
        if (started) {
            throw new IllegalStateException("It is invalid to execute a single fetch task more than once.");
        }
        started = true;
    }

    /**
     * Each call adds one permit, which releases one waiter.
     */
    protected void finish() {
        Log.v("eleos-mob-sdk.messaging", "Task " + this + " complete, releasing mutex.");
        finishedSemaphore.release();
    }

    public void execute(final Context context) throws InterruptedException {
        start();
    }
}
