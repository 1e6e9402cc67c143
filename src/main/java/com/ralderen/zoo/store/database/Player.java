/*
 * Leaderboard entry with id, name, score and last update time. It also defines age thresholds in
 * milliseconds of 7, 14, 18 and 60 days; SyncService uses PASSIVE.
 */
package com.ralderen.zoo.store.database;

import java.util.concurrent.TimeUnit;

public class Player {
    public String id;
    public String name;
    public int score;
    public long updatedAt;

    public static final long PASSIVE = TimeUnit.DAYS.toMillis(7);
    public static final long MISSING = TimeUnit.DAYS.toMillis(14);
    public static final long INACTIVE = TimeUnit.DAYS.toMillis(18);
    public static final long FOR_REMOVAL = TimeUnit.DAYS.toMillis(60);

    @Override
    public String toString() {
        return id + " " + name + " " + score;
    }
}
