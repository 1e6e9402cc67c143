package com.ralderen.zoo.store.database;

import com.couchbase.lite.View;
import com.couchbase.lite.replicator.Replication;
import com.jaredrummler.android.device.DeviceName;

import java.util.ArrayList;
import java.util.List;

public class MockedStorage implements UserStorage {

    @Override
    public void setName(String name) {
        // no-op
    }

    @Override
    public void setScore(int score) {
        // no-op
    }

    @Override
    public void setLevel(int level) {
        // no-op
    }

    @Override
    public void setGameCompleted(boolean completed) {
        // no-op
    }

    @Override
    public int getScore() {
        return 0;
    }

    @Override
    public String getName() {
        return DeviceName.getDeviceName();
    }

    @Override
    public int getLevel() {
        return 1;
    }

    @Override
    public boolean isGameCompleted() {
        return false;
    }

    @Override
    public List<Player> getAllPlayers() {
        return new ArrayList<>();
    }

    @Override
    public View getView(String viewId) {
        return null;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void close() {
        // no-op
    }

    @Override
    public void stopSync() {
        // no-op
    }

    @Override
    public void startReplicationSyncWithBasicAuth(Replication pull, Replication push) {
        // no-op
    }

    @Override
    public void startReplicationSyncWithBasicAuth() {
        // no-op
    }

    @Override
    public void startReplicationSyncWithStoredCustomCookie() {
        // no-op
    }

    @Override
    public Replication[] createReplications() {
        // Returns an array with two slots, both null, matching the pull and push pair that real
        // storage creates.
        return new Replication[2];
    }
}
