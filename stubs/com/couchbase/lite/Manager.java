// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Opens databases kept as files in the app's files directory. */
public class Manager {
    public static final Object DEFAULT_OPTIONS = null;

    private final File dir;
    private final Map<String, Database> databases = new HashMap<>();

    public Manager(AndroidContext context, Object options) throws IOException {
        // The options argument is ignored in this stub.
        dir = context.getFilesDir();
    }

    public static boolean isValidDatabaseName(String name) {
        return name.matches("[a-z][a-z0-9_$()+/-]*");
    }

    public synchronized Database getDatabase(String name) throws CouchbaseLiteException {
        Database database = databases.get(name);
        if (database == null) {
            database = new Database(new File(dir, name + ".jsonl"));
            databases.put(name, database);
        }
        return database;
    }

    public synchronized void close() {
        for (Database database : databases.values()) {
            database.open = false;
        }
    }
}
