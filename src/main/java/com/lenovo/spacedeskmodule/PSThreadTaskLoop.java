/*
 * Runs one looped task on its own thread. It calls OnEntry once, then waits for the continue event
 * and calls OnExecute repeatedly until a call returns false, and finally calls OnExit. Suspend and
 * Resume gate each iteration through that event.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

class PSThreadTaskLoop extends PSThreadBase {
    private PSTaskAsyncLooped m_TaskLooped;

    boolean Start(PSTaskAsyncLooped task) {
        m_TaskLooped = task;

        return super.Start();
    }

    /**
     * Only forwards the request to the task; the loop ends when OnExecute returns false.
     */
    void RequestExit() {
        if (m_TaskLooped != null) {
            m_TaskLooped.RequestExit();
        }
    }

    PSTaskAsyncLooped GetTaskLooped() {
        return m_TaskLooped;
    }

    @Override
    public void run() {
        // If OnEntry returns false the body never runs, but OnExit is still called.
        for (boolean abort = !m_TaskLooped.OnEntry(); !abort; abort = !m_TaskLooped.OnExecute()) {
            try {
                m_MainEventHandler.WaitForEvent();
            } catch (InterruptedException ex) {
                Log.e("SA_THREAD_SYNC", "PSThreadTaskLoop run WaitForEvent Exception: " + ex);
            }
        }

        m_TaskLooped.OnExit();
    }
}
