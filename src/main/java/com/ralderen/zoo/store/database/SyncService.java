/*
 * Started service that runs one replication pass and may then notify the user about a challenger.
 * onStartCommand takes a sorted snapshot of all players, creates the replications, listens on the
 * first one and starts the sync. When that replication stops, pickChallenger compares the snapshot
 * with a freshly sorted list. Players who were below the user before and are above now are
 * candidates. If there are none, any player above who updated within PASSIVE is a candidate. One
 * candidate is picked at random, notified and stored through Challenges, and the service then
 * stops; a sync error stops it as well.
 */
package com.ralderen.zoo.store.database;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.util.Log;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.ralderen.zoo.PuzzleApp;
import com.ralderen.zoo.R;
import com.ralderen.zoo.activities.GalleryActivity;
import com.ralderen.zoo.challenge.Challenges;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SyncService extends Service {
    private static final String TAG = SyncService.class.getSimpleName();

    UserStorage storage;
    List<Player> players = new ArrayList<>();
    Replication[] replications;

    /**
     * Only replications[0], the pull, is checked. An error stops the service, an active status
     * waits, a stopped status triggers pickChallenger, and other statuses are ignored.
     */
    Replication.ChangeListener changeListener = new Replication.ChangeListener() {
        @Override
        public void changed(Replication.ChangeEvent event) {
            if (event.getError() != null) {
                showError("Sync error", event.getError());
                stopSelf();
            } else {
                boolean replicationActive = replications[0].getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;
                if (replicationActive) {
                    // still replicating
                } else if (replications[0].getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                    pickChallenger();
                }

            }
        }

        // Posts the log call to the main looper; it only logs and shows nothing to the user.
        public void showError(final String errorMessageTemplate, final Throwable throwable) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String msg = String.format("%s: %s", errorMessageTemplate, throwable);
                    Log.e(TAG, msg, throwable);
                }
            });
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // On failure the service stops immediately and returns START_NOT_STICKY, so the system
            // does not restart it. The mocked storage is still assigned so that onDestroy's
            // stopSync and close calls have an object to act on.
            storage = PuzzleApp.getStorage();
        } catch (RuntimeException e) {
            android.util.Log.e(TAG, "Unexpected database initialization exception. Will use mocked storage.", e);
            Crashlytics.logException(e);
            storage = new MockedStorage();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Snapshot taken before syncing; pickChallenger compares it with the post-sync list to see
        // who overtook the user.
        players = storage.getAllPlayers();
        Collections.sort(players, Challenges.getComparator());

        replications = storage.createReplications();
        // The listener is attached before the sync starts, so the stopped event cannot be missed.
        // Element 0 is passed as the pull and element 1 as the push.
        replications[0].addChangeListener(changeListener);

        storage.startReplicationSyncWithBasicAuth(replications[0], replications[1]);

        // The default Service return value lets the system restart the service if it is killed
        // during the sync.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        storage.stopSync();
        storage.close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void pickChallenger() {
        final List<Player> oldPlayers = this.players;
        final List<Player> newPlayers = storage.getAllPlayers();
        Collections.sort(newPlayers, Challenges.getComparator());

        // Both maps are keyed by player id and taken relative to the current user's id. below
        // comes from the old ranking and above from the new one.
        Map<String, Player> below = Challenges.getPlayersBelow(oldPlayers, storage.getId());
        Map<String, Player> above = Challenges.getPlayersAbove(newPlayers, storage.getId());

        List<Player> result = new ArrayList<>();

        // Example: if player B was below the user before the sync and is above now, B has
        // overtaken the user and becomes a candidate.
        for (String id : below.keySet()) {
            if (above.containsKey(id)) {
                result.add(above.get(id));
            }
        }
        if (result.isEmpty()) {
            // Fallback for when nobody overtook the user: a player above who updated 3 days ago
            // qualifies, while one who updated 8 days ago does not.
            long now = System.currentTimeMillis();
            for (Player player : above.values()) {
                if (now - player.updatedAt < Player.PASSIVE) {
                    result.add(player);
                }
            }
        }

        if (!result.isEmpty()) {
            // Math.random() is in the range 0 to 1 (exclusive), so the index is in 0 to size-1;
            // for example, size 3 with 0.7 gives index 2. The catch falls back to the first
            // candidate.
            int randomIndex = (int) (result.size() * Math.random());
            Player challenger;
            try {
                challenger = result.get(randomIndex);
            } catch (IndexOutOfBoundsException e) {
                android.util.Log.w(TAG, "Random selection of a challenger failed.");
                Crashlytics.logException(e);
                challenger = result.get(0);
            }

            showChallengeNotification(challenger);
            new Challenges(this).addChallenger(challenger);
        }

        // Reached on every non-error path. Stopping triggers onDestroy, which stops the sync and
        // closes the storage.
        stopSelf();
    }

    @TargetApi(16)
    void showChallengeNotification(Player challenger) {
        // Returns at SDK 16 and below, so the notification is only shown on API 17 and above.
        if (Build.VERSION.SDK_INT <= 16) {
            android.util.Log.i(TAG, "Notification are not supported in API version " + Build.VERSION.SDK_INT);
            return;
        }

        String titleTemplate = getResources().getString(R.string.challenge_notification_title);
        String title = String.format(titleTemplate, challenger.name);
        String text = getResources().getString(R.string.challenge_notification_text);

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.star_white_thumbnail)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);

        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service. The Challenges
        // action lets GalleryActivity tell this launch apart from others.
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Challenges.NOTIFICATION_INTENT_ACTION);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        // The tap and the action button share one PendingIntent. FLAG_UPDATE_CURRENT with request
        // code 0 reuses that same PendingIntent on each notification.
        builder.addAction(R.drawable.play_label, getResources().getString(R.string.challenge_notification_button_text), pendingIntent);

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(Challenges.CHALLENGE_NOTIFICATION_ID, builder.build());

        Answers.getInstance().logCustom(new CustomEvent("Challenge")
                .putCustomAttribute("Notification", "Shown"));
    }
}
