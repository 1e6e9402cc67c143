/*
 * Checks the leaderboard: how the gallery banner opens LeaderboardActivity, what the activity
 * uploads and lists, how rows react to taps, name editing, and which players get listed. Through
 * the Gateway rule, tests seed other players with push before the activity starts or while it is
 * stopped, and read uploads back through pull. Rows are read from fresh views built by the
 * adapter. awaitRows waits until the adapter holds the expected count, since syncing finishes
 * asynchronously. Ages of seeded players are given relative to now, taken once per test instance.
 */
package com.ralderen.zoo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderen.zoo.Harness;
import com.ralderen.zoo.PuzzleApp;
import com.ralderen.zoo.R;
import com.ralderen.zoo.store.SharedPrefs;
import com.ralderen.zoo.store.database.UserStorage;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LeaderboardTest extends Harness {
    /**
     * One day in milliseconds, used to age seeded players.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured once so every push in a test shares one reference time.
     */
    private final long now = System.currentTimeMillis();
    @Rule
    public final Gateway gateway = new Gateway();

    /** The banner opens the leaderboard, which uploads total and level, syncs and ranks players. */
    @Test
    public void bannerOpensLeaderboardOfSyncedPlayersBestFirst() throws Exception {
        String level1 = "puzzle_packs/sample_pack/level_1/";
        // Two stored high scores, 40 + 30, make a total of 70.
        prefs(SharedPrefs.HIGH_SCORE).edit().putInt(level1 + "box.png", 40).putInt(level1 + "sun.png", 30).commit();
        prefs(SharedPrefs.PUZZLE_UNLOCKED).edit().putBoolean(level1 + "box.png", true).putBoolean(level1 + "sun.png", true).commit();
        // Marks the rival as a challenger, whose row shows an icon in place of a rank.
        prefs(SharedPrefs.CHALLENGERS).edit().putBoolean("rival", true).commit();
        push("rival", "Rival", 90, 2, now, 0);
        push("low", "Low", 20, 1, now, 0);
        bindDatabase();
        ActivityController<GalleryActivity> gallery = launchGallery();
        TextView total = (TextView) gallery.get().findViewById(R.id.score_number);
        // Before the leaderboard is discovered, the total is bold and pulses.
        assertTrue(bold(total));
        assertTrue(beats(total));

        tap(gallery.get(), gallery.get().findViewById(R.id.banner_frame));
        Intent started = shadowOf(gallery.get()).getNextStartedActivity();
        assertEquals(LeaderboardActivity.class.getName(), started.getComponent().getClassName());
        // Opening the leaderboard stores it as discovered and turns off both the pulse and the
        // bold text.
        assertTrue(prefs(SharedPrefs.LEADERBOARD).getBoolean("discovered", false));
        assertFalse(beats(total));
        assertFalse(bold(total));

        // Three rows: the two seeded players plus the own one.
        ListView list = openLeaderboard(started, 3);
        UserStorage storage = PuzzleApp.getStorage();
        assertEquals(70, storage.getScore());
        // Both level-1 puzzles are solved, so level 2 is uploaded.
        assertEquals(2, storage.getLevel());
        // Ordered by score: 90, 70, 20.
        assertEquals(Arrays.asList("Rival", storage.getName(), "Low"), names(list));
        View mine = row(list, 1);
        // The own row is marked by a white background and a bold name.
        assertEquals(Color.WHITE, ((ColorDrawable) mine.getBackground()).getColor());
        assertTrue(bold((TextView) mine.findViewById(R.id.name)));
        assertEquals("70", ((TextView) mine.findViewById(R.id.score)).getText().toString());
        TextView challengerRank = (TextView) row(list, 0).findViewById(R.id.rank);
        assertEquals("", challengerRank.getText().toString());
        // Index 0 of the compound drawables is the one drawn before the text, where the
        // challenger's icon sits.
        assertNotNull(challengerRank.getCompoundDrawables()[0]);
        // Ranks follow list positions, so the third row reads 3.
        assertEquals("3", ((TextView) row(list, 2).findViewById(R.id.rank)).getText().toString());
        // Waits until the gateway's pulled data holds the own id followed by a tab, showing the
        // upload arrived.
        await(() -> pull().contains(storage.getId() + "\t"));
    }

    /** Back from the background the leaderboard updates again, also with a score synced as a decimal. */
    @Test
    public void leaderboardUpdatesAfterRestart() throws Exception {
        bindDatabase();
        ActivityController<LeaderboardActivity> board =
                Robolectric.buildActivity(LeaderboardActivity.class).setup();
        // Only the own row exists before anyone is seeded.
        awaitRows(board, 1);
        board.pause().stop();
        // Seeded with a decimal score while the activity is stopped.
        push("rival", "Rival", 90.5, 2, now, 0);
        board.restart().resume();
        // The restart triggers a new sync, which brings the rival's row.
        ListView list = awaitRows(board, 2);
        assertEquals(Arrays.asList("Rival", PuzzleApp.getStorage().getName()), names(list));
    }

    /** The own row opens the name editor with the name, another row toasts level and last day. */
    @Test
    public void tappingRowsEditsOwnNameOrTellsAboutOthers() throws Exception {
        // The rival plays level 4 and was last seen three days before now.
        push("rival", "Rival", 90, 4, now - 3 * DAY, 0);
        bindDatabase();
        ActivityController<LeaderboardActivity> board =
                Robolectric.buildActivity(LeaderboardActivity.class).setup();
        ListView list = awaitRows(board, 2);

        // Rival's 90 ranks first, so the own row sits at position 1.
        list.performItemClick(row(list, 1), 1, 1);
        Intent edit = shadowOf(board.get()).getNextStartedActivity();
        assertEquals(EditNameDialog.class.getName(), edit.getComponent().getClassName());
        assertEquals(PuzzleApp.getStorage().getName(), edit.getStringExtra("NAME"));

        list.performItemClick(row(list, 0), 0, 0);
        // The toast is built from the rival's level and the days since its last play.
        assertEquals("Playing level 4 - Last played 3 days ago", ShadowToast.getTextOfLatestToast());
        // A tap on another player's row starts no activity.
        assertNull(shadowOf(board.get()).getNextStartedActivity());
    }

    /** A name of 3+ characters is saved and listed after a restart; a shorter one shows the error. */
    @Test
    public void editedNameIsSavedAndListedAfterRestart() throws Exception {
        bindDatabase();
        ActivityController<LeaderboardActivity> board =
                Robolectric.buildActivity(LeaderboardActivity.class).setup();
        ListView list = awaitRows(board, 1);
        // The only row is the own one, so tapping it opens the editor.
        list.performItemClick(row(list, 0), 0, 0);
        EditNameDialog dialog = Robolectric.buildActivity(EditNameDialog.class,
                shadowOf(board.get()).getNextStartedActivity()).setup().get();
        settle(100);
        EditText field = (EditText) dialog.findViewById(R.id.edit_name);

        field.setText("Al");
        dialog.findViewById(R.id.save_button).performClick();
        // "Al" has two characters, so the field gets the error and the dialog stays open.
        assertEquals(dialog.getString(R.string.dialog_edit_name_error), field.getError().toString());
        assertFalse(dialog.isFinishing());

        field.setText("Ann");
        dialog.findViewById(R.id.save_button).performClick();
        // "Ann" has three characters, so it is saved and the dialog finishes.
        assertTrue(dialog.isFinishing());
        assertEquals("Ann", PuzzleApp.getStorage().getName());

        freshProcess();
        bindDatabase();
        // After a new process and a fresh database binding, the leaderboard lists the saved name.
        assertEquals(Arrays.asList("Ann"), names(openLeaderboard(null, 1)));
    }

    /**
     * Rule: active players (within INACTIVE, score above 0) are listed, others only while fewer
     * than 5 rows are listed, best first; the completion flag is uploaded too.
     */
    @Test
    public void listsActiveScoringPlayersBestFirstAndFillsUpToFive() throws Exception {
        prefs(SharedPrefs.HIGH_SCORE).edit().putInt("puzzle_packs/sample_pack/level_1/box.png", 45).commit();
        prefs(SharedPrefs.GAME_COMPLETED).edit().putBoolean("game-completed", true).commit();
        // Seeds an idle high scorer, three active players, a second idle one and an active one
        // with zero.
        push("a-idle", "Idle", 500, 1, now - 20 * DAY, 0);
        for (int i = 1; i <= 3; i++) {
            push("p" + i, "P" + i, 10 * i, 1, now, 0);
        }
        push("z-idle", "Gone", 300, 1, now - 20 * DAY, 0);
        push("z-zero", "Zero", 0, 1, now, 0);
        bindDatabase();
        ListView list = openLeaderboard(null, 5);
        UserStorage storage = PuzzleApp.getStorage();
        // The four active rows (own 45 and P1 to P3) leave one slot, which Idle fills; Gone and
        // Zero stay out, and the list is sorted by score, so Idle's 500 leads.
        assertEquals(Arrays.asList("Idle", storage.getName(), "P3", "P2", "P1"), names(list));
        // The stored completion flag ends up in the user storage as well.
        assertTrue(storage.isGameCompleted());
    }

    private ListView openLeaderboard(Intent intent, int rows) {
        return awaitRows(Robolectric.buildActivity(LeaderboardActivity.class, intent).setup(), rows);
    }

    private static ListView awaitRows(ActivityController<LeaderboardActivity> board, int rows) {
        final LeaderboardFragment fragment = (LeaderboardFragment)
                board.get().getFragmentManager().findFragmentById(R.id.score_fragment);
        // The count must match exactly; more rows than expected keep the wait going.
        await(() -> fragment.getListAdapter().getCount() == rows);
        return fragment.getListView();
    }

    /** Whether a beat of the heartbeat runs on the view within two of its cycles. */
    private static boolean beats(View view) {
        // 70 checks 50 ms apart cover 3.5 s of looper time; the first check finding an animation
        // on the view returns true.
        for (int i = 0; i < 70; i++) {
            if (view.getAnimation() != null) {
                return true;
            }
            settle(50);
        }
        return false;
    }

    private static boolean bold(TextView text) {
        // A null typeface counts as not bold.
        return text.getTypeface() != null && text.getTypeface().isBold();
    }

    private static View row(ListView list, int position) {
        // A null convertView builds a fresh row on each call, so rows off screen can be read and
        // no row on screen is changed.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static String pull() {
        try {
            // Reads the gateway's "_pull" stream fully as UTF-8; checked exceptions are rethrown
            // unchecked so pull works inside an await lambda.
            return new String(gateway("_pull").getInputStream().readAllBytes(), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
