package hu.welvirel.onlineradioapplication.service;

/**
 * A posted task that does nothing once killed, even when its Handler still runs it.
 */
public abstract class KillableRunnable implements Runnable {

    private volatile boolean killed = false;

    public abstract void doWork();

    public void kill() {
        killed = true;
    }

    @Override
    public void run() {
        if (!killed) {
            doWork();
        }
    }
}
