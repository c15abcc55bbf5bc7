/*
 * Runs submitted tasks on a fixed pool of worker threads that share one concurrent queue, and lets
 * callers wait until all submitted work has finished. Submitting a task counts it as pending,
 * resets the idle event, queues the task and wakes every worker. The workers poll the shared queue
 * and report each completion back, and the idle event is set when the pending count falls to zero.
 * Start must run before TaskSubmit, because submitting walks the thread array that Start creates.
 * Stop marks exit pending, waits for idle, then asks each worker to exit and joins it.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class PSTaskQueue {
    private PSThreadTaskQueue[] m_Threads;
    private ConcurrentLinkedQueue<PSTaskAsyncBase> m_TaskSubmitted = new ConcurrentLinkedQueue<>();
    private int m_CountThreads;
    /**
     * Tasks submitted but not yet completed or purged; reaching zero or below signals idle.
     */
    private AtomicInteger m_CountTaskCurrent = new AtomicInteger();
    /**
     * Set by Stop: later submissions are dropped and a repeated Stop returns at once.
     */
    private AtomicBoolean m_bExitPending = new AtomicBoolean();

    private final SAEventHandler m_EventHandler = new SAEventHandler(1);
    private static final int EVENT_WAIT_FOR_IDLE = 1;

    PSTaskQueue(int threads) {
        m_CountThreads = threads;
    }

    boolean Start() {
        m_Threads = new PSThreadTaskQueue[m_CountThreads];

        for (int i = 0; i < m_CountThreads; i++) {
            m_Threads[i] = new PSThreadTaskQueue();
        }

        boolean allOK = true;

        m_EventHandler.ResetEvent(EVENT_WAIT_FOR_IDLE);
        for (PSThreadTaskQueue thread : m_Threads) {
            if (!thread.Start(this)) {
                allOK = false;
                break;
            }
        }

        // If any worker fails to start, every worker is asked to exit and joined, including ones
        // that never started, whose Wait returns false.
        if (!allOK) {
            for (PSThreadTaskQueue thread : m_Threads) {
                thread.RequestExit();
                thread.Wait();
            }
        }
        m_bExitPending.set(false);

        return allOK;
    }

    void Stop() {
        if (m_bExitPending.get()) {
            return;
        }

        if (m_Threads == null) {
            return;
        }

        m_bExitPending.set(true);
        WaitForIdle();

        for (PSThreadTaskQueue thread : m_Threads) {
            thread.RequestExit();
            thread.Wait();
        }
    }

    void WaitForIdle() {
        if (m_bExitPending.get() && !m_EventHandler.IsSignalled(EVENT_WAIT_FOR_IDLE)) {
            return;
        }
        try {
            m_EventHandler.WaitForEvent();
        } catch (InterruptedException ex) {
            Log.e("SA_THREAD_SYNC", "PSTaskQueue WaitForIdle Exception: " + ex);
        }
    }

    void TaskSubmit(PSTaskAsyncBase task) {
        TaskSubmit(task, false);
    }

    void TaskSubmit(PSTaskAsyncBase task, boolean purgeAll) {
        // Counted before the exit check; a dropped task undoes its own increment and signals idle
        // when the count returns to zero, for example 0 to 1 and back to 0.
        m_CountTaskCurrent.incrementAndGet();

        if (m_bExitPending.get()) {
            if (m_CountTaskCurrent.decrementAndGet() <= 0) {
                m_EventHandler.SetEvent(EVENT_WAIT_FOR_IDLE);
            }
            return;
        }

        m_EventHandler.ResetEvent(EVENT_WAIT_FOR_IDLE);

        if (purgeAll) {
            // Purged tasks never complete, so each leaves the pending count here.
            while (m_TaskSubmitted.poll() != null) {
                m_CountTaskCurrent.decrementAndGet();
            }
        }
        m_TaskSubmitted.add(task);

        // Every worker is woken; whichever polls first runs the task, and the rest find the queue
        // empty.
        for (PSThreadTaskQueue thread : m_Threads) {
            thread.TaskSubmit();
        }
    }

    PSTaskAsyncBase TaskRetrieve() {
        return m_TaskSubmitted.poll();
    }

    void OnThreadTaskCompleted() {
        // Each task polled by a worker triggers one decrement here, balancing the increment in
        // TaskSubmit.
        if (m_CountTaskCurrent.decrementAndGet() <= 0) {
            m_EventHandler.SetEvent(EVENT_WAIT_FOR_IDLE);
        }
    }
}
