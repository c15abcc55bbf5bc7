/*
 * Defines the single work step that queue workers and loop threads run.
 */
package com.lenovo.spacedeskmodule;

interface PSTaskAsyncBase {
    abstract boolean OnExecute();
}
