// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite;

import java.util.Map;

public class UnsavedRevision {
    private Map<String, Object> properties;

    UnsavedRevision(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, Object> getUserProperties() {
        return properties;
    }

    public void setUserProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
