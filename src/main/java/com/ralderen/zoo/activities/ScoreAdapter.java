/*
 * Draws leaderboard rows from Couchbase Lite query rows, reading name, score, user id, last update
 * time and a completion flag from each document's current revision. Rows are styled by who they
 * belong to: the current user is bold on white, challengers get a target icon instead of a rank,
 * stale players are faded, and finished players get a trophy. currentUserPosition is shared across
 * calls: it is set when the current user's row is drawn and read by later challenger rows.
 */
package com.ralderen.zoo.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.ralderen.zoo.R;
import com.ralderen.zoo.challenge.Challenges;
import com.ralderen.zoo.store.database.Player;
import com.ralderen.zoo.store.database.UserDatabase;

import java.util.List;
import java.util.Map;

public class ScoreAdapter extends ArrayAdapter<QueryRow> {
    private static final String TAG = ScoreAdapter.class.getSimpleName();

    /**
     * Maps challenger user ids to whether the challenge was accepted.
     */
    private final Map<String, Boolean> challengers;
    private Drawable mTrophyDrawable;
    /**
     * Fixed at construction, so row ages are measured against when the adapter was made.
     */
    public final long mCurrentTime;
    /**
     * Stays -1 until the current user's row has been drawn.
     */
    int currentUserPosition = -1;
    String currentUserId;

    public ScoreAdapter(Context context, int resource, int textViewResourceId,
                        List<QueryRow> objects) {
        super(context, resource, textViewResourceId, objects);
        currentUserId = UserDatabase.getId(context);
        challengers = new Challenges(context).getChallengers();
        mCurrentTime = System.currentTimeMillis();
        mTrophyDrawable = context.getResources().getDrawable(R.drawable.trophy);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only new views get a holder; recycled views reuse the one in their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.score_item, null);

            ViewHolder holder = new ViewHolder();
            holder.rankView = (TextView) convertView.findViewById(R.id.rank);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.scoreView = (TextView) convertView.findViewById(R.id.score);
            convertView.setTag(holder);
        }

        TextView rankView = ((ViewHolder) convertView.getTag()).rankView;
        TextView nameView = ((ViewHolder) convertView.getTag()).nameView;
        TextView scoreView = ((ViewHolder) convertView.getTag()).scoreView;

        QueryRow row = getItem(position);
        if (row != null) {
            SavedRevision revision = row.getDocument().getCurrentRevision();
            String username = (String) revision.getProperty(UserDatabase.NAME_KEY);
            Number score = (Number) revision.getProperty(UserDatabase.SCORE_KEY);
            String id = (String) revision.getProperty(UserDatabase.UID_KEY);
            Object updatedObj = revision.getProperty(UserDatabase.UPDATED_AT_KEY);
            // Update time may come back as Long or Double; anything else keeps 0, so the age
            // becomes mCurrentTime itself.
            Long lastUpdated = 0l;
            if (updatedObj instanceof Long) {
                lastUpdated = (Long) updatedObj;
            } else if (updatedObj instanceof Double) {
                lastUpdated = ((Double) updatedObj).longValue();
            }

            // Does user completed the game
            Object gameCompletedObj = revision.getProperty(UserDatabase.GAME_COMPLETED_KEY);
            boolean gameCompleted = false;
            if (gameCompletedObj instanceof Boolean) {
                gameCompleted = (Boolean) gameCompletedObj;
            }

            nameView.setText(username);
            scoreView.setText(String.valueOf(score.longValue()));
            // Clears strike-through first because a recycled view may still carry it from another
            // row.
            nameView.setPaintFlags(nameView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            // Highlight current player's result
            if (id.equals(currentUserId)) {
                convertView.setBackgroundColor(Color.WHITE);
                rankView.setTypeface(null, Typeface.BOLD);
                nameView.setTypeface(null, Typeface.BOLD);
                scoreView.setTypeface(null, Typeface.BOLD);
                currentUserPosition = position;
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                rankView.setTypeface(null, Typeface.NORMAL);
                nameView.setTypeface(null, Typeface.NORMAL);
                scoreView.setTypeface(null, Typeface.NORMAL);
            }

            // Is user a challenger
            if (challengers.keySet().contains(id)) {
                rankView.setText("");
                rankView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.target_thumb, 0, 0, 0);
                boolean accepted = challengers.get(id);
                if ((position > currentUserPosition &&
                        currentUserPosition != -1) ||
                        !accepted)
                    nameView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                // Ranks are one-based, so position 0 shows "1".
                rankView.setText(String.valueOf(position + 1));
                rankView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Mark active players
            long value = mCurrentTime - lastUpdated;
            // The MISSING threshold is checked first, so an age past it fades to 0.33 even though
            // it also passes PASSIVE.
            if (value > Player.MISSING) {
                convertView.setAlpha(0.33f);
            } else if (value > Player.PASSIVE) {
                convertView.setAlpha(0.66f);
            } else {
                convertView.setAlpha(1);
            }

            if (gameCompleted) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(mTrophyDrawable, null, null, null);
                nameView.setPadding(0, 0, 0, 0);
            } else {
                nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                // Padding is reset in both branches so recycled views do not keep the other style.
                nameView.setPadding(10, 0, 10, 0);
            }
        } else {
            Log.v(TAG, "Adapter size: " + getCount());
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView rankView;
        TextView nameView;
        TextView scoreView;
    }
}
