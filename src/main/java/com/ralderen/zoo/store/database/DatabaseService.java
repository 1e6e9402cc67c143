/*
 * Bound service that hands clients the app's UserStorage directly through a local binder. If
 * obtaining the shared storage throws a RuntimeException, it logs the error and falls back to
 * MockedStorage. When the service is destroyed it stops syncing and closes that storage.
 */
package com.ralderen.zoo.store.database;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ralderen.zoo.PuzzleApp;

public class DatabaseService extends Service {
    private static final String TAG = DatabaseService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();

    UserStorage storage;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            storage = PuzzleApp.getStorage();
        } catch (RuntimeException e) {
            Log.e(TAG, "Unexpected database initialization exception. Will use mocked storage.", e);
            Crashlytics.logException(e);
            storage = new MockedStorage();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        storage.stopSync();
        storage.close();
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the storage object rather than the service, and null before onCreate has run.
         */
        public UserStorage getService() {
            return DatabaseService.this.storage;
        }
    }
}
