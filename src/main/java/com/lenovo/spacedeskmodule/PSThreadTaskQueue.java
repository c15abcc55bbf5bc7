/*
 * Worker thread for a PSTaskQueue. It waits for a submit signal, then drains the shared queue,
 * running each task and reporting its completion, until exit is requested. RequestExit sets the
 * same signal, so a waiting worker wakes and sees the exit flag.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

class PSThreadTaskQueue extends PSThreadBase {
    private PSTaskQueue m_TaskQueue;
    private final SAEventHandler m_EventHandler = new SAEventHandler(1);
    private static final int EVENT_TASK_SUBMITTED = 1;
    private AtomicBoolean m_bIsExitRequested = new AtomicBoolean();

    boolean Start(PSTaskQueue taskQueue) {
        m_TaskQueue = taskQueue;
        // Cleared before the thread starts so that its loop runs.
        m_bIsExitRequested.set(false);

        return super.Start();
    }

    void RequestExit() {
        if (!m_bIsExitRequested.get()) {
            m_bIsExitRequested.set(true);
            m_EventHandler.SetEvent(EVENT_TASK_SUBMITTED);
        }
    }

    void TaskSubmit() {
        m_EventHandler.SetEvent(EVENT_TASK_SUBMITTED);
    }

    @Override
    public void run() {
        int result;
        PSTaskAsyncBase task;

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        while (!m_bIsExitRequested.get()) {
            try {
                result = m_EventHandler.WaitForEvent();

                if (EVENT_TASK_SUBMITTED == result) {
                    // Reset before draining, so a submit that arrives during the drain sets the
                    // event again and the next wait returns instead of leaving that task queued.
                    m_EventHandler.ResetEvent(EVENT_TASK_SUBMITTED);

                    do {
                        task = m_TaskQueue.TaskRetrieve();
                        // An empty queue ends the drain; another worker may already have taken the
                        // task that this signal was for.
                        if (task == null) {
                            break;
                        }

                        task.OnExecute();

                        // Reported whatever OnExecute returns, so the queue's pending count can
                        // reach zero and signal idle.
                        m_TaskQueue.OnThreadTaskCompleted();
                    } while (true);
                }
            } catch (InterruptedException e) {
                Log.e("SA_THREAD_SYNC", "PSThreadTaskQueue run Interrupt Exception: " + e);
            }
        }
    }
}
