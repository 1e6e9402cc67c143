package com.ralderen.zoo.store.database;

import com.couchbase.lite.View;
import com.couchbase.lite.replicator.Replication;

import java.util.List;

public interface UserStorage {
        /**
         * Renames the current player; the change is stored only if a record for this player
         * already exists.
         */
        void setName(final String name);

    boolean isGameCompleted();

    void setGameCompleted(boolean gameCompleted);

    String getId();

    /**
     * Player name
     * @return the name stored in the database, or the Android device name
     * if it cannot be read
     */
    String getName();

    int getScore();

    int getLevel();

    /**
     * Creates the player's record on first use; setLevel only updates an existing record.
     */
    void setScore(final int score);

    void setLevel(final int level);

    List<Player> getAllPlayers();

    View getView(String viewId) throws DatabaseException;

    void startReplicationSyncWithStoredCustomCookie();

    void startReplicationSyncWithBasicAuth();

    /**
     * Null arguments are replaced by newly created replications.
     */
    void startReplicationSyncWithBasicAuth(Replication pull, Replication push);

    Replication[] createReplications();

    void stopSync();

    void close();
}
