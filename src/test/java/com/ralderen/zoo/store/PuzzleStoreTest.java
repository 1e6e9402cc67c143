/*
 * Tests PuzzleStore against preferences seeded the way earlier sessions would have left them. It
 * covers level-by-level loading through the gallery's asynchronous callback, unlocking a level or
 * completing the game when a puzzle is solved, persistence into a new process, and skipping a
 * puzzle that has no preview. Each test gets the store through store(), which attaches the two
 * recorders so that unlock and completion callbacks can be asserted. load() then drives loading
 * until the wanted level is in and returns the last delivered collection.
 */
package com.ralderen.zoo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralderen.zoo.Harness;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class PuzzleStoreTest extends Harness {

    /**
     * Keeps every delivered result in order, so a test can check both whether a callback fired and
     * with which values.
     */
    static class Recorder<T> extends RegisteredCallback<T> {
        final List<T> got = new ArrayList<>();

        @Override
        public void onSuccess(T result) {
            got.add(result);
        }
    }

    private final Recorder<Integer> unlocked = new Recorder<>();
    private final Recorder<Void> completed = new Recorder<>();

    /** What earlier sessions' games stored for the first count puzzles. */
    private static void solved(int count) {
        for (int i = 0; i < count; i++) {
            // PUZZLES entries include their level folder, so these keys match PuzzleResource ids
            // such as "puzzle_packs/sample_pack/level_1/box.png".
            String id = "puzzle_packs/sample_pack/" + PUZZLES[i] + ".png";
            prefs(SharedPrefs.PUZZLE_UNLOCKED).edit().putBoolean(id, true).commit();
            // Puzzle i gets a high score of 10 * i, so seven solved puzzles store 0, 10, …, 60 in
            // order.
            prefs(SharedPrefs.HIGH_SCORE).edit().putInt(id, 10 * i).commit();
        }
    }

    private PuzzleStore store() {
        // The callbacks are set on every call, so the store reports to this test's recorders.
        PuzzleStore store = PuzzleStore.getInstance(RuntimeEnvironment.getApplication());
        store.setLevelUnlockedCallback(unlocked);
        store.setGameCompletedCallback(completed);
        return store;
    }

    /** Loads as the gallery does, until the given level is in, then lets any further load run. */
    private static List<PuzzleResource> load(PuzzleStore store, int level) {
        Recorder<Collection<PuzzleResource>> puzzles = new Recorder<>();
        store.loadAvailablePuzzles(puzzles);
        // Settles in steps of 50 until the current level reaches the target, giving up after 200
        // steps. The final settle(1000) lets any later load deliver, which is why the last
        // delivery is taken rather than the first.
        for (int i = 0; i < 200 && store.getCurrentLevel() < level; i++) {
            settle(50);
        }
        settle(1000);
        return new ArrayList<>(puzzles.got.get(puzzles.got.size() - 1));
    }

    /** Levels solved before the first load load in a row, with their settings, and no unlock. */
    @Test
    public void solvedLevelsLoadInARowWithTheirSettings() {
        solved(7);
        List<PuzzleResource> puzzles = load(store(), 7);
        StringBuilder seen = new StringBuilder();
        for (PuzzleResource p : puzzles) {
            seen.append(String.format("%d:%dx%d%s%s%s%s%d ", p.getPuzzleLevel(), p.getRows(),
                    p.getColumns(), p.isCoinEnable() ? "c" : "", p.isTimerTileEnable() ? "t" : "",
                    p.isPreviewThumbnailEnable() ? "g" : "", p.isUnlocked() ? "u" : "",
                    p.getHighScore()));
        }
        // Each entry reads level:rows x columns, then c for coin, t for timer tile, g for preview
        // thumbnail, u for unlocked, then the high score. Level 1 holds two puzzles. The eighth
        // puzzle, in level 7, loads but is neither unlocked nor scored.
        assertEquals("1:3x3gu0 1:3x3gu10 2:3x3cgu20 3:4x3cgu30 4:4x4cu40 5:4x5ctu50 6:4x5ctu60 "
                + "7:5x6ct0 ", seen.toString());
        // Levels that were already solved before loading fire neither callback.
        assertTrue(unlocked.got.isEmpty() && completed.got.isEmpty());
    }

    /** Loading stops at a level with an unsolved puzzle; solving it unlocks the next one. */
    @Test
    public void levelCompletedInSessionUnlocksNextLevel() {
        solved(1);
        PuzzleStore store = store();
        List<PuzzleResource> puzzles = load(store, 1);
        // Only the first puzzle is solved, so level 1's two puzzles load and loading stops there.
        assertEquals(2, puzzles.size());
        // Solving the second puzzle completes level 1, so the next load adds level 2's puzzle and
        // reports level 2 as unlocked.
        store.setUnlocked(puzzles.get(1));
        assertEquals(3, load(store, 2).size());
        assertEquals(List.of(2), unlocked.got);
        assertTrue(prefs(SharedPrefs.ANIMATE_HELP).getBoolean("animate-help", false));
        // Level 2's puzzle is still unsolved, so loading does not go on to level 3.
        assertEquals(3, load(store, 3).size());
    }

    /** Solving level 7 in a session completes the game; progress is kept for the next process. */
    @Test
    public void lastLevelCompletesGameAndProgressPersists() throws Exception {
        solved(7);
        PuzzleStore store = store();
        PuzzleResource cross = load(store, 7).get(7);
        store.setHighScore(cross, 250);
        store.setUnlocked(cross);
        // Solving level 7 adds no level. The game-completed callback fires once, and the
        // level-unlocked callback does not fire.
        assertEquals(8, load(store, 7).size());
        assertEquals(1, completed.got.size());
        assertTrue(unlocked.got.isEmpty());

        freshProcess();
        // After freshProcess the store is obtained again, so these assertions see only what was
        // persisted.
        cross = load(store(), 7).get(7);
        assertTrue(cross.isUnlocked());
        assertEquals(250, cross.getHighScore());
        // 460 = 0 + 10 + 20 + 30 + 40 + 50 + 60 from solved(7), plus the 250 set for the eighth
        // puzzle.
        assertEquals(460, new ScoreStorage(RuntimeEnvironment.getApplication()).getTotalScore());
    }

    /** A puzzle whose preview is missing is left out; the level's other puzzles still load. */
    @Test
    public void puzzleWithoutPreviewIsLeftOut() throws Exception {
        PuzzleStore store = store();
        // Reflection swaps the private assets store for one whose preview list for each level
        // keeps only its first path, so level 1's second puzzle has no preview.
        Field assets = PuzzleStore.class.getDeclaredField("mAssetsStore");
        assets.setAccessible(true);
        assets.set(store, new AssetsStore(RuntimeEnvironment.getApplication()) {
            @Override
            String[] listPuzzlePreviewPaths(int level) {
                return Arrays.copyOf(super.listPuzzlePreviewPaths(level), 1);
            }
        });
        List<PuzzleResource> puzzles = load(store, 1);
        assertEquals(1, puzzles.size());
        assertEquals("puzzle_packs/sample_pack/level_1/box.png", puzzles.get(0).getId());
    }
}
