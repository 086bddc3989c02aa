package com.netease.LSMediaRecord;

/**
 * The base of the session's worker threads: between begin and end, takes a step every few
 * milliseconds for as long as running is set.
 */
abstract class SessionThread extends Thread {
    private static final long PERIOD_MS = 10;

    volatile boolean running;
    final LiveRecordController controller;

    SessionThread(String name, LiveRecordController controller) {
        super(name);
        this.controller = controller;
    }

    void begin() {
    }

    abstract void step();

    void end() {
    }

    @Override
    public final void run() {
        begin();
        while (running) {
            step();
            try {
                sleep(PERIOD_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        end();
    }
}
