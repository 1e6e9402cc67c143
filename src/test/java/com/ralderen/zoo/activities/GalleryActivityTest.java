/*
 * Checks the gallery screen under Robolectric: the rows it builds from stored scores and solved
 * flags, the welcome dialogs, opening a puzzle, level unlocks, the rate button and the finale.
 * State is set up through shared preferences, the Harness solved helper or PuzzleStore. The
 * activity is then launched, or cycled through stop and restart, so it rereads that state. With
 * frames paused, animations advance only as settle or await move the looper's clock, so timings
 * are checked by sampling before and after a delay. Preview images are checked by drawing them
 * into a bitmap and reading one pixel.
 */
package com.ralderen.zoo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderen.zoo.Harness;
import com.ralderen.zoo.R;
import com.ralderen.zoo.store.PuzzleResource;
import com.ralderen.zoo.store.PuzzleStore;
import com.ralderen.zoo.store.SharedPrefs;
import com.ralderen.zoo.view.BoardLayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

public class GalleryActivityTest extends Harness {
    /**
     * The two store pages the rate button may open; the rate test registers a handler for each in
     * turn.
     */
    private static final String MARKET = "market://details?id=com.ralderen.zoo";
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.ralderen.zoo";

    /** Frames follow the looper's clock instead of running each animation to its end at once. */
    @Before
    public void framesFollowClock() {
        ShadowChoreographer.setPaused(true);
    }

    private static View item(GalleryActivity gallery, int position) {
        Gallery list = (Gallery) gallery.findViewById(R.id.gallery);
        // Gallery children cover only visible items, so the position is shifted by the first
        // visible position; an item off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static Drawable preview(View item) {
        return ((ImageView) item.findViewById(R.id.image_preview)).getDrawable();
    }

    private static boolean loaded(View item) {
        // A preview counts as loaded once it is no longer the loading placeholder drawable.
        return shadowOf(preview(item)).getCreatedFromResId() != R.drawable.puzzle_loading;
    }

    private static int pixel(View item) {
        Drawable preview = preview(item);
        // Drawing into a 160×160 bitmap and reading the center pixel at (80, 80) tells a colored
        // preview from a greyed one whatever the drawable's type.
        Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        preview.setBounds(0, 0, 160, 160);
        preview.draw(new Canvas(bitmap));
        return bitmap.getPixel(80, 80);
    }

    private static boolean grey(int pixel) {
        // Equal red, green and blue channels make a pixel grey; an unsolved puzzle's preview is
        // drawn this way.
        return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
    }

    /** The player leaves the gallery, solves the puzzle (stored as the game stores it), comes back. */
    private static void solveAndComeBack(ActivityController<GalleryActivity> gallery, int position) {
        Gallery list = (Gallery) gallery.get().findViewById(R.id.gallery);
        // Stopping first makes the restart below a real return to the screen, so the gallery
        // rereads the changed state.
        gallery.pause().stop();
        // Marks the item at that position solved directly in PuzzleStore, without playing the
        // puzzle screen.
        PuzzleStore.getInstance(gallery.get())
                .setUnlocked((PuzzleResource) list.getItemAtPosition(position));
        gallery.restart().resume();
    }

    /** The stored puzzles, scores, badge, grey preview, total, scenery and selection. */
    @Test
    public void galleryShowsStoredProgress() {
        solved(1, 80);
        // The stored last selection brings the gallery up on position 1.
        prefs(SharedPrefs.GALLERY_SELECTION).edit().putInt("last-selected", 1).commit();
        GalleryActivity gallery = launchGallery().get();
        Gallery list = (Gallery) gallery.findViewById(R.id.gallery);
        assertEquals(2, list.getCount());
        assertEquals(1, list.getSelectedItemPosition());
        // Previews load asynchronously, so both rows are awaited before the 500 ms settle and the
        // reads below.
        await(() -> loaded(item(gallery, 0)) && loaded(item(gallery, 1)));
        settle(500);
        View box = item(gallery, 0);
        View sun = item(gallery, 1);
        assertTrue(((TextView) box.findViewById(R.id.level)).getText().toString().endsWith(" 1"));
        assertTrue(((TextView) sun.findViewById(R.id.level)).getText().toString().endsWith(" 1"));
        assertEquals("80", ((TextView) box.findViewById(R.id.score_text)).getText().toString());
        assertEquals(View.VISIBLE, box.findViewById(R.id.score_layout).getVisibility());
        assertEquals(View.VISIBLE, box.findViewById(R.id.badge).getVisibility());
        assertEquals(View.GONE, sun.findViewById(R.id.score_layout).getVisibility());
        assertEquals(View.GONE, sun.findViewById(R.id.badge).getVisibility());
        // The solved box shows in color, the unsolved sun in grey.
        assertTrue(!grey(pixel(box)) && grey(pixel(sun)));
        // The total on the screen is the box's 80, the only stored score.
        assertEquals("80", ((TextView) gallery.findViewById(R.id.score_number)).getText().toString());
        // With a delta of 1, each translation must lie at least a pixel away from zero, so the
        // scenery has been moved.
        assertNotEquals(0, gallery.findViewById(R.id.cloud_left).getTranslationX(), 1);
        assertNotEquals(0, gallery.findViewById(R.id.cloud_right).getTranslationX(), 1);
        assertNotEquals(0, gallery.findViewById(R.id.grass_over).getTranslationX(), 1);
    }

    /** A recycled row shows the new item's level once, and no badge or score of a locked item. */
    @Test
    public void recycledRowShowsOnlyTheNewItem() {
        solved(1, 80);
        GalleryActivity gallery = launchGallery().get();
        Gallery list = (Gallery) gallery.findViewById(R.id.gallery);
        // A null convertView forces a fresh row, built here for the solved box item with its badge
        // showing.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.badge).getVisibility());
        // Passing that row back as convertView must reuse it rather than inflate a new one.
        assertEquals(row, list.getAdapter().getView(1, row, list));
        // Exact equality catches a level text appended to the old one.
        assertEquals("Level 1", ((TextView) row.findViewById(R.id.level)).getText().toString());
        // The locked sun must hide the badge and score the box row had shown.
        assertEquals(View.GONE, row.findViewById(R.id.badge).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.score_layout).getVisibility());
    }

    /** The help welcome 750 ms after a first launch, dismissed by go; welcome back later. */
    @Test
    public void welcomeDialogAfterFreshLaunch() {
        GalleryActivity first = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // No dialog at 700 ms but one at 800 ms places the welcome between the two.
        settle(700);
        assertNull(first.getFragmentManager().findFragmentByTag("welcome"));
        settle(100);
        DialogFragment dialog = (DialogFragment)
                first.getFragmentManager().findFragmentByTag("welcome");
        assertEquals(first.getString(R.string.welcome_text),
                ((TextView) ((ViewGroup) dialog.getView()).getChildAt(0)).getText().toString());
        // The go button is only checked after two more seconds, by which time it is visible.
        settle(2000);
        View go = dialog.getView().findViewById(R.id.go_button);
        assertEquals(View.VISIBLE, go.getVisibility());
        go.performClick();
        // 500 ms lets the dismissal finish before the fragment is looked up.
        settle(500);
        assertNull(first.getFragmentManager().findFragmentByTag("welcome"));

        // With a puzzle solved, the next launch greets with the welcome-back text instead.
        solved(1, 40);
        GalleryActivity back = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // 800 ms is past the same 750 ms delay.
        settle(800);
        dialog = (DialogFragment) back.getFragmentManager().findFragmentByTag("welcome");
        assertEquals(back.getString(R.string.welcome_back_text),
                ((TextView) ((ViewGroup) dialog.getView()).getChildAt(0)).getText().toString());
    }

    /** Tapping an item starts PuzzleActivity with its resource and stores the selection. */
    @Test
    public void tappingItemOpensItsPuzzle() {
        GalleryActivity gallery = launchGallery().get();
        tap(gallery, item(gallery, 0));
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PuzzleActivity.class.getName(), started.getComponent().getClassName());
        // The extra key is the literal class name, the same key the completion test reads through
        // getSimpleName.
        PuzzleResource box = (PuzzleResource) started.getSerializableExtra("PuzzleResource");
        assertEquals("puzzle_packs/sample_pack/level_1/box.png", box.getId());
        // Tapping stores position 0 as the last selection; -1 would mean nothing was stored.
        assertEquals(0, prefs(SharedPrefs.GALLERY_SELECTION).getInt("last-selected", -1));
    }

    /** Solving the last level-1 puzzle brings level 2 with rabbit, label and particles. */
    @Test
    public void solvingLevelOneUnlocksLevelTwo() {
        solved(1, 80);
        ActivityController<GalleryActivity> gallery = launchGallery();
        GalleryActivity activity = gallery.get();
        // As the first test shows, solved(1, 80) leaves position 0 solved and position 1 not, so
        // this opens the last unsolved level-1 puzzle.
        ActivityController<PuzzleActivity> puzzle = openPuzzle(activity, 1);
        // The gallery is stopped while the puzzle is played over it.
        gallery.pause().stop();
        BoardLayer board = board(puzzle.get());
        for (int cell : solution(board)) {
            tap(puzzle.get(), board.getChildAt(cell));
        }
        // 5000 ms runs past the four-second completion delay.
        settle(5000);
        gallery.restart().resume();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The content's child count before the unlock is the baseline for counting particles.
        int views = content.getChildCount();
        await(() -> content.getChildCount() > views);
        // Exactly 70 views are added while the unlock plays.
        assertEquals(views + 70, content.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rabbit).getVisibility());
        settle(2000);
        // Two seconds later all of them are removed again.
        assertEquals(views, content.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_label).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rank_game_btn).getVisibility());
        Gallery list = (Gallery) activity.findViewById(R.id.gallery);
        assertEquals(3, list.getCount());
        // The new third item at position 2 belongs to level 2.
        assertEquals(2, ((PuzzleResource) list.getItemAtPosition(2)).getPuzzleLevel());
    }

    /** Level 5 comes locked with the rate button, which opens the store page. */
    @Test
    public void rateButtonOpensStorePage() {
        solved(4, 30);
        ActivityController<GalleryActivity> gallery = launchGallery();
        GalleryActivity activity = gallery.get();
        // Solving item 4 on top of solved(4, 30) unlocks level 5.
        solveAndComeBack(gallery, 4);
        View rate = activity.findViewById(R.id.rank_game_btn);
        await(() -> rate.getVisibility() == View.VISIBLE);
        Gallery list = (Gallery) activity.findViewById(R.id.gallery);
        // Position 5, the new level-5 item, shows the locked icon as its preview.
        list.setSelection(5);
        settle(100);
        assertEquals(R.drawable.iconlocked,
                shadowOf(preview(list.getSelectedView())).getCreatedFromResId());

        // With activity checking on, starting an intent that nothing resolves fails, so only URIs
        // registered through handles can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handles(WEB);
        // With only the web page resolvable, the button opens that page.
        rate.performClick();
        assertEquals(WEB, shadowOf(activity).getNextStartedActivity().getDataString());
        handles(MARKET);
        // Once the market URI resolves too, the button opens it instead.
        rate.performClick();
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
        // Each click logs one rating event under the "Answers" tag, so two clicks give exactly
        // two.
        assertEquals(2, ShadowLog.getLogsForTag("Answers").stream()
                .filter(log -> log.msg.equals("Rating {contentName=Level 5}")).count());
    }

    /**
     * Registers an activity for ACTION_VIEW on the given URI so the package manager finds a
     * handler for it.
     */
    private static void handles(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /** After level 7 the finale plays once, is stored, and is kept on the next launch. */
    @Test
    public void finalePlaysOnceAndIsKept() throws Exception {
        solved(7, 30);
        ActivityController<GalleryActivity> gallery = launchGallery();
        GalleryActivity activity = gallery.get();
        // Solving item 7 on top of solved(7, 30) completes the game.
        solveAndComeBack(gallery, 7);
        // Seven seconds let the finale start.
        settle(7000);
        View rate = activity.findViewById(R.id.rank_game_btn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.curtains).getVisibility());
        assertEquals(View.VISIBLE, rate.getVisibility());
        // The completion flag is stored while the finale runs.
        assertTrue(prefs(SharedPrefs.GAME_COMPLETED).getBoolean("game-completed", false));
        settle(5000);
        // Five seconds later the rate button is hidden again.
        assertEquals(View.INVISIBLE, rate.getVisibility());
        gallery.pause().stop().restart().resume();
        settle(7000);
        // A plain restart does not replay the finale: after the same seven seconds the rate button
        // stays hidden.
        assertEquals(View.INVISIBLE, rate.getVisibility());

        freshProcess();
        GalleryActivity next = launchGallery().get();
        // In a new process the curtains show at once on launch, the banner stays hidden and, six
        // seconds on, the rate button is still hidden.
        assertEquals(View.VISIBLE, next.findViewById(R.id.curtains).getVisibility());
        assertEquals(View.INVISIBLE, next.findViewById(R.id.banner_frame).getVisibility());
        settle(6000);
        assertEquals(View.INVISIBLE, next.findViewById(R.id.rank_game_btn).getVisibility());
    }
}
