package com.ralderen.zoo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import com.ralderen.zoo.R;
import com.ralderen.zoo.store.PuzzleResource;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import syncgateway.SyncGateway;

/**
 * Starts the app with Robolectric as its host: the sync gateway stand-in, then PuzzleApp from the
 * manifest and the launcher activity; runs the main looper for a few seconds, saves a screenshot
 * and prints what the gallery shows. Argument: the screenshot's path.
 */
public class StartApp {
    /**
     * Needs one argument, the screenshot path; without it main throws before the gateway starts.
     */
    public static void main(String[] args) throws Exception {
        // Set before the runner starts, since Robolectric reads its system properties when it
        // builds the sandbox.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Robolectric loads the test class anew in its sandbox, so the path goes by property.
        System.setProperty("screenshot", args[0]);
        // The gateway runs for the whole test run, so the app can reach it while it starts up.
        com.sun.net.httpserver.HttpServer gateway = SyncGateway.start(4984);
        // Failures are collected rather than thrown, so the gateway is still stopped and the exit
        // code reports them.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        gateway.stop(0);
        // Robolectric's main thread is not a daemon.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void run() throws Exception {
            // The launcher comes from the manifest; this is null when no activity has the launcher
            // category.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.ralderen.zoo");
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible before the
            // looper runs.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Puzzles and previews load on background threads: give them real time as the clock runs.
            for (int i = 0; i < 30; i++) {
                // Thirty steps of 100 ms give about 3 s of both real time and looper clock.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            View root = activity.getWindow().getDecorView();
            // The decor view must be laid out by now: a zero width or height makes createBitmap
            // throw.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot"))) {
                // PNG is lossless, so the quality of 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + launcher.getSimpleName() + " under "
                    + RuntimeEnvironment.getApplication().getClass().getSimpleName()
                    + "; screenshot: " + System.getProperty("screenshot"));
            System.out.println("Total score: "
                    + ((TextView) activity.findViewById(R.id.score_number)).getText());
            Gallery gallery = (Gallery) activity.findViewById(R.id.gallery);
            for (int i = 0; i < gallery.getCount(); i++) {
                // The gallery's adapter must hold PuzzleResource items, or this cast fails.
                PuzzleResource puzzle = (PuzzleResource) gallery.getItemAtPosition(i);
                System.out.println("Puzzle " + puzzle.getId() + ", level " + puzzle.getPuzzleLevel()
                        + (puzzle.isUnlocked() ? ", solved, high score " + puzzle.getHighScore()
                        : ", unsolved"));
            }
            // Null when nothing is selected, for example when the gallery is empty.
            ViewGroup selected = (ViewGroup) gallery.getSelectedView();
            if (selected != null) {
                System.out.println("Selected item shows: "
                        + ((TextView) selected.findViewById(R.id.level)).getText()
                        + ", preview " + ((android.widget.ImageView) selected
                        .findViewById(R.id.image_preview)).getDrawable());
            }
        }
    }
}
