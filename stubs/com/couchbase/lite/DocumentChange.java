// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite;

/** Only here for Document.ChangeListener; nothing in this stand-in fires document changes. */
public class DocumentChange {
    SavedRevision addedRevision;
    boolean conflict;

    public SavedRevision getAddedRevision() {
        return addedRevision;
    }

    public boolean isConflict() {
        return conflict;
    }
}
