package com.ralderen.zoo.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the dialog-styled activities: a small centered window over a half-dimmed screen, as
 * {@link DialogFragment} does for fragments. The look comes from the PuzzleDialog theme.
 */
public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Set after super.onCreate, so this centred wrap-content window replaces the theme's
        // full-screen size.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 0.5 dims the screen behind the window to half.
        window.setDimAmount(0.5f);
    }
}
