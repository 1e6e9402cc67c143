// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite.replicator;

import com.couchbase.lite.auth.Authenticator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A one-shot exchange with the gateway on a background thread. Listeners are called on that
 * thread: once when it becomes active and once when it has stopped (with getError() set on failure).
 */
public abstract class Replication {
    public enum ReplicationStatus {
        REPLICATION_STOPPED, REPLICATION_OFFLINE, REPLICATION_IDLE, REPLICATION_ACTIVE
    }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final Replication source;
        private final Throwable error;

        ChangeEvent(Replication source, Throwable error) {
            this.source = source;
            this.error = error;
        }

        public Replication getSource() {
            return source;
        }

        public Throwable getError() {
            return error;
        }
    }

    private final URL url;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Authenticator authenticator;
    private volatile ReplicationStatus status = ReplicationStatus.REPLICATION_STOPPED;
    private volatile int changes;

    protected Replication(URL url) {
        this.url = url;
    }

    /** Exchanges the documents with the gateway; returns how many. */
    protected abstract int exchange() throws Exception;

    /** Sends a request to url/path (a POST of body when not null) and returns the response text. */
    protected String http(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + path).openConnection();
        if (authenticator != null) {
            connection.setRequestProperty("Authorization", authenticator.header);
        }
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return text;
    }

    public synchronized void start() {
        if (status == ReplicationStatus.REPLICATION_ACTIVE) {
            return;
        }
        status = ReplicationStatus.REPLICATION_ACTIVE;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fire(null);
                Throwable error = null;
                try {
                    changes = exchange();
                } catch (Exception e) {
                    error = e;
                }
                status = ReplicationStatus.REPLICATION_STOPPED;
                fire(error);
            }
        }, "Replication");
        thread.setDaemon(true);
        thread.start();
    }

    private void fire(Throwable error) {
        for (ChangeListener listener : listeners) {
            listener.changed(new ChangeEvent(this, error));
        }
    }

    /**
     * Only sets the status; the exchange runs on and fires its stopped event, unlike Couchbase
     * Lite, which halts it.
     */
    public void stop() {
        status = ReplicationStatus.REPLICATION_STOPPED;
    }

    public boolean isRunning() {
        return status == ReplicationStatus.REPLICATION_ACTIVE;
    }

    /** Replications here are always one-shot. */
    public void setContinuous(boolean continuous) {
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    public ReplicationStatus getStatus() {
        return status;
    }

    public int getCompletedChangesCount() {
        return changes;
    }

    /**
     * Same as the completed count and 0 until the exchange ends; in Couchbase Lite the two differ
     * while it runs.
     */
    public int getChangesCount() {
        return changes;
    }
}
