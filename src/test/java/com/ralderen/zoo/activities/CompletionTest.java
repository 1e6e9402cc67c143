/*
 * Drives level-one puzzles through Robolectric, from the gallery to the help and completion
 * screens, and checks what the game stores and shows on the way. Each test opens position 0 of the
 * gallery and taps cells from the board's solution list through the shared Harness helpers. It
 * then reads views, shared preferences and the intents the activities start. The completion screen
 * is never started by the framework: completion waits out the delay, takes the pending for-result
 * intent from the shadow and builds PuzzleCompletedActivity from it by hand. Tests that reach the
 * completion screen call bindDatabase before opening the puzzle.
 */
package com.ralderen.zoo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralderen.zoo.Harness;
import com.ralderen.zoo.R;
import com.ralderen.zoo.controller.GameController;
import com.ralderen.zoo.store.PuzzleResource;
import com.ralderen.zoo.store.SharedPrefs;
import com.ralderen.zoo.view.BoardLayer;
import com.ralderen.zoo.view.EnhancedChronometer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class CompletionTest extends Harness {

    /**
     * Opens the first gallery item, the level-1 box puzzle as the gallery test shows, and returns
     * the running PuzzleActivity.
     */
    private static PuzzleActivity openLevelOne() {
        return openPuzzle(launchGallery().get(), 0).get();
    }

    /** Taps the solution's cells but the last `left` ones. */
    private static void play(PuzzleActivity puzzle, int left) {
        BoardLayer board = board(puzzle);
        List<Integer> taps = solution(board);
        // subList stops before the last left cells, so left 0 solves the board and left 1 leaves
        // it one tap short; a left larger than the list makes subList throw.
        for (int cell : taps.subList(0, taps.size() - left)) {
            tap(puzzle, board.getChildAt(cell));
        }
    }

    static String id(PuzzleActivity puzzle) {
        // The resource travels as a serializable extra keyed by the class's simple name. Its id is
        // also the key under which the score and the solved flag are kept in shared preferences.
        return ((PuzzleResource) puzzle.getIntent()
                .getSerializableExtra(PuzzleResource.class.getSimpleName())).getId();
    }

    /** Waits out the 4 s before the completion screen, checks it was asked for, and starts it. */
    private static PuzzleCompletedActivity completion(PuzzleActivity puzzle) {
        // 4500 ms leaves half a second of slack past the four-second delay before the puzzle asks
        // for the completion screen.
        settle(4500);
        // Only an activity started for result is picked up here, and its request code must be the
        // completion screen's, so a plain startActivity would fail the test.
        IntentForResult started = shadowOf(puzzle).getNextStartedActivityForResult();
        assertEquals(PuzzleCompletedActivity.REQUEST_CODE, started.requestCode);
        // Building from the recorded intent gives the completion screen the same extras the puzzle
        // sent.
        PuzzleCompletedActivity done =
                Robolectric.buildActivity(PuzzleCompletedActivity.class, started.intent).setup().get();
        // The further 1500 ms lets delayed work posted during setup run before the caller reads
        // the screen's views.
        settle(1500);
        return done;
    }

    private static boolean titleIn(Activity done, int phrases) {
        // The title is picked from a string array, so the check is membership in the whole array
        // rather than equality with one phrase.
        return Arrays.asList(done.getResources().getStringArray(phrases))
                .contains(text(done, R.id.score_title));
    }

    /** The help button opens HelpActivity showing the game's progress, score, time, costs and level. */
    @Test
    public void helpShowsTheGameSoFar() {
        PuzzleActivity puzzle = openLevelOne();
        play(puzzle, 1);
        // Score and elapsed time are read before the click so the expected texts match what the
        // help screen is handed.
        String score = String.valueOf(score(puzzle));
        // getElapsedTime is in milliseconds; integer division gives whole seconds.
        long s = ((EnhancedChronometer) puzzle.findViewById(R.id.chronometer)).getElapsedTime() / 1000;

        puzzle.findViewById(R.id.help_btn).performClick();
        Intent started = shadowOf(puzzle).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();

        assertEquals("Score: " + score, text(help, R.id.score));
        // All integer arithmetic: a score of 40 gives 40/10 = 4, 4*100 = 400, 400/9 = 44, so "44%
        // done". Dividing by 10 first drops any remainder below ten points.
        assertEquals(Integer.parseInt(score) / 10 * 100 / 9 + "% done", text(help, R.id.progress_text));
        // Under a minute the time reads as seconds, e.g. "45 s"; from 60 s on it reads minutes and
        // zero-padded seconds, so 75 s is "1:15".
        assertEquals("Time: " + (s < 60 ? s + " s" : s / 60 + ":" + String.format("%02d", s % 60)),
                text(help, R.id.time));
        // The costs 9 and 18 are literals here; the restart test builds the same texts from
        // GameController's constants.
        assertEquals("Tile preview costs: 9 ", text(help, R.id.preview_hint));
        assertEquals("Skip costs: 18 ", text(help, R.id.finish_hint));
        assertEquals(help.getString(R.string.dialog_paused_description_level_1), text(help, R.id.help_text));

        // Over an hour on, in a half-hour time zone.
        TimeZone zone = TimeZone.getDefault();
        // This zone is offset from UTC by a half hour, so a time text built through a zone-aware
        // formatter would come out shifted.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Idling the main looper for 61 minutes moves the chronometer past the hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        s = ((EnhancedChronometer) puzzle.findViewById(R.id.chronometer)).getElapsedTime() / 1000;
        puzzle.findViewById(R.id.help_btn).performClick();
        // The saved default is restored right after the click so the changed zone does not leak
        // into later tests.
        TimeZone.setDefault(zone);
        help = Robolectric.buildActivity(HelpActivity.class, shadowOf(puzzle).getNextStartedActivity()).setup().get();
        // Past the hour the format still counts total minutes, not hours: 3665 s reads "61:05".
        assertEquals("Time: " + s / 60 + ":" + String.format("%02d", s % 60), text(help, R.id.time));
    }

    /** Stopped and started again, the help screen and dialog show each value once. */
    @Test
    public void helpShowsValuesOnceAfterRestart() {
        // The score and an already formatted time are handed in as extras, without a puzzle.
        Intent intent = new Intent().putExtra(HelpActivity.CURRENT_SCORE, 40).putExtra(HelpActivity.TIME_ELAPSED, "9 s");
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, intent).setup();
        HelpDialog dialog = HelpDialog.newInstance(40, 50, "9 s");
        dialog.show(help.get().getFragmentManager(), "help");
        // Runs the pending show transaction now so the dialog's views exist before the lifecycle
        // is cycled.
        help.get().getFragmentManager().executePendingTransactions();
        // Stopping and restarting replays onStart and onResume on the same activity; each exact
        // check below fails if those callbacks add a value a second time.
        help.pause().stop().restart().resume();

        assertEquals("Score: 40", text(help.get(), R.id.score));
        assertEquals("Time: 9 s", text(help.get(), R.id.time));
        assertEquals("Tile preview costs: " + GameController.POINTS_PREVIEW_NUMBERS + " ", text(help.get(), R.id.preview_hint));
        assertEquals("Skip costs: " + GameController.POINTS_SKIP_GAME + " ", text(help.get(), R.id.finish_hint));
        // The dialog's own text fields are read directly, and each must still hold its value once
        // after the activity's restart.
        assertEquals("Score: 40", dialog.scoreText.getText().toString());
        assertEquals("Time: 9 s", dialog.timeText.getText().toString());
    }

    /** Solving shows the message and image, stores score and solved flag, then the completion screen closes both. */
    @Test
    public void gameOverStoresScoreAndShowsCompletionScreen() {
        bindDatabase();
        PuzzleActivity puzzle = openLevelOne();
        // Taps every cell of the solution, finishing the puzzle.
        play(puzzle, 0);
        assertEquals("Puzzle complete!", text(puzzle, R.id.notification_tv));
        assertEquals(View.VISIBLE, puzzle.findViewById(R.id.complete_image).getVisibility());
        // A full solve with no preview or skip scores 80 here, stored under the puzzle's id.
        assertEquals(80, prefs(SharedPrefs.HIGH_SCORE).getInt(id(puzzle), 0));
        assertTrue(prefs(SharedPrefs.PUZZLE_UNLOCKED).getBoolean(id(puzzle), false));

        PuzzleCompletedActivity done = completion(puzzle);
        assertEquals("80", text(done, R.id.score_number));
        // No score was stored before, so 80 is a record and the title comes from new_high_score.
        assertTrue(titleIn(done, R.array.new_high_score));
        assertEquals(View.VISIBLE, done.findViewById(R.id.badge).getVisibility());
        // The leaderboard fragment on the completion screen lists this score in its first row.
        View leaderboard = ((LeaderboardFragment) done.getFragmentManager()
                .findFragmentById(R.id.score_fragment)).getListView().getChildAt(0);
        assertEquals("80", ((TextView) leaderboard.findViewById(R.id.score)).getText().toString());

        done.findViewById(R.id.neutral_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        assertTrue(done.isFinishing());
        // Robolectric does not pass the result back by itself; receiveResult delivers RESULT_OK to
        // the puzzle, which must then finish too.
        shadowOf(puzzle).receiveResult(done.getIntent(),
                Activity.RESULT_OK, shadowOf(done).getResultIntent());
        assertTrue(puzzle.isFinishing());
    }

    /** On a new record the share button sends the score text through the chooser. */
    @Test
    public void shareSendsTheScoreThroughTheChooser() {
        bindDatabase();
        PuzzleActivity puzzle = openLevelOne();
        play(puzzle, 0);
        // Same record case as the previous test, so the share button is shown.
        PuzzleCompletedActivity done = completion(puzzle);

        done.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(done).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual send intent rides inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Only the start of the text is checked; the rest may follow the score.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I scored 80 points in Zoo Puzzle"));
    }

    /** Rule: a score under the stored high score leaves it stored and is no record, yet earns the badge. */
    @Test
    public void lowerScoreKeepsStoredHighScoreAndIsNoRecord() {
        // Both level-1 puzzles are seeded with 100 and marked solved, so the one opened at
        // position 0 already holds the higher score.
        for (String puzzle : new String[] {"box.png", "sun.png"}) {
            String id = "puzzle_packs/sample_pack/level_1/" + puzzle;
            prefs(SharedPrefs.HIGH_SCORE).edit().putInt(id, 100).commit();
            prefs(SharedPrefs.PUZZLE_UNLOCKED).edit().putBoolean(id, true).commit();
        }
        bindDatabase();
        PuzzleActivity puzzle = openLevelOne();
        play(puzzle, 0);
        // 80 is below 100, so the stored 100 stays.
        assertEquals(100, prefs(SharedPrefs.HIGH_SCORE).getInt(id(puzzle), 0));

        PuzzleCompletedActivity done = completion(puzzle);
        assertEquals("80", text(done, R.id.score_number));
        assertTrue(titleIn(done, R.array.new_low_score));
        // With no record the share button is removed from the layout entirely.
        assertEquals(View.GONE, done.findViewById(R.id.share).getVisibility());
        assertEquals(View.VISIBLE, done.findViewById(R.id.badge).getVisibility());
    }

    /** Rule: a skipped game at efficiency 0.8 or less stores its higher score but earns no badge and no record. */
    @Test
    public void lowEfficiencyEarnsNoBadgeNorRecord() {
        bindDatabase();
        PuzzleActivity puzzle = openLevelOne();
        BoardLayer board = board(puzzle);
        View skip = puzzle.findViewById(R.id.finish_btn);
        // The enabled check runs before each tap, so tapping stops once skip first becomes
        // available, leaving the board unsolved; if it never enables, every cell is tapped.
        for (int cell : solution(board)) {
            if (skip.isEnabled()) {
                break;
            }
            tap(puzzle, board.getChildAt(cell));
        }
        // Read before the click, minus 18, the skip cost the help screen shows: a score of 30
        // would be stored as 12.
        int score = score(puzzle) - 18;
        skip.performClick();
        // 3000 ms lets the skip take effect before the stored values are read.
        settle(3000);
        assertEquals(score, prefs(SharedPrefs.HIGH_SCORE).getInt(id(puzzle), 0));
        // A skipped game still marks the puzzle solved.
        assertTrue(prefs(SharedPrefs.PUZZLE_UNLOCKED).getBoolean(id(puzzle), false));

        PuzzleCompletedActivity done = completion(puzzle);
        assertEquals(String.valueOf(score), text(done, R.id.score_number));
        assertTrue(titleIn(done, R.array.new_low_score));
        // INVISIBLE rather than GONE, so the badge's space is kept in the layout.
        assertEquals(View.INVISIBLE, done.findViewById(R.id.badge).getVisibility());
    }
}
