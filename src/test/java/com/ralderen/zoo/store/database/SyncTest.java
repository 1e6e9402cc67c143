/*
 * Tests the sync path end to end under Robolectric, against the Gateway rule. On boot or gallery
 * launch, SyncCoordinator schedules an alarm. The alarm's broadcast starts SyncService, whose sync
 * can post a challenge notification under CHALLENGE and record the challenger in the challengers
 * preferences. Other tests cover how a challenger is picked, the doubled score for solving a
 * puzzle while a challenger is active, and the service ending when the gateway cannot be reached.
 * sync() stands in for startService and returns only once the service has stopped itself and its
 * second replication has ended.
 */
package com.ralderen.zoo.store.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.ralderen.zoo.Harness;
import com.ralderen.zoo.PuzzleApp;
import com.ralderen.zoo.R;
import com.ralderen.zoo.activities.GalleryActivity;
import com.ralderen.zoo.activities.PuzzleActivity;
import com.ralderen.zoo.activities.PuzzleCompletedActivity;
import com.ralderen.zoo.store.ScoreStorage;
import com.ralderen.zoo.view.BoardLayer;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class SyncTest extends Harness {
    /**
     * The notification id under which the tests look up a posted challenge.
     */
    private static final int CHALLENGE = 984651;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Players are pushed as active with this time. Idle is pushed eight days earlier and counts as
     * passive.
     */
    private final long now = System.currentTimeMillis();
    @Rule
    public final Gateway gateway = new Gateway();

    /** Boot and gallery schedule the alarm; its sync posts a challenge that opens the gallery. */
    @Test
    public void alarmSyncPostsChallengeThatOpensGallery() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The boot broadcast only schedules the alarm; no service is started yet.
        new SyncCoordinator().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarms.getNextScheduledAlarm());
        assertNull(shadowOf(app).getNextStartedService());
        launchGallery();
        // After the gallery launch, the alarm's operation is a broadcast aimed back at
        // SyncCoordinator.
        PendingIntent alarm = alarms.getNextScheduledAlarm().operation;
        assertTrue(shadowOf(alarm).isBroadcastIntent());
        assertEquals(SyncCoordinator.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());

        // The player is at 50 and Rival is active at 80, above the player, so the sync should post
        // Rival's challenge.
        PuzzleApp.getStorage().setScore(50);
        push("rival", "Rival", 80, 1, now, 1);
        // On the alarm's intent, the coordinator starts SyncService instead of syncing by itself.
        new SyncCoordinator().onReceive(app, shadowOf(alarm).getSavedIntent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        sync(started);

        Notification challenge = shadowOf(notifications).getNotification(CHALLENGE);
        assertEquals("Rival challenges you!", challenge.extras.getString(Notification.EXTRA_TITLE));
        // The challengers preferences map a player id to whether that challenge is still active.
        assertEquals(Collections.singletonMap("rival", true), challengers().getAll());
        Intent opened = shadowOf(challenge.contentIntent).getSavedIntent();
        assertEquals(GalleryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ChallengeNotificationAction", opened.getAction());
        // Opening the gallery with the notification's intent cancels the notification.
        Robolectric.buildActivity(GalleryActivity.class, opened).setup();
        assertNull(shadowOf(notifications).getNotification(CHALLENGE));
    }

    /** Solving a puzzle while above an active challenger doubles the score and plays the bonus. */
    @Test
    public void beatingChallengerDoublesScoreWithBonus() throws Exception {
        bindDatabase();
        UserStorage storage = PuzzleApp.getStorage();
        storage.setScore(5);
        push("rival", "Rival", 1, 1, now, 1);
        storage.startReplicationSyncWithBasicAuth();
        // Waits until replication has brought both the local player and Rival into storage.
        await(() -> storage.getAllPlayers().size() == 2);
        // Rival is marked as an active challenger directly, without a sync posting a challenge.
        challengers().edit().putBoolean("rival", true).commit();

        ActivityController<PuzzleActivity> puzzle = openPuzzle(launchGallery().get(), 0);
        BoardLayer board = board(puzzle.get());
        // Tapping the solution cells in order solves the puzzle. The settle gives the completion
        // screen time to be started.
        for (int cell : solution(board)) {
            tap(puzzle.get(), board.getChildAt(cell));
        }
        settle(4000);
        Intent completed = shadowOf(puzzle.get()).getNextStartedActivity();
        assertEquals(PuzzleCompletedActivity.class.getName(), completed.getComponent().getClassName());
        int score = completed.getIntExtra("score", 0);
        assertTrue(score > 0);
        // The intent carries the base score, while the stored total is twice that, which is the
        // challenge bonus.
        assertEquals(2 * score, new ScoreStorage(app).getTotalScore());

        PuzzleCompletedActivity screen =
                Robolectric.buildActivity(PuzzleCompletedActivity.class, completed).setup().get();
        settle(6000);
        // Once its animation has settled, the completion screen shows the bonus title and the
        // doubled score.
        assertEquals(screen.getString(R.string.challenge_bonus_title),
                ((TextView) screen.findViewById(R.id.score_title)).getText().toString());
        assertEquals(String.valueOf(2 * score),
                ((TextView) screen.findViewById(R.id.score_number)).getText().toString());
        // Because the default is true, this passes only if Rival's entry is stored as false, that
        // is, the challenge is used up.
        assertFalse(challengers().getBoolean("rival", true));
    }

    /** Rule: pickChallenger skips passive players above and prefers one who overtook the player. */
    @Test
    public void challengerIsOvertakerBeforeActivePlayerAboveAndNeverPassive() throws Exception {
        PuzzleApp.getStorage().setScore(50);
        // First round: Idle is above the player but passive, and Climber is below, so no challenge
        // is posted and nothing is recorded.
        push("idle", "Idle", 90, 1, now - TimeUnit.DAYS.toMillis(8), 1);
        push("climber", "Climber", 10, 1, now, 1);
        sync(new Intent(app, SyncService.class));
        assertNull(shadowOf(notifications).getNotification(CHALLENGE));
        assertTrue(challengers().getAll().isEmpty());

        // Climber now passes the player's 50 from below. Fresh and Keen are also active and above,
        // yet Climber must be picked as the player who overtook.
        push("climber", "Climber", 85, 1, now, 2);
        push("fresh", "Fresh", 80, 1, now, 1);
        push("keen", "Keen", 70.5, 1, now, 1);
        sync(new Intent(app, SyncService.class));
        Notification challenge = shadowOf(notifications).getNotification(CHALLENGE);
        assertEquals("Climber challenges you!", challenge.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Collections.singletonMap("climber", true), challengers().getAll());
    }

    /** A sync that cannot reach the gateway ends the service. */
    @Test
    public void failedSyncStopsService() {
        // Ends the gateway rule's resource early, so the sync cannot reach it.
        gateway.after();
        sync(new Intent(app, SyncService.class));
        // No challenge is posted, and sync() returning shows that the service stopped itself.
        assertNull(shadowOf(notifications).getNotification(CHALLENGE));
    }

    /** Does what Android does for startService, and waits until the sync has ended. */
    private static void sync(Intent intent) {
        // create() alone does not deliver the intent, so onStartCommand is called by hand with
        // start id 1, as startService would.
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        await(() -> shadowOf(service).isStoppedBySelf() && !service.replications[1].isRunning());
    }

    private SharedPreferences challengers() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences("com.ralderen.zoo.challengers", 0);
    }
}
