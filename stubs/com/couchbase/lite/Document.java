// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

public class Document {
    public interface DocumentUpdater {
        boolean update(UnsavedRevision newRevision);
    }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        DocumentChange change;

        public DocumentChange getChange() {
            return change;
        }
    }

    final Database database;
    final String id;
    /** User properties of the current revision; null when never saved or deleted. */
    Map<String, Object> props;
    int rev;

    Document(Database database, String id) {
        this.database = database;
        this.id = id;
    }

    /** The current properties with _id and _rev; empty when never saved or deleted. */
    public Map<String, Object> getProperties() {
        synchronized (database) {
            Map<String, Object> properties = new HashMap<>();
            if (props != null) {
                properties.putAll(props);
                properties.put("_id", id);
                // Here _rev is only the generation number, such as "3", unlike Couchbase Lite,
                // whose revision ids join a generation and a digest.
                properties.put("_rev", String.valueOf(rev));
            }
            return properties;
        }
    }

    public SavedRevision getCurrentRevision() {
        synchronized (database) {
            return props == null ? null : new SavedRevision(getProperties());
        }
    }

    /** Saves a new revision; keys starting with '_' are dropped. */
    public SavedRevision putProperties(Map<String, Object> properties) throws CouchbaseLiteException {
        synchronized (database) {
            set(properties, rev + 1);
            database.changed();
            return getCurrentRevision();
        }
    }

    public SavedRevision update(DocumentUpdater updater) throws CouchbaseLiteException {
        synchronized (database) {
            UnsavedRevision revision = new UnsavedRevision(new HashMap<String, Object>());
            if (props != null) {
                revision.getUserProperties().putAll(props);
            }
            return updater.update(revision) ? putProperties(revision.getUserProperties()) : null;
        }
    }

    public void delete() throws CouchbaseLiteException {
        synchronized (database) {
            props = null;
            database.docs.remove(id);
            database.changed();
        }
    }

    void set(Map<String, Object> properties, int revision) {
        Map<String, Object> user = new HashMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                user.put(entry.getKey(), entry.getValue());
            }
        }
        props = user;
        rev = revision;
        database.docs.put(id, this);
    }
}
