/*
 * Wraps one Java thread that is created when the object is constructed, plus a continue event for
 * subclasses to wait on. Start sets that event before launching the thread. Suspend resets it and
 * Resume sets it again, and both do nothing on a thread that is not alive. Wait joins the thread
 * and returns false if the thread is not running or the join is interrupted.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

abstract class PSThreadBase implements Runnable {
    private static final int EVENT_CONTINUE = 1;
    private final Thread m_Thread;
    final SAEventHandler m_MainEventHandler = new SAEventHandler(1);

    PSThreadBase() {
        m_Thread = new Thread(this);
    }

    boolean Start() {
        // Returns false rather than start a thread that is already running.
        if (m_Thread.isAlive()) {
            return false;
        }

        m_MainEventHandler.SetEvent(EVENT_CONTINUE);
        m_Thread.start();
        return true;
    }

    boolean Wait() {
        return Wait(-1);
    }

    private boolean Wait(int millis) {
        if (!m_Thread.isAlive()) {
            return false;
        }

        try {
            // -1 means join with no time limit; any other value bounds the wait in milliseconds.
            if (millis == -1) {
                m_Thread.join();
            } else {
                m_Thread.join(millis);
            }
            return true;
        } catch (InterruptedException ex) {
            Log.e("SA_THREAD_SYNC", "PSThreadBase Wait Exception: " + ex);
        }

        return false;
    }

    boolean Suspend() {
        if (!m_Thread.isAlive()) {
            return false;
        }

        m_MainEventHandler.ResetEvent(EVENT_CONTINUE);
        return true;
    }

    boolean Resume() {
        if (!m_Thread.isAlive()) {
            return false;
        }

        m_MainEventHandler.SetEvent(EVENT_CONTINUE);
        return true;
    }
}
