// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite;

public class View {
    final Database database;
    Mapper map;

    View(Database database) {
        this.database = database;
    }

    public Mapper getMap() {
        return map;
    }

    /**
     * The version is ignored; Couchbase Lite reindexes when it changes.
     */
    public void setMap(Mapper map, String version) {
        this.map = map;
    }

    public Query createQuery() {
        return new Query(this);
    }
}
