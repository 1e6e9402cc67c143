// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Re-runs the query on a background thread of its own after each change of the database and tells
 * the listeners (on that thread) once when started and whenever the rows differ.
 */
public class LiveQuery extends Query {
    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    /**
     * Carries only the rows. A failing run ends the query without any event, while Couchbase
     * Lite's change event can also carry the error.
     */
    public static class ChangeEvent {
        private final QueryEnumerator rows;

        ChangeEvent(QueryEnumerator rows) {
            this.rows = rows;
        }

        public QueryEnumerator getRows() {
            return rows;
        }
    }

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private Thread thread;
    private boolean dirty;

    LiveQuery(View view) {
        super(view);
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public synchronized void start() {
        if (thread == null) {
            dirty = true;
            view.database.liveQueries.add(this);
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            }, "LiveQuery");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop() {
        view.database.liveQueries.remove(this);
        thread = null;
        notifyAll();
    }

    synchronized void databaseChanged() {
        dirty = true;
        notifyAll();
    }

    private void loop() {
        Thread me = Thread.currentThread();
        List<Object> last = null;
        try {
            while (true) {
                synchronized (this) {
                    while (thread == me && !dirty) {
                        wait();
                    }
                    if (thread != me) {
                        return;
                    }
                    dirty = false;
                }
                List<QueryRow> rows = run().rows;
                List<Object> now = new ArrayList<>();
                for (QueryRow row : rows) {
                    now.add(Arrays.asList(row.document, row.key, row.value));
                }
                if (!now.equals(last)) {
                    last = now;
                    for (ChangeListener listener : listeners) {
                        listener.changed(new ChangeEvent(new QueryEnumerator(rows)));
                    }
                }
            }
        } catch (InterruptedException | CouchbaseLiteException e) {
            // the query ends
        }
    }
}
