/*
 * Runs as a dialog-styled activity where the user types a name and saves it. On first creation the
 * field is filled from the NAME extra. onStart binds to DatabaseService, and the connection
 * callback stores the UserStorage and sets serviceBound. The save button writes through that
 * storage only while serviceBound is true and the text has at least three characters. Pausing
 * removes any leaderboard fragment found in the score container, and onDestroy unbinds the
 * service.
 */
package com.ralderen.zoo.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ralderen.zoo.R;
import com.ralderen.zoo.store.database.DatabaseService;
import com.ralderen.zoo.store.database.UserStorage;

/**
 * This dialog is used for user to provide his/her name
 */
public class EditNameDialog extends DialogActivity implements View.OnClickListener {
    /**
     * Intent extra key whose string value fills the name field when the dialog is first opened.
     */
    public static final String NAME = "NAME";
    private static final String TAG = EditNameDialog.class.getSimpleName();
    private ImageButton mButton;
    private EditText mEditName;
    private String mName;
    /**
     * Filled asynchronously by the service connection; onClick reads it only after checking
     * serviceBound.
     */
    UserStorage userStorage;
    boolean serviceBound = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Assumes the service hands back its LocalBinder, whose getService result is kept as
            // the UserStorage used for saving.
            DatabaseService.LocalBinder binder = (DatabaseService.LocalBinder) service;
            userStorage = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared, so later saves take the "try later" branch instead of
            // using the old storage reference.
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_name);
        setFinishOnTouchOutside(true);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.windowAnimations = R.style.CompletedDialogAnimation;
        // The extra is read only on a fresh start; after recreation mName stays null, and any text
        // the user typed comes back through the EditText's own saved state.
        if (savedInstanceState == null && getIntent().getExtras() != null) {
            mName = getIntent().getExtras().getString(NAME);
        }
        // Keeps the keyboard open and resizes the window around it, so the field and save button
        // are not covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mButton = (ImageButton) findViewById(R.id.save_button);
        mEditName = (EditText) findViewById(R.id.edit_name);
        mButton.setOnClickListener(this);
        mEditName.setText(mName);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, DatabaseService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. Because the binder arrives
        // later, a tap on save before it does falls into the not-bound branch.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the keyboard on the name field as well, alongside the always-visible input mode
        // set in onCreate.
        imm.showSoftInput(mEditName, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The leaderboard fragment is looked up by its container id, and if present it is removed
        // whenever this dialog pauses.
        LeaderboardFragment leaderboard = (LeaderboardFragment) getFragmentManager().findFragmentById(R.id.score_fragment);
        if (leaderboard != null) {
            getFragmentManager().beginTransaction()
                    .remove(leaderboard)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mConnection);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_button:
                if (serviceBound) {
                    // The length check counts raw characters, spaces included: "ab" shows the
                    // error string, while "abc" or "a b" is saved.
                    if (mEditName.getText().toString().length() >= 3) {
                        userStorage.setName(mEditName.getText().toString());
                        Toast.makeText(this, "Name changed", Toast.LENGTH_LONG).show();
                        // The confirmation toast is shown before finish() so it stays visible
                        // after the dialog closes.
                        finish();
                    } else {
                        mEditName.setError(getResources().getString(R.string.dialog_edit_name_error));
                    }
                } else {
                    // Reached when the binder has not arrived yet or the service has disconnected;
                    // nothing is saved.
                    Toast.makeText(this, "Our bad. Please try later.", Toast.LENGTH_LONG).show();
                    Log.v(TAG, "Can not change name. not connected to the service");
                }
                break;
        }
    }
}
