/*
 * Shows the puzzle screen full-screen without a title bar, placing a PuzzleFragment in the puzzle
 * layout and adding a GameController fragment that has no container. Each fragment is created only
 * when the fragment manager holds none under its class-name tag, so a recreated activity reuses
 * the restored ones. onStart queues a VisibeAnimator to show the layout and registers the
 * GameController as an observer of the fragment's DragControl, while onStop drops all observers
 * and hides the layout again. Pending handler posts are cleared on back, destroy and state save,
 * and the activity finishes once the completion dialog reports RESULT_OK.
 */
package com.ralderen.zoo.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ToggleButton;

import com.ralderen.zoo.R;
import com.ralderen.zoo.controller.DragControl;
import com.ralderen.zoo.controller.GameController;
import com.ralderen.zoo.sound.SoundEffects;
import com.ralderen.zoo.unit.Duration;
import com.ralderen.zoo.view.VisibeAnimator;

public class PuzzleActivity extends Activity {

    private static final String TAG = PuzzleActivity.class.getSimpleName();

    private final Handler mHandler = new Handler();

    private ViewGroup mPuzzleViewGroup;

    private DragControl mDragControl;

    private GameController mGameController;

    private PuzzleFragment mPuzzleFragment;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires window features to be requested before setContentView, so this
        // order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_puzzle);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mPuzzleViewGroup = (ViewGroup)findViewById(R.id.puzzle_layout);

        // Looking up by tag first keeps a restored fragment from being added a second time after
        // recreation.
        mPuzzleFragment = (PuzzleFragment)getFragmentManager().
                findFragmentByTag(PuzzleFragment.class.getSimpleName());
        if (mPuzzleFragment == null) {
            // The start intent's extras are handed over unchanged as the fragment's arguments, and
            // the GameController below gets the same bundle.
            Bundle arguments = getIntent().getExtras();
            mPuzzleFragment = new PuzzleFragment();
            mPuzzleFragment.setArguments(arguments);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.puzzle_layout, mPuzzleFragment,
                    PuzzleFragment.class.getSimpleName());
            transaction.commit();
        }

        mGameController = (GameController)getFragmentManager()
                .findFragmentByTag(GameController.class.getSimpleName());

        if (mGameController == null) {
            Bundle arguments = getIntent().getExtras();
            mGameController = new GameController();
            mGameController.setArguments(arguments);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(mGameController, GameController.class.getSimpleName());
            transaction.commit();
        }
    }

    @Override
    protected void onStart() {
        // Posting queues the reveal on the main thread, and it is dropped if back, destroy or
        // state save clears the handler before it runs.
        mHandler.post(new VisibeAnimator(
                mPuzzleViewGroup, View.VISIBLE, Duration.SHORT));

        try {
            mDragControl = mPuzzleFragment.getDragControl();
            // onStop removes every observer, so each start registers the GameController afresh.
            mDragControl.addObserver(mGameController);
        } catch (InstantiationException e) {
            // On failure only a warning is logged, and mDragControl keeps whatever value it had.
            Log.w(TAG, "Could not obtain drag controller");

        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mDragControl.deleteObservers();
        mPuzzleViewGroup.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PuzzleCompletedActivity's neutral button returns RESULT_OK, so closing that dialog
        // through it also closes the puzzle.
        if (requestCode == PuzzleCompletedActivity.REQUEST_CODE &&
                resultCode == RESULT_OK) {
            finish();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pressing volume-up while the sound toggle is off turns it on, unmutes SoundEffects
        // (muted is set to !true) and plays the button sound. The key is still passed to super, so
        // the volume changes as usual.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            ToggleButton button = (ToggleButton) findViewById(R.id.sound_btn);
            if (button != null && !button.isChecked()) {
                button.setChecked(true);
                SoundEffects.setMuted(!button.isChecked());
                SoundEffects.playButton();
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
