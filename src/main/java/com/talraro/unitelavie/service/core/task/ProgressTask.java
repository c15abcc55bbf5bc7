/*
 * Lets a Runnable be scheduled on a java.util.Timer.
 */
package com.talraro.unitelavie.service.core.task;

import java.util.TimerTask;

/**
 * Timer tick that calls back into its task, for example `new ProgressTask(this::onProgress)`.
 */
public class ProgressTask extends TimerTask {

    private final Runnable callback;

    public ProgressTask(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // With a null callback, each tick does nothing instead of throwing.
        if (callback != null) {
            callback.run();
        }
    }
}
