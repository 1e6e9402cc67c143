// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;

public class Query {
    final View view;
    List<Object> keys;

    Query(View view) {
        this.view = view;
    }

    public void setKeys(List<Object> keys) {
        this.keys = keys;
    }

    public LiveQuery toLiveQuery() {
        LiveQuery query = new LiveQuery(view);
        query.keys = keys;
        return query;
    }

    /** Maps every saved document (ordered by id) and keeps the rows whose key is in the keys, if set. */
    public QueryEnumerator run() throws CouchbaseLiteException {
        final List<QueryRow> rows = new ArrayList<>();
        synchronized (view.database) {
            // Rows come in document-id order; Couchbase Lite sorts view rows by key.
            for (final Document document : view.database.docs.values()) {
                if (document.props != null) {
                    view.map.map(document.getProperties(), new Emitter() {
                        @Override
                        public void emit(Object key, Object value) {
                            if (keys == null || keys.contains(key)) {
                                rows.add(new QueryRow(document, key, value));
                            }
                        }
                    });
                }
            }
        }
        return new QueryEnumerator(rows);
    }
}
