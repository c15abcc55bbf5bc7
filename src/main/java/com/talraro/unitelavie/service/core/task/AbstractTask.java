/*
 * Base class for tasks. The id and type are final and fixed by the constructor. Subclasses report
 * progress through processListener, which setOnProcessListener can replace at any time.
 */
package com.talraro.unitelavie.service.core.task;

/**
 * Holds the id, type and progress listener shared by all tasks; run, cancel and close are left to
 * the subclasses.
 */
public abstract class AbstractTask implements Task {

    private final String id;

    private final TaskType type;

    /**
     * Read by subclasses when reporting; null until setOnProcessListener is called.
     */
    protected Task.OnProcessListener processListener;

    public AbstractTask(String id, TaskType type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public TaskType getType() {
        return type;
    }

    /**
     * Passing null removes the listener, so subclasses must check for null before calling it.
     */
    public void setOnProcessListener(Task.OnProcessListener listener) {
        this.processListener = listener;
    }
}
