/*
 * Robolectric tests that recreate PuzzleActivity through its ActivityController mid-game and
 * compare what the new instance shows with values read from the old one. The private helpers read
 * each cell's state off the board's TileLayout children in child order, so lists taken before and
 * after recreation compare cell by cell. openWithSolved has to write its unlock flags before the
 * gallery is launched. completionsAsked drains the shadow's queue of started-for-result intents,
 * so a later call only sees launches made after the previous one.
 */
package com.ralderen.zoo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralderen.zoo.Harness;
import com.ralderen.zoo.R;
import com.ralderen.zoo.store.PuzzleResource;
import com.ralderen.zoo.store.SharedPrefs;
import com.ralderen.zoo.unit.Position;
import com.ralderen.zoo.view.BoardLayer;
import com.ralderen.zoo.view.EnhancedChronometer;
import com.ralderen.zoo.view.TileLayout;
import com.ralderen.zoo.view.TimerView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RotationTest extends Harness {

    /** Stores the puzzles as solved, as a previous session would have, so later levels load. */
    private static ActivityController<PuzzleActivity> openWithSolved(int position, String... solved) {
        // Each name becomes the key puzzle_packs/sample_pack/<name>.png set to true. commit()
        // writes synchronously, so the flag is stored before the gallery is launched below.
        for (String puzzle : solved) {
            prefs(SharedPrefs.PUZZLE_UNLOCKED).edit()
                    .putBoolean("puzzle_packs/sample_pack/" + puzzle + ".png", true).commit();
        }
        // position is a gallery position. With both level_1 puzzles stored, position 2 opens a
        // level 2 puzzle, as recreationKeepsTheShownCoin asserts.
        return openPuzzle(launchGallery().get(), position);
    }

    private static int level(PuzzleActivity puzzle) {
        // The PuzzleResource is read back from the Serializable extra keyed by its simple class
        // name. If that extra were missing, the cast yields null and getPuzzleLevel() throws
        // NullPointerException.
        return ((PuzzleResource) puzzle.getIntent()
                .getSerializableExtra(PuzzleResource.class.getSimpleName())).getPuzzleLevel();
    }

    private static List<TileLayout> tiles(PuzzleActivity puzzle) {
        List<TileLayout> tiles = new ArrayList<>();
        // Children are walked by index so the list follows board order. Every child is cast to
        // TileLayout, so any other kind of child fails with ClassCastException.
        for (int i = 0; i < board(puzzle).getChildCount(); i++) {
            tiles.add((TileLayout) board(puzzle).getChildAt(i));
        }
        return tiles;
    }

    /** The home position of each cell's piece, in board order. */
    private static List<Position> order(PuzzleActivity puzzle) {
        List<Position> order = new ArrayList<>();
        for (TileLayout tile : tiles(puzzle)) {
            order.add(tile.getPosition());
        }
        return order;
    }

    /** The visibility of the view with this id in each cell. */
    private static List<Integer> shown(PuzzleActivity puzzle, int id) {
        List<Integer> shown = new ArrayList<>();
        for (TileLayout tile : tiles(puzzle)) {
            // An id absent from a tile makes findViewById return null, and this line then throws
            // NullPointerException.
            shown.add(tile.findViewById(id).getVisibility());
        }
        return shown;
    }

    private static List<Float> sweeps(PuzzleActivity puzzle) {
        List<Float> sweeps = new ArrayList<>();
        for (TileLayout tile : tiles(puzzle)) {
            // Sweeps are boxed as Float so that two snapshot lists compare element by element with
            // equals.
            sweeps.add(((TimerView) tile.findViewById(R.id.tile_timer)).getSweep());
        }
        return sweeps;
    }

    /** Takes the activities started for a result and counts the completion screens among them. */
    private static int completionsAsked(PuzzleActivity puzzle) {
        int asked = 0;
        // Polls until the shadow returns null, so every call empties the queue. Intents for other
        // activities are consumed but not counted, since only the component class name is
        // compared.
        for (IntentForResult next; (next = shadowOf(puzzle).getNextStartedActivityForResult()) != null; ) {
            asked += next.intent.getComponent().getClassName()
                    .equals(PuzzleCompletedActivity.class.getName()) ? 1 : 0;
        }
        return asked;
    }

    private static long elapsed(PuzzleActivity puzzle) {
        return ((EnhancedChronometer) puzzle.findViewById(R.id.chronometer)).getElapsedTime();
    }

    /** Board order, score, chronometer, preview and tiles done survive recreation; a finished puzzle stays finished. */
    @Test
    public void recreationKeepsTheGameAndAFinishedPuzzleStaysFinished() {
        ActivityController<PuzzleActivity> controller = openPuzzle(launchGallery().get(), 0);
        PuzzleActivity puzzle = controller.get();
        // played counts how many of the taps have been used, so the rest of the solution can
        // resume after recreation.
        List<Integer> taps = solution(board(puzzle));
        View preview = puzzle.findViewById(R.id.previewnumbers_btn);
        int played = 0;
        // Tapping stops as soon as the preview button enables, which leaves the board partly
        // solved.
        while (!preview.isEnabled()) {
            tap(puzzle, board(puzzle).getChildAt(taps.get(played++)));
        }
        preview.performClick();
        // Settling 500 ms after the click puts the numbers on screen before the snapshot is taken.
        settle(500);
        List<Position> order = order(puzzle);
        int score = score(puzzle);
        long elapsed = elapsed(puzzle);

        // recreate() keeps the same controller but returns a new activity instance, so puzzle must
        // be reassigned before anything is read.
        puzzle = controller.recreate().get();
        assertEquals(order, order(puzzle));
        assertEquals(score, score(puzzle));
        // The check is >= rather than equality, since the clock may move on while the activity is
        // recreated.
        assertTrue(elapsed(puzzle) >= elapsed);
        // Eight of the nine cells show their number. The empty cell's number stays hidden, as
        // previewShowsTileNumbersForTenSeconds in PlayTest checks.
        assertEquals(8, Collections.frequency(shown(puzzle, R.id.tile_number), View.VISIBLE));

        // The old cell indexes still apply because board order survived, as asserted above.
        for (int cell : taps.subList(played, taps.size())) {
            tap(puzzle, board(puzzle).getChildAt(cell));
        }
        // 4.5 s covers the 4 s delay before the completion screen is started.
        settle(4500);
        assertEquals(1, completionsAsked(puzzle));
        assertEquals(80 - 9, prefs(SharedPrefs.HIGH_SCORE).getInt(CompletionTest.id(puzzle), 0));

        // After a second recreation the clock must stay frozen, the finished picture must show in
        // place of the board, and completion must not be requested again.
        puzzle = controller.recreate().get();
        long stopped = elapsed(puzzle);
        settle(4500);
        assertEquals(stopped, elapsed(puzzle));
        assertEquals(View.VISIBLE, puzzle.findViewById(R.id.complete_image).getVisibility());
        assertNotEquals(View.VISIBLE, board(puzzle).getVisibility());
        assertEquals(0, completionsAsked(puzzle));
    }

    /** Rule: a shown coin stays on its cell across recreation until its time is out. */
    @Test
    public void recreationKeepsTheShownCoin() {
        // Storing both level_1 puzzles as solved lets position 2 open at level 2, which the next
        // line asserts.
        ActivityController<PuzzleActivity> controller =
                openWithSolved(2, "level_1/box", "level_1/sun");
        assertEquals(2, level(controller.get()));
        List<Integer> coins;
        do {
            // Steps the clock 100 ms at a time until some cell's coin becomes VISIBLE.
            settle(100);
            coins = shown(controller.get(), R.id.coin_image);
        } while (!coins.contains(View.VISIBLE));

        PuzzleActivity puzzle = controller.recreate().get();
        // This compares the whole per-cell list, so the coin must reappear on the same cell and on
        // no other.
        assertEquals(coins, shown(puzzle, R.id.coin_image));
        settle(10000);
        assertEquals(0, Collections.frequency(shown(puzzle, R.id.coin_image), View.VISIBLE));
    }

    /** Rule: timer tiles keep their sweeps, and only swept timers show, across recreation. */
    @Test
    public void recreationKeepsTimerSweeps() {
        ActivityController<PuzzleActivity> controller = openWithSolved(5,
                "level_1/box", "level_1/sun", "level_2/tent", "level_3/kite", "level_4/star");
        assertEquals(5, level(controller.get()));
        // 61 s is the same wait timerTilesShowAfterTwoPauses uses before timers appear.
        settle(61000);
        BoardLayer board = board(controller.get());
        // The board must already be laid out: Bitmap.createBitmap throws IllegalArgumentException
        // for a zero width or height.
        Canvas frame = new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 5; i++) {
            // Drawing repeatedly plays the role of the frames a device would render, in the same
            // way as frames() in PlayTest.
            board.draw(frame);
        }
        List<Float> sweeps = sweeps(controller.get());

        PuzzleActivity puzzle = controller.recreate().get();
        assertEquals(sweeps, sweeps(puzzle));
        List<Integer> shown = shown(puzzle, R.id.tile_timer);
        for (int i = 0; i < sweeps.size(); i++) {
            // A timer must be VISIBLE exactly when its sweep is above zero, and GONE at zero. The
            // Integer is cast so that both arguments are primitive.
            assertEquals(sweeps.get(i) > 0 ? View.VISIBLE : View.GONE, (int) shown.get(i));
        }
    }
}
