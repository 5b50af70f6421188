package com.eclipsesource.v8;

/**
 * Stand-in for J2V8's V8Locker, handing the work to Rhino: records which thread may use the
 * runtime. The creating thread holds it first; Rhino binds a Context on each call, so whichever
 * thread holds the locker can run scripts.
 */
public class V8Locker {
    private Thread thread = Thread.currentThread();

    public synchronized void acquire() {
        if (thread != null && thread != Thread.currentThread())
            throw new Error("V8 locker is held by thread " + thread.getName());
        thread = Thread.currentThread();
    }

    public synchronized void release() {
        thread = null;
    }

    public synchronized boolean hasLock() {
        return thread == Thread.currentThread();
    }
}
