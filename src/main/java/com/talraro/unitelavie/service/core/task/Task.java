/*
 * Contract for share tasks: run, cancel and close lifecycle, identity, type, and a progress
 * callback.
 */
package com.talraro.unitelavie.service.core.task;

import com.talraro.unitelavie.service.common.models.ProgressInfo;

public interface Task {
    void run();
    void cancel();
    void close();
    String getId();
    TaskType getType();

    interface OnProcessListener {
        void onProcess(Object handler, ProgressInfo progressInfo);
    }
}
