// Stand-in for the Jockey JS bridge library (com.jockeyjs): an event handler whose doPerform runs
// off the UI thread, with the event's JSON payload as a map.
package com.jockeyjs;

import java.util.Map;

public abstract class JockeyAsyncHandler {

    protected abstract void doPerform(Map<Object, Object> params);

    void perform(final Map<Object, Object> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doPerform(params);
            }
        }, "jockey").start();
    }
}
