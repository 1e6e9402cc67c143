// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite;

public class QueryRow {
    final Document document;
    final Object key;
    final Object value;

    QueryRow(Document document, Object key, Object value) {
        this.document = document;
        this.key = key;
        this.value = value;
    }

    public Document getDocument() {
        return document;
    }
}
