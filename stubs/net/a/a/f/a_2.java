/*
 * Stand-in for zip4j's ProgressMonitor (net.lingala.zip4j.progress.ProgressMonitor): holds the
 * real zip4j 1.3.2 monitor of a ZipFile and hands every call on to it.
 */
package net.a.a.f;

import net.lingala.zip4j.progress.ProgressMonitor;

public class a_2 {

    private final ProgressMonitor monitor;

    public a_2(ProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /** getState */
    public int a() {
        return monitor.getState();
    }

    /** getTotalWork */
    public long b() {
        return monitor.getTotalWork();
    }

    /** getWorkCompleted */
    public long c() {
        return monitor.getWorkCompleted();
    }

    /** getResult */
    public int d() {
        return monitor.getResult();
    }

    /** getFileName */
    public String e() {
        return monitor.getFileName();
    }

    /** getCurrentOperation */
    public int f() {
        return monitor.getCurrentOperation();
    }

    /** getException */
    public Throwable g() {
        return monitor.getException();
    }

    /** cancelAllTasks */
    public void k() {
        monitor.cancelAllTasks();
    }
}
