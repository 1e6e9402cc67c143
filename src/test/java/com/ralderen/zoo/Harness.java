package com.ralderen.zoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ralderen.zoo.activities.GalleryActivity;
import com.ralderen.zoo.activities.PuzzleActivity;
import com.ralderen.zoo.store.PuzzleStore;
import com.ralderen.zoo.store.SharedPrefs;
import com.ralderen.zoo.store.database.DatabaseService;
import com.ralderen.zoo.view.BoardLayer;
import com.ralderen.zoo.view.TileLayout;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import syncgateway.SyncGateway;

/**
 * What the host does for the tests: a fresh process, the launcher, the main looper's clock, and a
 * finger on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Harness.AndroidViewAnimator.class)
public abstract class Harness {
    /**
     * Robolectric's ShadowViewAnimator keeps its own displayed index apart from ViewAnimator's, so
     * TextSwitcher.setText would always write the same child; this runs ViewAnimator as Android does.
     */
    @Implements(ViewAnimator.class)
    public static class AndroidViewAnimator extends ShadowViewGroup {
    }

    /**
     * Set as ANDROID_ID for every test.
     */
    public static final String DEVICE_ID = "this-device";
    /** The puzzles in the order the levels load them: two on level 1, one on every other. */
    public static final String[] PUZZLES = {"level_1/box", "level_1/sun", "level_2/tent",
            "level_3/kite", "level_4/star", "level_5/hive", "level_6/egg", "level_7/cross"};

    /** The sync gateway stand-in, running for a test. */
    public static class Gateway extends ExternalResource {
        private HttpServer server;

        @Override
        protected void before() throws Exception {
            // Each test starts its own server and stops it after, so tests using this rule must
            // not overlap.
            server = SyncGateway.start(4984);
        }

        @Override
        public void after() {
            server.stop(0);
        }
    }

    @Before
    public void freshProcess() throws Exception {
        // Each test is a new process: no singleton survives from an earlier one.
        Field store = PuzzleStore.class.getDeclaredField("sInstance");
        store.setAccessible(true);
        // A static field, so the receiver is null; the next getInstance builds a new store.
        store.set(null, null);
        // Devices have an id; Robolectric's has none until it is set, so the app starts again on it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Runs the main looper for ms of its clock, giving background threads real time meanwhile. */
    public static void settle(long ms) {
        // Runs in steps of 50 ms, so ms rounds up: 120 becomes 150. Each step sleeps 3 ms of real
        // time.
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the clock until the condition holds, for 15 s of it at most. */
    public static void await(BooleanSupplier condition) {
        // 300 steps of 50 ms give 15 s of looper clock.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            settle(50);
        }
        // Checked once more, so a condition that first holds on the last step still passes.
        assertTrue(condition.getAsBoolean());
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** What a previous session's games stored for the first count puzzles: solved, with the score. */
    public static void solved(int count, int score) {
        for (int i = 0; i < count; i++) {
            // count must not exceed PUZZLES.length.
            String id = "puzzle_packs/sample_pack/" + PUZZLES[i] + ".png";
            // commit writes synchronously, so the values are in place before the app reads them.
            prefs(SharedPrefs.PUZZLE_UNLOCKED).edit().putBoolean(id, true).commit();
            prefs(SharedPrefs.HIGH_SCORE).edit().putInt(id, score).commit();
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The score the puzzle screen shows. */
    public static int score(Activity puzzle) {
        TextSwitcher score = (TextSwitcher) puzzle.findViewById(R.id.score);
        // Reads the current child, which depends on the AndroidViewAnimator shadow above; a
        // non-numeric text makes parseInt throw.
        return Integer.parseInt(((TextView) score.getCurrentView()).getText().toString());
    }

    public static HttpURLConnection gateway(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("https://sync.example:4984/sync_gateway/" + path).openConnection();
        connection.setRequestProperty("Authorization", "Basic b3RoZXI6ZGV2aWNl");
        return connection;
    }

    /**
     * Another device's document pushed to the gateway, a line "id TAB json" as the replications
     * send it; rev 0 sends none.
     */
    public static void push(String id, String name, Number score, int level, long updatedAt, int rev)
            throws Exception {
        // score is a Number, so any numeric JSON value can be sent.
        JSONObject doc = new JSONObject().put("type", "ranking").put("uid", id).put("username", name)
                .put("score", score).put("level", level).put("updated_at", updatedAt)
                .put("channels", "zooPuzzle");
        if (rev > 0) {
            doc.put("_rev", String.valueOf(rev));
        }
        HttpURLConnection push = gateway("_push");
        push.setDoOutput(true);
        // One document per push, as one UTF-8 line.
        push.getOutputStream().write((id + "\t" + doc + "\n").getBytes("UTF-8"));
        // getResponseCode sends the request and waits for the reply.
        assertEquals(200, push.getResponseCode());
    }

    public static ActivityController<GalleryActivity> launchGallery() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralderen.zoo");
        ActivityController<GalleryActivity> gallery =
                Robolectric.buildActivity(GalleryActivity.class, launch).setup();
        // One second of looper clock lets the puzzles and previews load.
        settle(1000);
        return gallery;
    }

    /** Taps the gallery item at position and starts the activity it asks for. */
    public static ActivityController<PuzzleActivity> openPuzzle(GalleryActivity gallery, int position) {
        Gallery list = (Gallery) gallery.findViewById(R.id.gallery);
        list.setSelection(position);
        // Lets the gallery lay out the selection, so getSelectedView returns the item.
        settle(100);
        View item = list.getSelectedView();
        // The position doubles as the item id.
        list.performItemClick(item, position, position);
        // The intent the click started; null when it started nothing.
        Intent started = shadowOf(gallery).getNextStartedActivity();
        ActivityController<PuzzleActivity> puzzle =
                Robolectric.buildActivity(PuzzleActivity.class, started).setup();
        // The board is measured after 500 ms; then the tiles drop in.
        settle(3000);
        return puzzle;
    }

    /** Does what Android does for bindService: creates the DatabaseService and hands on its binder. */
    public static DatabaseService bindDatabase() {
        // Android would call onBind itself; here the shadow hands this binder to every bindService
        // for DatabaseService.
        DatabaseService service = Robolectric.buildService(DatabaseService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DatabaseService.class),
                service.onBind(null));
        return service;
    }

    public static BoardLayer board(Activity activity) {
        return (BoardLayer) activity.findViewById(R.id.board_layer);
    }

    /** A finger goes down on the view's centre, moves by (dx, dy) and lifts. */
    public static void drag(Activity activity, View view, int dx, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates, as Activity.dispatchTouchEvent expects.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Every event of the gesture shares this down time.
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        // Four equal moves: dx 100 moves to 25, 50, 75 and 100. A tap sends none.
        for (int step = 1; step <= 4 && (dx != 0 || dy != 0); step++) {
            touch(activity, down, MotionEvent.ACTION_MOVE, x + dx * step / 4f, y + dy * step / 4f);
        }
        touch(activity, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        // Lets drop and score animations finish before the next gesture.
        settle(1000);
    }

    public static void tap(Activity activity, View view) {
        drag(activity, view, 0, 0);
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        // Each event is followed by 20 ms of looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The shortest run of taps on cells next to the empty one that orders the board. */
    public static List<Integer> solution(BoardLayer board) {
        int columns = board.getColumnCount();
        int cells = board.getChildCount();
        StringBuilder start = new StringBuilder();
        for (int i = 0; i < cells; i++) {
            TileLayout tile = (TileLayout) board.getChildAt(i);
            // Each cell becomes the letter of its piece's home index, so the ordered board reads
            // "abc…".
            start.append((char) ('a' + tile.getPosition().getRow() * columns + tile.getPosition().getColumn()));
        }
        StringBuilder goal = new StringBuilder();
        for (int i = 0; i < cells; i++) {
            goal.append((char) ('a' + i));
        }
        // Assumes the empty piece's home is the last cell.
        char empty = (char) ('a' + cells - 1);
        Map<String, String> cameFrom = new HashMap<>();
        Map<String, Integer> tapped = new HashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        // The start maps to null, which stops the walk back below.
        cameFrom.put(start.toString(), null);
        queue.add(start.toString());
        // Breadth-first search, so the first path to reach the goal is a shortest one.
        while (!queue.isEmpty() && !cameFrom.containsKey(goal.toString())) {
            String state = queue.poll();
            int hole = state.indexOf(empty);
            int[] next = {hole - columns, hole + columns,
                    hole % columns > 0 ? hole - 1 : -1, hole % columns < columns - 1 ? hole + 1 : -1};
            for (int cell : next) {
                // Rejects the up and down moves that fall off the board.
                if (cell < 0 || cell >= cells) {
                    continue;
                }
                char[] moved = state.toCharArray();
                moved[hole] = moved[cell];
                moved[cell] = empty;
                String key = new String(moved);
                if (!cameFrom.containsKey(key)) {
                    cameFrom.put(key, state);
                    tapped.put(key, cell);
                    queue.add(key);
                }
            }
        }
        List<Integer> taps = new ArrayList<>();
        // Walks back from the goal, putting each tapped cell at the front. An unreachable or
        // already ordered board gives an empty list.
        for (String state = goal.toString(); cameFrom.get(state) != null; state = cameFrom.get(state)) {
            taps.add(0, tapped.get(state));
        }
        return taps;
    }
}
