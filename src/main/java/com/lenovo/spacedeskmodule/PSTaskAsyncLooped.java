/*
 * Extends a task with entry, exit and exit-request hooks for threads that repeat it.
 */
package com.lenovo.spacedeskmodule;

interface PSTaskAsyncLooped extends PSTaskAsyncBase{
    abstract boolean OnEntry();
    abstract void OnExit();
    abstract void RequestExit();
}
