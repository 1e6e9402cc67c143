// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite;

import java.util.Map;

/** A saved revision: a snapshot of the document's properties. */
public class SavedRevision {
    private final Map<String, Object> properties;

    SavedRevision(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }
}
