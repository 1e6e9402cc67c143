// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite;

import com.couchbase.lite.replicator.Replication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Documents kept in memory (by id) and written on every change to a file of lines
 * "<id>TAB<json properties>", the same format the replications exchange with the gateway.
 * All document access is synchronized on the Database.
 */
public class Database {
    final Map<String, Document> docs = new TreeMap<>();
    final List<LiveQuery> liveQueries = new CopyOnWriteArrayList<>();
    private final Map<String, View> views = new HashMap<>();
    private final File file;
    boolean open = true;

    Database(File file) throws CouchbaseLiteException {
        this.file = file;
        if (file.exists()) {
            try {
                Scanner scanner = new Scanner(new FileInputStream(file), "UTF-8").useDelimiter("\\A");
                store(scanner.hasNext() ? scanner.next() : "");
                scanner.close();
            } catch (IOException | JSONException e) {
                throw new CouchbaseLiteException(e);
            }
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void open() throws CouchbaseLiteException {
        // Only sets the flag here; no file is read or reopened.
        open = true;
    }

    public synchronized View getView(String name) {
        View view = views.get(name);
        if (view == null) {
            view = new View(this);
            views.put(name, view);
        }
        return view;
    }

    /** Returns the document with this id, creating an unsaved one when absent. */
    public synchronized Document getDocument(String id) {
        Document document = docs.get(id);
        if (document == null) {
            document = new Document(this, id);
            docs.put(id, document);
        }
        return document;
    }

    /** Fetches all documents from the gateway and stores them. */
    public Replication createPullReplication(URL url) {
        return new Replication(url) {
            @Override
            protected int exchange() throws Exception {
                String lines = http("_pull", null);
                synchronized (Database.this) {
                    int count = store(lines);
                    changed();
                    return count;
                }
            }
        };
    }

    /** Sends all local documents to the gateway. */
    public Replication createPushReplication(URL url) {
        return new Replication(url) {
            @Override
            protected int exchange() throws Exception {
                // Every push sends all documents, unlike Couchbase Lite, which sends only changes
                // since its checkpoint.
                String lines = lines();
                http("_push", lines);
                return lines.isEmpty() ? 0 : lines.split("\n").length;
            }
        };
    }

    /** Writes the file and wakes the live queries; called with the lock held. */
    void changed() throws CouchbaseLiteException {
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(lines().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
        for (LiveQuery query : liveQueries) {
            query.databaseChanged();
        }
    }

    synchronized String lines() {
        StringBuilder lines = new StringBuilder();
        for (Document document : docs.values()) {
            if (document.props != null) {
                lines.append(document.id).append('\t').append(new JSONObject(document.getProperties())).append('\n');
            }
        }
        return lines.toString();
    }

    /**
     * Stores the documents of the lines, creating or replacing each by id unless the local
     * revision is as new or newer than the line's _rev; returns the number of lines.
     */
    @SuppressWarnings("unchecked")
    synchronized int store(String lines) throws JSONException {
        int count = 0;
        for (String line : lines.split("\n")) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                Map<String, Object> properties = (Map<String, Object>) fromJson(new JSONObject(line.substring(tab + 1)));
                Document document = getDocument(line.substring(0, tab));
                Object rev = properties.get("_rev");
                int revision = rev == null ? document.rev + 1 : Integer.parseInt(rev.toString().split("-")[0]);
                // A tie or older revision keeps the local document; Couchbase Lite would keep both
                // as a conflict.
                if (revision > document.rev) {
                    document.set(properties, revision);
                }
                count++;
            }
        }
        return count;
    }

    /** Converts org.json values to Java ones: NULL to null, arrays to lists, objects to maps. */
    private static Object fromJson(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        } else if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        return value;
    }
}
