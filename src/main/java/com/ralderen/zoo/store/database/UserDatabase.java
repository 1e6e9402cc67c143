/*
 * Keeps one ranking document per device user in a local Couchbase Lite database and syncs it with
 * a remote Sync Gateway through one-shot pull and push replications. The constructor reads the
 * user id from the Android secure ID and opens the database. Each per-user read or write then runs
 * getQueryById, which keys a view on the document's uid field and narrows it to that id. Getters
 * read row 0 and fall back to 0, false or the device name when the query fails or finds no row.
 * setScore creates the user document when none exists, while the other setters only change an
 * existing one.
 */
package com.ralderen.zoo.store.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.auth.Authenticator;
import com.couchbase.lite.auth.AuthenticatorFactory;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.util.Log;
import com.crashlytics.android.Crashlytics;
import com.jaredrummler.android.device.DeviceName;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDatabase implements UserStorage {
    private static final String TAG = UserDatabase.class.getSimpleName();
    /**
     * The view's map function emits only documents whose type key holds DOC_TYPE, and createUser
     * writes that pair, so documents made elsewhere without it never appear in any query here.
     */
    private static final String DB_NAME = "ranking_db";
    private static final String DOC_TYPE = "ranking";
    private static final String DOC_TYPE_KEY = "type";
    /**
     * isGameCompleted accepts only a Boolean stored under this key; any other value reads as
     * false.
     */
    public static final String GAME_COMPLETED_KEY = "game_completed";

    /**
     * Database stuff
     */
    Manager manager;
    /**
     * Stays null when the manager or database cannot be created; getView then throws a
     * NullPointerException inside its try, which its RuntimeException branch turns into
     * DatabaseException.
     */
    Database database;

    /**
     * Passed as the map version string to setMap; Couchbase Lite rebuilds a view's index when this
     * string changes, so raise it whenever the map function changes.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * keys
     */
    public static final String UID_KEY = "uid";
    public static final String SCORE_KEY = "score";
    public static final String NAME_KEY = "username";
    public static final String UPDATED_AT_KEY = "updated_at";
    public static final String LEVEL_KEY = "level";
    /**
     * Both getQueryById overloads share this view, so they must install the same map function and
     * version.
     */
    public static final String VIEW_GET_BY_ID = "ranking_by_id";
    private static final String GW_SYNC_CHANNELS = "channels";
    /**
     * Written into each new document under the channels key, which Sync Gateway's default sync
     * function reads to assign the document to a channel.
     */
    private static final String GW_SYNC_CHANNEL = "zooPuzzle";

    /**
     * sync gateway login
     */
    private static final String GW_SYNC_USR = "<SYNC_GATEWAY_USER>";
    /**
     * Used only by startReplicationSyncWithBasicAuth to build the authenticator set on both
     * replications.
     */
    private static final String GW_SYNC_PWD = "<SYNC_GATEWAY_PASSWORD>";

    /**
     * Null until a start method runs; stopSync checks for null before stopping.
     */
    Replication pullReplication;
    Replication pushReplication;
    /**
     * Parsed only in createReplications, where a malformed value makes that method throw a
     * RuntimeException.
     */
    public final String mSyncUrl;
    /**
     * Serves as the document id in createUser and as the single view key in getQueryById; getScore
     * and getLevel check it for null.
     */
    private final String mUserId;

    /**
     * Blocks construction without a Context; even a call from inside the class throws.
     */
    private UserDatabase() {
        throw new UnsupportedOperationException();
    }

    /**
     * On any failure the constructor logs and returns normally, leaving manager or database null,
     * so callers only see the problem later through DatabaseException or a NullPointerException.
     */
    public UserDatabase(Context ctx) {
        mSyncUrl = "https://sync.example:4984/sync_gateway";
        // Read before the manager is built, so the user id is set even if the later steps fail.
        this.mUserId = getId(ctx);
        try {
            // The long-lived Manager gets the application context rather than the Context passed
            // in.
            final Context ctxApp = ctx.getApplicationContext();
            manager = new Manager(new AndroidContext(ctxApp), Manager.DEFAULT_OPTIONS);
        } catch (IOException e) {
            Log.e(TAG, "Cannot create manager object", e);
            return;
        }

        if (!Manager.isValidDatabaseName(DB_NAME)) {
            Log.e(TAG, "Bad database name");
            return;
        }
        try {
            // getDatabase opens the named database and creates it if it does not exist yet.
            database = manager.getDatabase(DB_NAME);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Cannot get database", e);
        }
    }

    /**
     * Deletes all the documents of the current user. The argument is not used.
     *
     * @param queueIds
     */
    public void deleteDocuments(String queueIds) {
        Document document;
        Query query;
        // Errors end the loop and are only logged, so documents already deleted stay deleted.
        try {
            query = getQueryById(database, mUserId);
            QueryEnumerator rs = query.run();
            for (int i = 0; i < rs.getCount(); i++) {
                document = rs.getRow(i).getDocument();
                document.delete();
            }
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Could not delete document", e);
        } catch (DatabaseException e) {
            Log.e(TAG, "Could not delete document", e);
        }
    }

    @Override
    public void setName(final String name) {
        // getProperties includes _id and _rev, and putProperties needs that _rev to be current, so
        // a change made between the read and the write fails as a conflict that is only logged.
        try {
            Document document;
            Query query = getQueryById(database, mUserId);
            QueryEnumerator rs = query.run();
            // Exactly one document is required; with zero rows the name is not stored, unlike
            // setScore, which creates the document.
            if (rs.getCount() == 1) {
                document = rs.getRow(0).getDocument();
                Map<String, Object> newProperties = new HashMap<>();
                newProperties.putAll(document.getProperties());
                newProperties.put(NAME_KEY, name);
                try {
                    document.putProperties(newProperties);
                } catch (CouchbaseLiteException e) {
                    Log.w(TAG, "Cannot update document", e);
                }
            } else {
                Log.w(TAG, "Cannot update document. unexpected number of documents");
            }
        } catch (CouchbaseLiteException e) {
            Log.w(TAG, "Cannot update document", e);
        } catch (DatabaseException e) {
            Log.w(TAG, "Cannot update document", e);
        }
    }

    @Override
    public boolean isGameCompleted() {
        boolean gameCompleted = false;
        try {
            Query query = getQueryById(database, mUserId);
            QueryEnumerator rs = query.run();
            // On an empty result getRow(0) throws IndexOutOfBoundsException, which the catch below
            // turns into false.
            Object object = rs.getRow(0).getDocument().getCurrentRevision().getProperty(GAME_COMPLETED_KEY);
            // A missing or non-Boolean value keeps the default of false.
            if (object instanceof Boolean) {
                gameCompleted = (Boolean) object;
            }
        } catch (CouchbaseLiteException e) {
            Log.w(TAG, "Error getting game completed", e);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "Error getting game completed. Will return false", e);
        } catch (DatabaseException e) {
            Log.w(TAG, e);
        }
        return gameCompleted;
    }

    @Override
    public void setGameCompleted(boolean gameCompleted) {
        try {
            Document document;
            Query query = getQueryById(database, mUserId);
            QueryEnumerator rs = query.run();
            // Same copy-and-write pattern as setName, so a concurrent change between read and
            // write surfaces as a logged conflict.
            if (rs.getCount() == 1) {
                document = rs.getRow(0).getDocument();
                Map<String, Object> newProperties = new HashMap<>();
                newProperties.putAll(document.getProperties());
                newProperties.put(GAME_COMPLETED_KEY, gameCompleted);
                try {
                    document.putProperties(newProperties);
                } catch (CouchbaseLiteException e) {
                    Log.w(TAG, "Cannot update document", e);
                }
            } else {
                Log.w(TAG, "Cannot update document. unexpected number of documents");
            }
        } catch (CouchbaseLiteException e) {
            Log.w(TAG, "Cannot update document", e);
        } catch (DatabaseException e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public String getId() {
        return mUserId;
    }

    /**
     * Static so the constructor can use it before any instance state exists;
     * Settings.Secure.getString may return null.
     */
    public static String getId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getName() {
        // The device name is used only when an exception occurs; a document without a username
        // property makes this return null.
        String userName = "";
        try {
            Query query = getQueryById(database, mUserId);
            QueryEnumerator rs = query.run();
            userName = (String) rs.getRow(0).getDocument().getCurrentRevision().getProperty(NAME_KEY);
        } catch (CouchbaseLiteException e) {
            Log.w(TAG, "Error getting name", e);
            userName = DeviceName.getDeviceName();
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "Error getting name. Will return default name", e);
            userName = DeviceName.getDeviceName();
        } catch (DatabaseException e) {
            Log.w(TAG, e);
            userName = DeviceName.getDeviceName();
        }
        return userName;
    }

    @Override
    public int getScore() {
        int score = 0;
        // A null id skips the query and returns 0.
        if (mUserId == null) {
            Log.w(TAG, "User id must not be null");
        } else {
            try {
                Query query = getQueryById(database, mUserId);
                QueryEnumerator rs = query.run();
                // The cast unboxes through Integer, so a missing value throws NullPointerException
                // and a Double throws ClassCastException; the generic Exception branch turns both
                // into 0.
                score = (int) rs.getRow(0).getDocument().getCurrentRevision().getProperty(SCORE_KEY);
            } catch (CouchbaseLiteException e) {
                Log.w(TAG, "Error getting score. Will return score as 0.", e);
            } catch (IndexOutOfBoundsException e) {
                Log.w(TAG, "Could not find this row item. Will returns score as 0.", e);
            } catch (Exception e) {
                Log.w(TAG, "Unexpected exception. Will returns score as 0.", e);
            }
        }
        return score;
    }

    @Override
    public int getLevel() {
        int level = 0;
        if (mUserId == null) {
            Log.w(TAG, "User id must not be null");
        } else {
            try {
                Query query = getQueryById(database, mUserId);
                QueryEnumerator rs = query.run();
                // A missing level keeps 0, and a non-Integer value throws ClassCastException,
                // caught below, which also gives 0.
                Integer levelInteger = (Integer) rs.getRow(0).getDocument().getCurrentRevision().getProperty(LEVEL_KEY);
                level = (levelInteger != null) ? levelInteger : level;
            } catch (CouchbaseLiteException e) {
                Log.w(TAG, "Error getting level. Will return level as 0.", e);
            } catch (IndexOutOfBoundsException e) {
                Log.w(TAG, "Could not find this row item. Will returns level as 0.", e);
            } catch (Exception e) {
                Log.w(TAG, "Unexpected exception. Will returns level as 0.", e);
            }
        }
        return level;
    }

    @Override
    public void setScore(final int score) {
        QueryEnumerator rs = null;
        try {
            rs = getQueryById(database, mUserId).run();
        } catch (CouchbaseLiteException e) {
            Log.w(TAG, "Error setting score", e);
        } catch (DatabaseException e) {
            Log.w(TAG, e);
        }
        // rs stays null when the query failed, and nothing is written.
        if (rs == null) {
            return;
        }
        // Zero rows creates the document, one row updates it, and more than one row changes
        // nothing.
        switch (rs.getCount()) {
            case 0:
                try {
                    // A new document takes the device name as username and starts at level 1.
                    createUser(database, mUserId, DeviceName.getDeviceName(), score);
                } catch (CouchbaseLiteException e) {
                    Log.w(TAG, "Could not create a user", e);
                }
                break;
            case 1:
                final Document document = rs.getRow(0).getDocument();
                try {
                    // Document.update reruns the updater after a conflict, so, unlike setName, a
                    // concurrent change does not drop the new score.
                    document.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision rev) {
                            Map<String, Object> props = rev.getUserProperties();
                            props.put(SCORE_KEY, score);
                            // Refreshed on every score write; getPlayer compares it with the
                            // current time to decide whether to delete the player.
                            props.put(UPDATED_AT_KEY, System.currentTimeMillis());
                            rev.setUserProperties(props);
                            return true;
                        }
                    });
                } catch (CouchbaseLiteException e) {
                    Log.w(TAG, "Cannot update document", e);
                }
                break;
            default:
                Log.w(TAG, "Unexpected number of documents");
        }
    }

    @Override
    public void setLevel(final int level) {
        QueryEnumerator rs = null;
        try {
            rs = getQueryById(database, mUserId).run();
        } catch (CouchbaseLiteException e) {
            Log.w(TAG, "Error setting level", e);
        } catch (DatabaseException e) {
            Log.w(TAG, e);
        }
        // Unlike setScore, no document is created when none exists, and with several rows only the
        // first one is changed.
        if (rs != null && rs.getCount() > 0) {
            final Document document = rs.getRow(0).getDocument();
            try {
                document.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision rev) {
                        Map<String, Object> props = rev.getUserProperties();
                        props.put(LEVEL_KEY, level);
                        rev.setUserProperties(props);
                        return true;
                    }
                });
            } catch (CouchbaseLiteException e) {
                Log.w(TAG, "Cannot update document", e);
            }
        }
    }

    /**
     * getDocument returns the existing document with this id or a new one, so the document id
     * equals the user id, which is also the uid the view emits.
     */
    private Document createUser(final Database database, final String id, final String name, final int score) throws CouchbaseLiteException {
        Document document;
        document = database.getDocument(id);
        document.update(new Document.DocumentUpdater() {
            @Override
            public boolean update(UnsavedRevision rev) {
                Map<String, Object> props = rev.getUserProperties();
                props.put(DOC_TYPE_KEY, DOC_TYPE);
                props.put(UID_KEY, id);
                props.put(SCORE_KEY, score);
                props.put(NAME_KEY, name);
                props.put(UPDATED_AT_KEY, System.currentTimeMillis());
                // New users start at level 1, while getLevel reports 0 when the level cannot be
                // read.
                props.put(LEVEL_KEY, 1);
                props.put(GW_SYNC_CHANNELS, GW_SYNC_CHANNEL);
                rev.setUserProperties(props);
                return true;
            }
        });
        return document;
    }

    /**
     * Installs the map function when the view has none yet, then limits the query to the single
     * key id; for id "abc" only ranking documents whose uid is "abc" match, normally zero or one
     * row.
     */
    private Query getQueryById(Database database, String id) throws DatabaseException {
        View viewPlayers = getView(VIEW_GET_BY_ID);
        if (viewPlayers.getMap() == null) {
            viewPlayers.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    // The key is the uid field and the value is the whole document, so rows sort
                    // and filter by user id.
                    if (DOC_TYPE.equals(document.get(DOC_TYPE_KEY))) {
                        emitter.emit(document.get(UID_KEY), document);
                    }
                }
            }, String.valueOf(DATABASE_VERSION));
        }
        Query query = viewPlayers.createQuery();
        List<Object> listKeys = new ArrayList<>();
        listKeys.add(id);
        // A one-element key list turns the query into an exact-match lookup, not a range.
        query.setKeys(listKeys);
        return query;
    }

    @Override
    public List<Player> getAllPlayers() {
        List<Player> players;
        try {
            // The unkeyed query returns every ranking document, from all synced users.
            Query query = getQueryById();
            QueryEnumerator rs = query.run();
            players = new ArrayList<>();
            for (int i = 0; i < rs.getCount(); i++) {
                // getPlayer returns null for a player it has just deleted as stale, so those rows
                // are skipped.
                Player player = getPlayer(rs.getRow(i));
                if (player != null) {
                    players.add(player);
                }
            }
        } catch (CouchbaseLiteException e) {
            Log.w(TAG, "Error getting name", e);
            players = new ArrayList<>();
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "Error getting name. Will return default name", e);
            players = new ArrayList<>();
        } catch (NullPointerException e) {
            Log.w(TAG, "Error running the query", e);
            players = new ArrayList<>();
        } catch (DatabaseException e) {
            Log.w(TAG, "Error running the query", e);
            players = new ArrayList<>();
        }
        return players;
    }

    private Player getPlayer(QueryRow row) {
        // Read as Number because JSON numbers can come back as Integer, Long or Double.
        Number score = (Number) row.getDocument().getCurrentRevision().getProperty(UserDatabase.SCORE_KEY);
        String username = (String) row.getDocument().getCurrentRevision().getProperty(UserDatabase.NAME_KEY);
        String id = (String) row.getDocument().getCurrentRevision().getProperty(UserDatabase.UID_KEY);
        Object object = row.getDocument().getCurrentRevision().getProperty(UserDatabase.UPDATED_AT_KEY);
        Long updatedAt = null;
        // updated_at can arrive as Long when written locally or as Double after a JSON round trip;
        // both become whole milliseconds, and any other type leaves it null.
        if (object instanceof Long) {
            updatedAt = (Long) object;
        } else if (object instanceof Double) {
            updatedAt = ((Double) object).longValue();
        }
        Player player = new Player();
        player.id = id;
        player.name = username;
        player.score = score.intValue();
        // A missing timestamp is treated as an update made Player.INACTIVE milliseconds ago.
        if (updatedAt == null) {
            updatedAt = System.currentTimeMillis() - Player.INACTIVE;
        }
        player.updatedAt = updatedAt;
        // players inactive for too long are removed from the database
        if (System.currentTimeMillis() - player.updatedAt > Player.FOR_REMOVAL) {
            // If the delete fails the exception is swallowed and the stale player is still
            // returned.
            try {
                row.getDocument().delete();
                return null;
            } catch (CouchbaseLiteException e) {
            }
        }
        return player;
    }

    @Override
    public View getView(String viewId) throws DatabaseException {
        try {
            if (!database.isOpen()) {
                database.open();
            }
            return database.getView(viewId);
        } catch (CouchbaseLiteException e) {
            // The Throwable sent to Crashlytics is new and carries only the message, not the
            // original exception, which goes only to the log.
            Throwable throwable = new Throwable("Failed to re-open database");
            Log.e(TAG, "Failed to re-open database", e);
            Crashlytics.logException(throwable);
            throw new DatabaseException("Failed to re-open database");
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
            Log.e(TAG, "Failed to read from the database", e);
            throw new DatabaseException("Failed to read from the database");
        }
    }

    @Nullable
    private Query getQueryById() throws DatabaseException {
        View viewPlayers = getView(VIEW_GET_BY_ID);
        if (viewPlayers.getMap() == null) {
            viewPlayers.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (DOC_TYPE.equals(document.get(DOC_TYPE_KEY))) {
                        emitter.emit(document.get(UID_KEY), document);
                    }
                }
            }, String.valueOf(DATABASE_VERSION));
        }
        return viewPlayers.createQuery();
    }

    @Override
    public void startReplicationSyncWithStoredCustomCookie() {
        // Reuses the stored pair and rebuilds both only if either is missing; no authenticator is
        // set here.
        if (pullReplication == null || pushReplication == null) {
            Replication[] repls = createReplications();
            pullReplication = repls[0];
            pushReplication = repls[1];
        }
        pullReplication.start();
        pushReplication.start();
    }

    @Override
    public void startReplicationSyncWithBasicAuth() {
        // Passing nulls makes the overload use a freshly created pair.
        startReplicationSyncWithBasicAuth(null, null);
    }

    @Override
    public void startReplicationSyncWithBasicAuth(Replication pull, Replication push) {
        // A fresh pair is always created, and either one is replaced when the caller supplies it;
        // both stored replications then get the same basic authenticator before starting.
        Replication[] repls = createReplications();
        if (pull != null) {
            repls[0] = pull;
        }
        if (push != null) {
            repls[1] = push;
        }
        Authenticator auth = AuthenticatorFactory.createBasicAuthenticator(GW_SYNC_USR, GW_SYNC_PWD);
        pullReplication = repls[0];
        pushReplication = repls[1];
        pullReplication.setAuthenticator(auth);
        pushReplication.setAuthenticator(auth);
        pullReplication.start();
        pushReplication.start();
    }

    @Override
    public Replication[] createReplications() {
        URL url;
        try {
            url = new URL(mSyncUrl);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Invalid Sync Url", e);
            throw new RuntimeException(e);
        }
        Replication pull = database.createPullReplication(url);
        pull.setContinuous(false);
        pull.addChangeListener(replicationChangeListener);
        Replication push = database.createPushReplication(url);
        push.setContinuous(false);
        push.addChangeListener(replicationChangeListener);
        return new Replication[]{pull, push};
    }

    @Override
    public void stopSync() {
        // Only running replications are stopped, and the fields are kept, so a later
        // startReplicationSyncWithStoredCustomCookie reuses them.
        if (pullReplication != null && pullReplication.isRunning()) {
            pullReplication.stop();
        }
        if (pushReplication != null && pushReplication.isRunning()) {
            pushReplication.stop();
        }
    }

    @Override
    public void close() {
        // Closing the manager also closes the databases it opened.
        manager.close();
    }

    /**
     * Listeners
     */
    Document.ChangeListener documentChangeListener = new Document.ChangeListener() {
        @Override
        public void changed(Document.ChangeEvent event) {
            DocumentChange change = event.getChange();
            String msg = String.format("New revision added: %s. Conflict: %s",
                    change.getAddedRevision(), change.isConflict());
        }
    };
    /**
     * The progress message is built but not used further; only an error on the event leads to
     * action, through showError.
     */
    Replication.ChangeListener replicationChangeListener = new Replication.ChangeListener() {
        @Override
        public void changed(Replication.ChangeEvent event) {
            Replication replicator = event.getSource();
            String msg;
            if (!replicator.isRunning()) {
                msg = String.format("Replicator %s not running", replicator);
            } else {
                int processed = replicator.getCompletedChangesCount();
                int total = replicator.getChangesCount();
                msg = String.format("Replicator processed %d / %d", processed, total);
            }
            if (event.getError() != null) {
                showError("Sync error", event.getError());
            }
        }

        public void showError(final String errorMessage, final Throwable throwable) {
            // Posts to the main looper, so the log call runs on the main thread some time after
            // this method returns, not on the thread that delivered the event.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String msg = String.format("%s: %s", errorMessage, throwable);
                    Log.e(TAG, msg, throwable);
                }
            });
        }
    };
}
