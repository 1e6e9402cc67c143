/*
 * Shows a leaderboard of player documents taken from a bound database service and keeps it current
 * through a live query. onStart binds to DatabaseService. On connection the fragment writes the
 * local total score, current level and game-completed flag to the user storage, starts a live
 * query over the by-id view, starts replication, and gives a sorted player list to an optional
 * PlayersListener. Each live-query change rebuilds the adapter on the UI thread with recently
 * active players who have a positive score, plus others while fewer than five rows are listed,
 * sorted by score from high to low; two seconds later the list scrolls to the user's row. onStop
 * unbinds, stops the query and cancels the pending scroll.
 */
package com.ralderen.zoo.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.jaredrummler.android.device.DeviceName;
import com.ralderen.zoo.R;
import com.ralderen.zoo.challenge.Challenges;
import com.ralderen.zoo.store.PuzzleStore;
import com.ralderen.zoo.store.ScoreStorage;
import com.ralderen.zoo.store.SharedPrefs;
import com.ralderen.zoo.store.database.DatabaseException;
import com.ralderen.zoo.store.database.DatabaseService;
import com.ralderen.zoo.store.database.Player;
import com.ralderen.zoo.store.database.UserDatabase;
import com.ralderen.zoo.store.database.UserStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LeaderboardFragment extends ListFragment {

    private static final String TAG = LeaderboardFragment.class.getSimpleName();
    /**
     * Set from the user storage on connection; compared with each document's UID_KEY to find the
     * user's own row.
     */
    private String mUserId;
    private FragmentManager mFragmentManager;
    private SharedPreferences mGameCompletedPrefs;
    private PlayersListener mPlayersListener;
    /**
     * Holds a query only from a successful connection until onStop.
     */
    private LiveQuery liveQuery;
    /**
     * Lower bound used when topping up the list with rows that fail the activity filter.
     */
    private static final int MIN_PLAYERS = 5;

    UserStorage userStorage;

    /**
     * mBound is true only while connected. mBindRequested records that bindService accepted the
     * request, and that flag alone decides whether onStop unbinds.
     */
    private boolean mBound = false;
    private boolean mBindRequested = false;

    /**
     * Posts the delayed scroll; onStop removes any pending post.
     */
    private Handler mHandler = new Handler();
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.v(TAG, "Connected to service");

            // We've bound to LocalService, cast the IBinder and get LocalService instance
            DatabaseService.LocalBinder binder = (DatabaseService.LocalBinder) service;
            // From here on, userStorage is the service instance, and share() and the click
            // handling depend on it.
            userStorage = binder.getService();
            mBound = true;

            // initialize the user id upon binding to the service
            mUserId = userStorage.getId();

            // only update user's info if there is a context
            if (getActivity() != null) {
                // The local total score always replaces the stored one, while level and completion
                // are written only when they differ.
                ScoreStorage scoreStorage = new ScoreStorage(getActivity());
                int newScore = scoreStorage.getTotalScore();
                int existingScore = userStorage.getScore();
                userStorage.setScore(newScore);
                int newLevel = PuzzleStore.getInstance(getActivity()).getCurrentLevel();
                if (newLevel != userStorage.getLevel()) {
                    userStorage.setLevel(newLevel);
                }

                // Reads the "game-completed" flag from the preferences opened in
                // onActivityCreated; it counts as false if it was never written.
                boolean isGameCompleted = mGameCompletedPrefs.getBoolean("game-completed", false);
                if (isGameCompleted != userStorage.isGameCompleted()) {
                    userStorage.setGameCompleted(isGameCompleted);
                }
            } else {
                Log.w(TAG, "Can't access storage without context. Score will not be uploaded.");
            }

            // The live query is created on bind; onStop stops it and clears the field, so a later
            // bind starts a new one.
            if (liveQuery == null) {
                // If getView throws, view stays null and no live query starts, so the list stays
                // empty until a later connection.
                View view = null;
                try {
                    view = userStorage
                            .getView(UserDatabase.VIEW_GET_BY_ID);
                } catch (DatabaseException e) {
                    Log.w(TAG, e);
                }
                if (view != null) {
                    Log.v(TAG, "Starting live query");
                    // The listener is attached before start(), so the first result set goes
                    // through changeListener like every later one.
                    liveQuery = view.createQuery().toLiveQuery();
                    liveQuery.addChangeListener(changeListener);
                    liveQuery.start();
                }
            }
            // Replication is started on every connection, not only the first.
            userStorage.startReplicationSyncWithBasicAuth();
            List<Player> players = userStorage.getAllPlayers();
            // This list is ordered by the Challenges comparator, which is separate from the score
            // sort applied to the adapter.
            Collections.sort(players, Challenges.getComparator());
            if (mPlayersListener != null) {
                mPlayersListener.onPlayersLoaded(players);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.v(TAG, "Disconnected from service");
            mBound = false;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must run before onStart binds, because onServiceConnected reads these preferences.
        mGameCompletedPrefs = getActivity().getSharedPreferences(SharedPrefs.GAME_COMPLETED,
                        Context.MODE_PRIVATE);
        // Taken once per activity creation, so inactivity and "days since played" are measured
        // against this moment and not against the time of each refresh.
        mCurrentTime = System.currentTimeMillis();
        ArrayList<QueryRow> scores = new ArrayList<>();
        // Starts empty; the live-query listener fills it.
        setListAdapter(new ScoreAdapter(getActivity(), R.layout.score_item, R.id.label, scores));
        mFragmentManager = getFragmentManager();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), DatabaseService.class);
        // bindService returns true when the binding request was accepted, even before
        // onServiceConnected runs.
        mBindRequested = getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbind from the service
        if (mBindRequested) {
            // Unbound whenever the bind was accepted, connected yet or not; unbinding a never-bound
            // connection throws.
            getActivity().unbindService(mConnection);
            mBindRequested = false;
            mBound = false;
        }
        if (liveQuery != null) {
            liveQuery.removeChangeListener(changeListener);
            liveQuery.stop();
            liveQuery = null;
        }
        // Keeps a pending scroll from touching the list after the fragment has stopped.
        mHandler.removeCallbacks(scrollRunnable);
    }

    @Override
    public void onListItemClick(ListView l, android.view.View v, int position, long id) {
        // Name, level and timestamp are all read from the current revision of the clicked row's
        // document.
        QueryRow selectedRow = getAdapter().getItem(position);
        String selectedId = (String) selectedRow.getDocument().getCurrentRevision().getProperty(UserDatabase.UID_KEY);
        // check if it's own name
        if (mBound) {
            if (selectedId.equals(mUserId)) {
                // show editing dialog
                String name = (String) selectedRow.getDocument().getCurrentRevision().getProperty(UserDatabase.NAME_KEY);
                // remove previous dialog if exists
                Fragment dialogFragment = mFragmentManager.findFragmentByTag("dialog");
                FragmentTransaction dialogTransaction = mFragmentManager.beginTransaction();
                if (dialogFragment != null) {
                    dialogTransaction.remove(dialogFragment);
                }
                dialogTransaction.addToBackStack(null);

                // Clicking your own row opens EditNameDialog with the current name filled in.
                Intent dialogIntent = new Intent(getActivity(), EditNameDialog.class);
                dialogIntent.putExtra(EditNameDialog.NAME, name);
                startActivity(dialogIntent);
            } else {
                // show the player's level and when the player played the last time
                Object currentLevelObject = selectedRow.getDocument().getCurrentRevision().getProperty(UserDatabase.LEVEL_KEY);
                Integer currentLevelInteger = null;
                if (currentLevelObject instanceof Integer) {
                    currentLevelInteger = (Integer) currentLevelObject;
                }

                // The timestamp may be a Long or a Double; any other type leaves 0, which makes
                // the player count as last seen long ago.
                Object lastPlayedObject = selectedRow.getDocument().getCurrentRevision().getProperty(UserDatabase.UPDATED_AT_KEY);
                Long lastPlayed = 0L;
                if (lastPlayedObject instanceof Long) {
                    lastPlayed = (Long) lastPlayedObject;
                } else if (lastPlayedObject instanceof Double) {
                    lastPlayed = ((Double) lastPlayedObject).longValue();
                }
                // 86,400,000 ms per day. The integer division truncates, so 3.9 days gives 3; 0
                // shows "today", 1 to 21 shows the count, and 22 or more shows "long ago".
                long millisecondsInDay = 24 * 3600 * 1000;
                int daysSinceUpdate = (int) ((mCurrentTime - lastPlayed) / millisecondsInDay);
                StringBuilder messageBuilder = new StringBuilder();
                if (currentLevelInteger != null) {
                    messageBuilder.append(getResources().getString(R.string.playing_level) + " " +
                            currentLevelInteger + " - ");
                }
                messageBuilder.append(getResources().getString(R.string.last_played));
                if (daysSinceUpdate == 0) {
                    messageBuilder.append(" " + getResources().getString(R.string.last_played_today));
                } else if (daysSinceUpdate <= 21) {
                    messageBuilder.append(" " + daysSinceUpdate + " " +
                            getResources().getString(R.string.last_played_days));
                } else {
                    messageBuilder.append(" " + getResources().getString(R.string.last_played_long_ago));
                }
                Toast.makeText(getActivity(), messageBuilder.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        // The super call runs whether or not the service is bound, so clicks before connection do
        // nothing else.
        super.onListItemClick(l, v, position, id);
    }


    private ArrayAdapter<QueryRow> getAdapter() {
        // This unchecked cast relies on the list adapter being the QueryRow ScoreAdapter installed
        // in onActivityCreated.
        return (ArrayAdapter<QueryRow>) getListAdapter();
    }

    LiveQuery.ChangeListener changeListener = new LiveQuery.ChangeListener() {
        @Override
        public void changed(final LiveQuery.ChangeEvent event) {
            // Adapter changes must happen on the UI thread, so the rebuild is posted there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayAdapter<QueryRow> adapter = getAdapter();
                    // Each change clears the whole list and rebuilds it from the event's rows.
                    adapter.clear();
                    for (Iterator<QueryRow> it = event.getRows(); it.hasNext(); ) {
                        QueryRow row = it.next();
                        // sanity check
                        if (row != null && row.getDocument() != null && row.getDocument().getCurrentRevision() != null) {
                            // the timestamp may come as Double or as Long
                            Object lastPlayedObject = row.getDocument().getCurrentRevision().getProperty(UserDatabase.UPDATED_AT_KEY);
                            Long lastPlayed = null;
                            if (lastPlayedObject instanceof Long) {
                                lastPlayed = (Long) lastPlayedObject;
                            } else if (lastPlayedObject instanceof Double) {
                                lastPlayed = ((Double) lastPlayedObject).longValue();
                            }
                            Object scoreObject = row.getDocument().getCurrentRevision().getProperty(UserDatabase.SCORE_KEY);
                            // The score may be a Long, Integer or Double; any other type leaves it
                            // null, and the row is skipped.
                            Long score = null;
                            if (scoreObject instanceof Long) {
                                score = (Long) scoreObject;
                            } else if (scoreObject instanceof Integer) {
                                score = ((Integer) scoreObject).longValue();
                            } else if (scoreObject instanceof Double) {
                                score = ((Double) scoreObject).longValue();
                            }
                            if (lastPlayed != null && score != null) {
                                // Rows are kept if the player was seen within Player.INACTIVE of
                                // mCurrentTime and has a positive score. Other rows are added only
                                // while the list has fewer than five, in query order. For example,
                                // if the first three rows are inactive, all three go in, and an
                                // inactive row later on goes in only if the list is still short.
                                if (mCurrentTime - lastPlayed < Player.INACTIVE && (score > 0)) {
                                    adapter.add(row);
                                } else if (adapter.getCount() < MIN_PLAYERS) {
                                    adapter.add(row);
                                }
                            }
                        }
                    }

                    // sort adapter
                    adapter.sort(new Comparator<QueryRow>() {
                        @Override
                        public int compare(QueryRow lhs, QueryRow rhs) {
                            // The score may be stored as Integer, Long or Double, the forms
                            // accepted by the filter above.
                            Number leftScore = (Number) lhs.getDocument().getCurrentRevision().getProperty(UserDatabase.SCORE_KEY);
                            Number rightScore = (Number) rhs.getDocument().getCurrentRevision().getProperty(UserDatabase.SCORE_KEY);

                            if (leftScore == null) {
                                return rightScore != null ? 1 : 0;
                            } else if (rightScore == null) {
                                return leftScore != null ? -1 : 0;
                            } else {
                                // Arguments are reversed for a high-to-low order, and a null score
                                // sorts after any number.
                                return Long.compare(rightScore.longValue(), leftScore.longValue());
                            }
                        }
                    });
                    // After the refresh, one more scroll is posted to run 2000 ms later.
                    adapter.notifyDataSetChanged();

                    // let it soak for a while and scroll to the player's position
                    mHandler.postDelayed(scrollRunnable, 2000);

                }
            });
        }
    };


    Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // scroll to the user's position in the list
            for (int i = 0; i < getAdapter().getCount(); i++) {
                QueryRow item = getAdapter().getItem(i);
                String id = (String) item.getDocument().getCurrentRevision().getProperty(UserDatabase.UID_KEY);
                if (id != null && id.equals(mUserId)) {
                    try {
                        // smoothScrollToPosition only makes the target visible, so aiming about
                        // half a screen past the row brings it nearer the middle when scrolling
                        // down. For example, row 20 with 8 visible children targets 23.
                        // getListView throws IllegalStateException if the list view does not exist
                        // yet.
                        int visibleRawNumber = getListView().getChildCount();
                        // heavy workaround here!
                        getListView().smoothScrollToPosition(i + visibleRawNumber / 2 - 1);
                    } catch (IllegalStateException ise) {
                        Log.e(TAG, ise.getMessage(), ise);
                    }
                    break;
                }
            }

            // hint to edit the name if it's still the device name
            String deviceName = "unavailable";
            // When unbound, the placeholder "unavailable" is compared instead of a stored name.
            if (mBound) {
                deviceName = userStorage.getName();
            }
            String deviceManufacturer = DeviceName.getDeviceName();
            // The hint appears when the stored name equals DeviceName.getDeviceName().
            if (deviceManufacturer.equals(deviceName)) {
                Toast.makeText(getActivity(), R.string.edit_name_hint, Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Set in onActivityCreated; used as "now" for both the activity filter and the click message.
     */
    public long mCurrentTime;

    /**
     * Does nothing unless connected. The text is built as prefix, score, suffix, the player name
     * when it differs from the device name, then the link label and address. It is sent as
     * text/plain through a chooser, and the share is logged.
     */
    void share() {
        if (mBound && userStorage != null) {
            String shareAppName = getResources().getString(R.string.share_app_name);
            String prefixText = getResources().getString(R.string.share_score_text_prefix);
            String suffixText = getResources().getString(R.string.share_score_text_suffix);
            String applicationLink = getResources().getString(R.string.share_link_text);
            StringBuilder text = new StringBuilder();
            text.append(prefixText)
                    .append(" " + userStorage.getScore() + " ")
                    .append(suffixText);
            String userName = DeviceName.getDeviceName();
            // The name is appended only if it differs from the device name.
            if (!userName.equals(userStorage.getName())) {
                // if name is different than device maker, add it as well
                text.append(", " + userStorage.getName());
            }
            text.append("!")
                .append("\n")
                .append(applicationLink)
                .append(": ")
                .append("https://goo.gl/d1cKK2");

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareAppName);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_dialog_title)));
            Answers.getInstance().logShare(new ShareEvent());
        }
    }

    /**
     * Receives the players sorted by the Challenges comparator, once per service connection.
     */
    interface PlayersListener {
        void onPlayersLoaded(List<Player> players);
    }

    /**
     * Must be set before the service connects to receive that connection's list.
     */
    public void setChallengeListener(PlayersListener playersListener) {
        mPlayersListener = playersListener;
    }
}
