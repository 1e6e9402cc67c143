/*
 * Robolectric tests that play PuzzleActivity by advancing the main looper's clock and reading the
 * tile views: solving, drags and taps, coins, timer tiles, the preview and skip buttons, sound
 * muting and shuffle solvability. The helpers treat the BoardLayer's children as cells in
 * row-major order and compare a cell's index with the home Position of the piece it holds; home()
 * turns that Position back into an index. until() polls in 500 ms steps and fails while its
 * supplier returns null, so coinCell and shownTimers return null rather than nothing found. Some
 * tests reach private members by reflection, so renaming them breaks those tests at run time.
 */
package com.ralderen.zoo.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralderen.zoo.Harness;
import com.ralderen.zoo.R;
import com.ralderen.zoo.activities.GalleryActivity;
import com.ralderen.zoo.activities.PuzzleActivity;
import com.ralderen.zoo.activities.PuzzleCompletedActivity;
import com.ralderen.zoo.sound.SoundEffects;
import com.ralderen.zoo.store.SharedPrefs;
import com.ralderen.zoo.unit.Position;
import com.ralderen.zoo.view.BoardLayer;
import com.ralderen.zoo.view.TileLayout;
import com.ralderen.zoo.view.TimerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Play, coins, timer tiles, preview, skip and sound, and the board rules they rest on. */
public class PlayTest extends Harness {

    /** A shuffled board of image slices drops in, tiles move by drag and tap, solving opens the completion screen 4 s later. */
    @Test
    public void playingSolvesTheBoard() {
        PuzzleActivity p = play(1);
        BoardLayer b = board(p);
        assertEquals(9, b.getChildCount());
        // The finished image is scaled to the board's size, so each slice can be checked against
        // the region of its home cell.
        Bitmap image = ((BitmapDrawable) ((ImageView) p.findViewById(R.id.complete_image)).getDrawable()).getBitmap();
        Bitmap scaled = Bitmap.createScaledBitmap(image, b.getWidth(), b.getHeight(), true);
        for (int i = 0; i < 9; i++) {
            TileLayout t = cell(p, i);
            Bitmap slice = t.getTileBitmap();
            Position home = t.getPosition();
            // Samples 5 px into the slice and 5 px into the home cell of the scaled image. For
            // example, a piece whose home is row 1, column 2, with 100 px slices, is checked at
            // (205, 105).
            assertEquals(scaled.getPixel(home.getColumn() * slice.getWidth() + 5, home.getRow() * slice.getHeight() + 5),
                    slice.getPixel(5, 5));
            // Zero vertical translation means the drop-in has finished.
            assertEquals(0f, t.getTranslationY(), 0f);
            assertEquals(t.mEmpty ? View.INVISIBLE : View.VISIBLE, t.findViewById(R.id.tile_image).getVisibility());
        }
        TextView clock = p.findViewById(R.id.chronometer);
        String time = clock.getText().toString();
        settle(2000);
        assertNotEquals(time, clock.getText().toString());

        // n is the empty cell's left neighbour, or its right one when e is in column 0. dx is the
        // signed distance from n to e; for example e = 4 gives n = 3 and dx = +1 cell width.
        int e = empty(b), n = e % 3 > 0 ? e - 1 : e + 1, dx = (e - n) * cell(p, n).getWidth();
        Position piece = cell(p, n).getPosition();
        // A drag of a fifth of the distance must leave the piece where it was. The full drag below
        // moves it into e and leaves n empty.
        drag(p, cell(p, n), dx / 5, 0);
        assertEquals(piece, cell(p, n).getPosition());
        assertEquals(View.VISIBLE, cell(p, n).getVisibility());
        drag(p, cell(p, n), dx, 0);
        assertEquals(piece, cell(p, e).getPosition());
        assertTrue(cell(p, n).mEmpty);

        List<Integer> taps = solution(b);
        for (int c : taps.subList(0, taps.size() - 1)) {
            tap(p, cell(p, c));
        }
        // The last move uses press(), which runs the clock for only 100 ms, so no completion
        // screen has been started by the check below.
        press(p, cell(p, taps.get(taps.size() - 1)));
        assertNull(shadowOf(p).getNextStartedActivity());
        settle(4000);
        Intent done = shadowOf(p).getNextStartedActivity();
        assertEquals(PuzzleCompletedActivity.class.getName(), done.getComponent().getClassName());
        // The completion intent carries a score of 80 for this board.
        assertEquals(80, done.getIntExtra("score", 0));
    }

    /** Leaving within the first half second and coming back still loads the board. */
    @Test
    public void boardLoadsAfterLeavingAtOnce() {
        // Robolectric's choreographer is paused before launch.
        ShadowChoreographer.setPaused(true);
        GalleryActivity gallery = launchGallery().get();
        Gallery list = (Gallery) gallery.findViewById(R.id.gallery);
        list.performItemClick(list.getSelectedView(), 0, 0);
        ActivityController<PuzzleActivity> puzzle = Robolectric.buildActivity(PuzzleActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup();
        // The activity is paused, stopped, restarted and resumed straight after setup, before the
        // board has had time to load.
        puzzle.pause().stop().restart().resume();
        settle(3000);
        assertEquals(View.INVISIBLE, puzzle.get().findViewById(R.id.progressBar).getVisibility());
        for (int i = 0; i < 9; i++) {
            assertNotNull(cell(puzzle.get(), i).getTileBitmap());
        }
    }

    /** A coin shows on a piece with the notice and countdown, vanishes unpicked, and once uncovered and tapped flips and pays 30. */
    @Test
    public void coinShowsAndPaysWhenUncoveredAndTapped() {
        PuzzleActivity p = play(2);
        BoardLayer b = board(p);
        // Waits up to 40 s for a coin. The first one must sit on a piece, not on the empty cell.
        TileLayout first = until(() -> coinCell(b), 40000);
        assertFalse(first.mEmpty);
        assertEquals(p.getString(R.string.find_coin_message), text(p, R.id.notification_tv));
        // Once the countdown text is non-empty, it must be a single digit from 1 to 8.
        assertTrue(until(() -> text(p, R.id.countdown_time_tv).isEmpty() ? null : text(p, R.id.countdown_time_tv), 3000)
                .matches("[1-8]"));
        // until() needs a non-null result, so the board is returned once no coin shows. This waits
        // for the first coin to vanish unpicked.
        until(() -> coinCell(b) == null ? b : null, 12000);

        TileLayout cell = until(() -> coinCell(b), 40000);
        View coin = cell.findViewById(R.id.coin_image);
        assertFalse(coin.isClickable());
        // While its cell holds a piece the coin is not clickable. uncover() makes that cell the
        // empty one, and after that it is.
        uncover(p, b.indexOfChild(cell));
        assertTrue(coin.isClickable());
        int before = score(p);
        tap(p, coin);
        assertEquals(View.GONE, coin.getVisibility());
        assertEquals("+30", ((TextView) cell.findViewById(R.id.points)).getText().toString());
        assertEquals(before + 30, score(p));
        assertTrue(Arrays.asList(p.getResources().getStringArray(R.array.coin_collected_phrases))
                .contains(text(p, R.id.notification_tv)));
    }

    /** Level 1 shows no coin; on level 2 time paused does not bring the coin forward, and it may land on the last cell. */
    @Test
    public void coinsKeepTheirLevelPausesAndCells() throws Exception {
        BoardLayer one = board(play(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertNull(coinCell(one));

        freshProcess();
        solved(2, 50);
        ActivityController<PuzzleActivity> c = openPuzzle(launchGallery().get(), 2);
        BoardLayer b = board(c.get());
        // Pauses of 40 s and 1 s, each followed by 1 s of play, must not bring the coin forward.
        // It must then appear within another 30 s.
        for (long paused : new long[]{40000, 1000}) {
            c.pause();
            settle(paused);
            c.resume();
            settle(1000);
        }
        assertNull(coinCell(b));
        until(() -> coinCell(b), 30000);

        int last = b.getChildCount() - 1;
        // If the last cell is empty, tapping its left neighbour slides that piece into it, so the
        // last cell holds a piece before picks are sampled.
        if (b.getEmpty() == b.getChildAt(last)) {
            tap(c.get(), b.getChildAt(last - 1));
        }
        // Walks from the GameController fragment through its mCoinFacade field to mCoinPlacer,
        // then calls the private pickEmptyTile directly.
        Object placer = field(field(c.get().getFragmentManager().findFragmentByTag("GameController"), "mCoinFacade"), "mCoinPlacer");
        Method pick = placer.getClass().getDeclaredMethod("pickEmptyTile");
        pick.setAccessible(true);
        List<Object> picked = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            picked.add(pick.invoke(placer));
        }
        // Across 200 picks, the last cell must come up at least once.
        assertTrue(picked.contains(b.getChildAt(last)));
    }

    /** After the threshold the pieces' timers sweep; each completed sweep shows -10 on its tile and costs 10 points, once. */
    @Test
    public void timerTilesCostTenPointsEach() {
        PuzzleActivity p = play(5);
        BoardLayer b = board(p);
        // Waits up to 70 s for timers to show. The list is fixed at that moment, and later checks
        // use those same views.
        List<TimerView> timers = until(() -> shownTimers(b), 70000);
        frames(p, 3000);
        // After 3 s of frames, the first timer has begun to sweep.
        assertTrue(timers.get(0).getSweep() > 0);
        frames(p, 9000);
        for (TimerView timer : timers) {
            // After 9 s more, every timer is hidden and its tile shows -10.
            assertEquals(View.GONE, timer.getVisibility());
            assertEquals("-10", ((TextView) ((View) timer.getParent()).findViewById(R.id.points)).getText().toString());
        }
        // The score is exactly -10 per timer; three timers, for example, give -30. Five more
        // seconds must change nothing, so each timer is charged only once.
        assertEquals(-10 * timers.size(), score(p));
        frames(p, 5000);
        assertEquals(-10 * timers.size(), score(p));
    }

    /** A timer still shows after two pauses, the first longer than its threshold. */
    @Test
    public void timerTilesShowAfterTwoPauses() {
        solved(5, 50);
        ActivityController<PuzzleActivity> puzzle = openPuzzle(launchGallery().get(), 5);
        puzzle.pause();
        // The first pause, 61 s, is longer than the threshold. A short pause and resume follow
        // before the timers are awaited.
        settle(61000);
        puzzle.resume();
        settle(1000);
        puzzle.pause().resume();
        BoardLayer b = board(puzzle.get());
        until(() -> shownTimers(b), 61000);
    }

    /** The eye button, enabled at the preview cost, charges it and shows the numbers for 10 s with a countdown, then is re-gated. */
    @Test
    public void previewShowsTileNumbersForTenSeconds() {
        PuzzleActivity p = play(1);
        ToggleButton eye = p.findViewById(R.id.previewnumbers_btn);
        playUntilEnabled(p, eye);
        int score = score(p);
        tap(p, eye);
        // The cost is GameController.POINTS_PREVIEW_NUMBERS, which skipAndPreviewAreGatedByScore
        // pins at 24.
        assertEquals(score - GameController.POINTS_PREVIEW_NUMBERS, score(p));
        assertEquals(p.getString(R.string.tile_number_preview), text(p, R.id.notification_tv));
        settle(1000);
        // After 1 s, the countdown shows a single digit.
        assertTrue(text(p, R.id.countdown_time_tv).matches("[1-8]"));
        for (int i = 0; i < 9; i++) {
            assertEquals(cell(p, i).mEmpty ? View.INVISIBLE : View.VISIBLE,
                    cell(p, i).findViewById(R.id.tile_number).getVisibility());
        }
        // 1 s plus these 9 s make the 10 s after which every number is hidden again.
        settle(9000);
        for (int i = 0; i < 9; i++) {
            assertEquals(View.INVISIBLE, cell(p, i).findViewById(R.id.tile_number).getVisibility());
        }
        // The button stays enabled and clickable only while the remaining score still covers the
        // preview cost.
        assertEquals(score(p) >= GameController.POINTS_PREVIEW_NUMBERS, eye.isEnabled() && eye.isClickable());
    }

    /** The flag button, enabled at the skip cost, charges it, moves every tile home and ends the game. */
    @Test
    public void skipAnimatesTilesHomeAndEndsTheGame() {
        PuzzleActivity p = play(1);
        BoardLayer b = board(p);
        ToggleButton flag = p.findViewById(R.id.finish_btn);
        playUntilEnabled(p, flag);
        int score = score(p);
        Map<TileLayout, float[]> offsets = new HashMap<>();
        for (int i = 0; i < 9; i++) {
            // Records each cell's offset to the cell of its piece's home Position. That offset is
            // where its translation must end after the skip.
            TileLayout t = cell(p, i), home = b.getTileAt(t.getPosition());
            offsets.put(t, new float[]{home.getLeft() - t.getLeft(), home.getTop() - t.getTop()});
        }
        press(p, flag);
        // The flag is pressed, the test waits for it to uncheck, and then taps it before settling
        // 6 s.
        await(() -> !flag.isChecked());
        tap(p, flag);
        settle(6000);
        for (Map.Entry<TileLayout, float[]> tile : offsets.entrySet()) {
            // Each tile's translation must match its recorded offset within 1 px.
            assertEquals(tile.getValue()[0], tile.getKey().getTranslationX(), 1f);
            assertEquals(tile.getValue()[1], tile.getKey().getTranslationY(), 1f);
        }
        Intent done = shadowOf(p).getNextStartedActivity();
        assertEquals(PuzzleCompletedActivity.class.getName(), done.getComponent().getClassName());
        // The final score is the score before the skip minus POINTS_SKIP_GAME. No second activity
        // may have been started.
        assertEquals(score - GameController.POINTS_SKIP_GAME, done.getIntExtra("score", 0));
        assertNull(shadowOf(p).getNextStartedActivity());
    }

    /** The sound toggle mutes the effects, the choice survives a new launch, volume-up unmutes. */
    @Test
    public void soundToggleMutesAcrossLaunches() throws Exception {
        PuzzleActivity p = play(1);
        ToggleButton sound = p.findViewById(R.id.sound_btn);
        assertTrue(sound.isChecked());
        // Played sounds are cleared before the tap, so the check below sees only what the mute tap
        // played.
        pool().clearPlayed();
        tap(p, sound);
        assertTrue(SoundEffects.isMuted());
        assertFalse(pool().wasResourcePlayed(R.raw.button));

        // After a fresh process the toggle must still be off and the effects muted.
        freshProcess();
        p = play(1);
        sound = p.findViewById(R.id.sound_btn);
        assertFalse(sound.isChecked());
        assertTrue(SoundEffects.isMuted());
        // A volume-up key press checks the toggle, unmutes and plays the button sound.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(sound.isChecked());
        assertFalse(SoundEffects.isMuted());
        assertTrue(pool().wasResourcePlayed(R.raw.button));
        // The default of true makes this fail if the muted key was never written.
        assertFalse(prefs(SharedPrefs.IS_SOUND_MUTED).getBoolean("muted", true));
    }

    /** Rule: every shuffle is solvable, for odd (3x3, 4x3, 4x5) and even (4x4, 5x6) widths. */
    @Test
    public void shufflesAreSolvableForOddAndEvenWidths() {
        // Marks every puzzle as solved, so all gallery positions open.
        solved(PUZZLES.length, 50);
        GalleryActivity g = launchGallery().get();
        Gallery list = g.findViewById(R.id.gallery);
        for (int position : new int[]{0, 3, 4, 5, 7}) {
            // Settling after setSelection lets the gallery move before the selected view is
            // clicked.
            list.setSelection(position);
            settle(100);
            list.performItemClick(list.getSelectedView(), position, position);
            Intent intent = shadowOf(g).getNextStartedActivity();
            // Each of the three builds of the same intent is a new shuffle to check.
            for (int k = 0; k < 3; k++) {
                BoardLayer b = board(Robolectric.buildActivity(PuzzleActivity.class, intent).setup().get());
                int n = b.getChildCount(), columns = b.getColumnCount(), inversions = 0, e = empty(b);
                for (int i = 0; i < n; i++) {
                    for (int j = i + 1; j < n; j++) {
                        // Counts inversions among the home indexes of all n cells, including the
                        // empty cell's own home.
                        inversions += home(b, i) > home(b, j) ? 1 : 0;
                    }
                }
                // Taxicab distance of the empty cell from its home. A reachable arrangement has
                // inversions and distance of the same parity. For example, with 3 columns, e = 4
                // and home 8, the distance is 1 + 1 = 2, so the inversions must be even.
                int distance = Math.abs(e / columns - home(b, e) / columns) + Math.abs(e % columns - home(b, e) % columns);
                assertEquals("position " + position, inversions % 2, distance % 2);
            }
        }
    }

    /** Rules: BoardLayer's lines of cells and order check; a tap two cells away moves both; only a new correct prefix scores, once per tile. */
    @Test
    public void boardLinesOrderAndTileScoring() {
        PuzzleActivity p = play(1);
        BoardLayer b = board(p);
        // Position takes (row, column). A line includes its start cell and stops before its end:
        // row 0 from column 0 gives cells 0 and 1, and column 2 upward from row 2 gives 8 then 5.
        // A diagonal or zero-length line gives nothing.
        assertEquals(Arrays.asList(cell(p, 0), cell(p, 1)), b.getTiles(new Position(0, 0), new Position(0, 2)));
        assertEquals(Arrays.asList(cell(p, 8), cell(p, 5)), b.getTiles(new Position(2, 2), new Position(0, 2)));
        assertTrue(b.getTiles(new Position(0, 0), new Position(1, 1)).isEmpty());
        assertTrue(b.getTiles(new Position(1, 1), new Position(1, 1)).isEmpty());

        List<Integer> taps = solution(b);
        int best = 0;
        for (int c : taps.subList(0, taps.size() - 1)) {
            tap(p, cell(p, c));
            int prefix = 0;
            // prefix counts the leading cells that already hold their own piece, up to 8.
            while (prefix < 8 && home(b, prefix) == prefix) {
                prefix++;
            }
            best = Math.max(best, prefix);
            // The score is 10 per tile of the longest prefix seen so far. For example, a best
            // prefix of 3 means 30, even if a later tap breaks the prefix.
            assertEquals(10 * best, score(p));
        }
        assertFalse(b.isChildsOrdered());
        // far is two cells from e in a straight line: 1 when e is 7, otherwise 3. middle lies
        // between them; for example e = 5 gives far 3 and middle 4.
        int e = empty(b), far = e == 7 ? 1 : 3, middle = (far + e) / 2;
        Position farPiece = cell(p, far).getPosition(), middlePiece = cell(p, middle).getPosition();
        // Tapping far moves both pieces on the line: far becomes empty, middle takes far's piece,
        // and e takes middle's.
        tap(p, cell(p, far));
        assertTrue(cell(p, far).mEmpty);
        assertEquals(farPiece, cell(p, middle).getPosition());
        assertEquals(middlePiece, cell(p, e).getPosition());
        // Tapping e moves both pieces back. Restoring a prefix already scored must not pay again.
        tap(p, cell(p, e));
        assertEquals(10 * best, score(p));
        assertFalse(b.isChildsOrdered());
        // With the pieces restored, the last solution tap completes the puzzle.
        tap(p, cell(p, taps.get(taps.size() - 1)));
        assertEquals(p.getString(R.string.puzzle_complete), text(p, R.id.notification_tv));
    }

    /** Rules: a tile mover with a small offset across its long way still arrives; a start animator run again drops each piece once. */
    @Test
    public void tileMoverArrivesAndStartAnimatorRunsAgain() throws Exception {
        PuzzleActivity p = play(1);
        // Cell 6 to cell 0 is a move up column 0. The 5 px offset is sideways to that move, and
        // the mover must still report FINISHED.
        cell(p, 6).setTranslationX(5);
        TileMover mover = new TileMover(p, cell(p, 6), cell(p, 0));
        List<Object> told = new ArrayList<>();
        mover.addObserver((o, data) -> told.add(data));
        mover.run();
        settle(1000);
        assertTrue(told.contains(TileMover.Action.FINISHED));

        StartPuzzleAnimator drop = new StartPuzzleAnimator(board(p));
        drop.start();
        settle(1000);
        pool().clearPlayed();
        drop.start();
        settle(1000);
        // On the second run, tic plays 8 times, one per piece on the nine-cell board with one cell
        // empty.
        assertEquals(8, pool().getResourcePlaybacks(R.raw.tic).size());
    }

    /** Rule: skip and preview are enabled exactly when the score reaches their costs (level 3: 24 and 60). */
    @Test
    public void skipAndPreviewAreGatedByScore() {
        PuzzleActivity p = play(3);
        BoardLayer b = board(p);
        ToggleButton eye = p.findViewById(R.id.previewnumbers_btn), flag = p.findViewById(R.id.finish_btn);
        assertEquals(24, GameController.POINTS_PREVIEW_NUMBERS);
        assertEquals(60, GameController.POINTS_SKIP_GAME);
        assertFalse(eye.isEnabled());
        assertFalse(flag.isEnabled());
        for (int coins = 1; coins <= 2; coins++) {
            // Each coin is uncovered and collected. After each, both buttons must be enabled
            // exactly when the score reaches their costs.
            TileLayout cell = until(() -> coinCell(b), 60000);
            uncover(p, b.indexOfChild(cell));
            tap(p, cell.findViewById(R.id.coin_image));
            int score = score(p);
            assertEquals(score >= 24, eye.isEnabled());
            assertEquals(score >= 60, flag.isEnabled());
        }
    }

    /** Opens the first puzzle of the level (level 1 has two, every other level one). */
    private static PuzzleActivity play(int level) {
        // Level 1 opens gallery position 0 and any other level opens position level; for example,
        // play(2) opens position 2.
        int position = level == 1 ? 0 : level;
        solved(position, 50);
        return openPuzzle(launchGallery().get(), position).get();
    }

    private static TileLayout cell(Activity activity, int index) {
        return (TileLayout) board(activity).getChildAt(index);
    }

    private static int empty(BoardLayer b) {
        // indexOfChild returns -1 if getEmpty() is not a child of this board.
        return b.indexOfChild(b.getEmpty());
    }

    /** Index of the cell where the piece shown at index belongs. */
    private static int home(BoardLayer b, int index) {
        Position home = ((TileLayout) b.getChildAt(index)).getPosition();
        // Row-major index; for example, row 2, column 1 on 3 columns gives 7.
        return home.getRow() * b.getColumnCount() + home.getColumn();
    }

    private static TileLayout coinCell(BoardLayer b) {
        for (int i = 0; i < b.getChildCount(); i++) {
            // Returns the first cell whose coin is VISIBLE, or null, so until() keeps polling.
            if (b.getChildAt(i).findViewById(R.id.coin_image).getVisibility() == View.VISIBLE) {
                return (TileLayout) b.getChildAt(i);
            }
        }
        return null;
    }

    /** The timers showing on the board's tiles, or null when none does. */
    private static List<TimerView> shownTimers(BoardLayer b) {
        List<TimerView> shown = new ArrayList<>();
        for (int i = 0; i < b.getChildCount(); i++) {
            TimerView timer = b.getChildAt(i).findViewById(R.id.tile_timer);
            if (timer.getVisibility() == View.VISIBLE) {
                shown.add(timer);
            }
        }
        return shown.isEmpty() ? null : shown;
    }

    /** Moves pieces so that the cell becomes the empty one: through the empty cell's row, then along the column. */
    private static void uncover(Activity activity, int cell) {
        BoardLayer b = board(activity);
        int columns = b.getColumnCount(), e = empty(b);
        // When the target shares neither row nor column with e, the cell in e's row and the
        // target's column is tapped first, moving the empty cell into the target's column. For
        // example, with 3 columns, e = 0 and cell = 8, it taps 2 and then 8.
        if (e / columns != cell / columns && e % columns != cell % columns) {
            tap(activity, b.getChildAt(e / columns * columns + cell % columns));
        }
        tap(activity, b.getChildAt(cell));
    }

    /** Taps the solution's moves until the button is enabled; the board is then still unsolved. */
    private static void playUntilEnabled(Activity activity, View button) {
        assertFalse(button.isEnabled());
        List<Integer> taps = solution(board(activity));
        // If the button is still disabled when the taps run out, taps.get throws
        // IndexOutOfBoundsException.
        for (int i = 0; !button.isEnabled(); i++) {
            tap(activity, cell(activity, taps.get(i)));
        }
        assertFalse(board(activity).isChildsOrdered());
    }

    /** A tap that runs the clock only for the drop, unlike tap(). */
    private static void press(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Touches 10 px inside the view's top-left corner, in window coordinates. Down and up
            // share one timestamp.
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 10, at[1] + 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static <T> T until(Supplier<T> found, long ms) {
        // The clock moves 500 ms before each check, so there are at most ms / 500 checks.
        for (long t = 0; t < ms; t += 500) {
            settle(500);
            if (found.get() != null) {
                // The supplier is called a second time for the return value, so it must give the
                // same result twice in a row.
                return found.get();
            }
        }
        throw new AssertionError("not within " + ms + " ms");
    }

    /**
     * Runs the clock in 50 ms steps, redrawing the puzzle area whenever it was invalidated, as the device's frames would
     * (not the whole window: the host never moves on the drawing time that the area's finished fade-in is drawn at).
     */
    private static void frames(Activity activity, long ms) {
        View area = activity.findViewById(R.id.puzzle_layout);
        // The bitmap takes the area's size, so the area must be laid out; createBitmap rejects a
        // zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 50) {
            settle(50);
            // The area is redrawn only when it has been invalidated since the last draw.
            if (area.isDirty()) {
                area.draw(canvas);
            }
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses, and throws
        // NoSuchFieldException otherwise.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static ShadowSoundPool pool() throws Exception {
        Field pool = SoundEffects.class.getDeclaredField("sSounds");
        pool.setAccessible(true);
        // sSounds is static, so it is read with a null owner, then cast to SoundPool for its
        // Robolectric shadow.
        return shadowOf((SoundPool) pool.get(null));
    }
}
