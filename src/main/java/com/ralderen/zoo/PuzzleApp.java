/*
 * Sets up process-wide state when the app starts: it creates the user storage, turns on
 * Crashlytics crash reporting and queues sound loading on the main thread. getStorage hands out
 * the database once onCreate has run.
 */
package com.ralderen.zoo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.ralderen.zoo.sound.SoundEffects;
import com.ralderen.zoo.store.database.MockedStorage;
import com.ralderen.zoo.store.database.UserDatabase;
import com.ralderen.zoo.store.database.UserStorage;

import io.fabric.sdk.android.Fabric;

public class PuzzleApp extends Application {

    private static final String TAG = PuzzleApp.class.getSimpleName();
    /**
     * Static so that getStorage can serve callers that have no Context; it stays null until
     * onCreate assigns it.
     */
    private static UserStorage mUserStorage;

    /**
     * Android builds the Application on the main thread, so this Handler posts to the main looper.
     */
    private Handler mHandler = new Handler(Looper.myLooper());

    @Override
    public void onCreate(){
        super.onCreate();

        mUserStorage = new UserDatabase(this);

        Fabric.with(new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(false)
                .build());

        // Defer loading the sound effects until after onCreate has returned
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SoundEffects.init(getApplicationContext());
            }
        });
    }

    public static UserStorage getStorage() {
        // Before onCreate runs, each call builds a new MockedStorage, so callers share no state
        // through it.
        if(mUserStorage == null){
            return new MockedStorage();
        }else{
            return mUserStorage;
        }
    }
}
