package com.ralderen.zoo.challenge;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralderen.zoo.store.SharedPrefs;
import com.ralderen.zoo.store.database.Player;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *    Responsible for managing challenges
 *    (competition between players).
 */
public class Challenges {
    public static final int BONUS_FACTOR = 2;
    public static final int CHALLENGE_NOTIFICATION_ID = 984651;
    public static final String NOTIFICATION_INTENT_ACTION = "ChallengeNotificationAction";
    private SharedPreferences mPrefs;

    public Challenges(Context context) {

        mPrefs = context.getSharedPreferences(
                SharedPrefs.CHALLENGERS, Context.MODE_PRIVATE);
    }

    /**
     * Orders players by descending score, with null scores placed after every scored player.
     */
    public static Comparator<Player> getComparator() {
        return new Comparator<Player>() {
            @Override
            public int compare(Player leftPlayer, Player rightPlayer) {
                int retval = 0;
                Integer left = leftPlayer.score;
                Integer right = rightPlayer.score;

                // Two null scores compare equal, so their relative order is left to the sort.
                if (left == null) {
                    retval = (right == null) ? 0 : 1;
                } else if (right == null) {
                    retval = (left == null) ? 0 : -1;
                } else {
                    // Operands are swapped so that higher scores sort first, e.g. 90 before 40.
                    retval = right.compareTo(left);
                }
                return retval;
            }
        };
    }

    public void addChallenger(Player player) {
        // The player ID is the preference key; re-adding an existing challenger just sets it back
        // to active.
        mPrefs.edit().putBoolean(player.id, true).apply();
    }

    /**
     * The entry is kept with false rather than removed, so the ID stays known but inactive.
     */
    public void deactivateChallenger(String playerId) {
        mPrefs.edit().putBoolean(playerId, false).apply();
    }

    /**
     * Every entry in this preferences file is expected to be a Boolean, since only the two methods
     * above write to it.
     */
    public Map<String, Boolean> getChallengers() {
        return (Map<String, Boolean>) mPrefs.getAll();
    }

    /**
     * Returns the ID of the first active challenger ranked below the local player, or an empty
     * string when there is none.
     */
    public String isChallengerDefeated(List<Player> leaderboard,
                                       String playerId) {
        String challenger = "";
        Map<String, Player> playersBelow = getPlayersBelow(leaderboard, playerId);
        Map<String, Boolean> challengers = getChallengers();
        for (String id : challengers.keySet()) {
            boolean belowMe = playersBelow.containsKey(id);
            // Unboxing here would throw if a non-Boolean or null value were stored under the key.
            boolean active = challengers.get(id);
            if (belowMe && active) {
                challenger = id;
                break;
            }
        }
        return challenger;
    }

    /**
     * Returns the players ranked above the local player (excluding the local player).
     *
     * @param leaderboard list of all the players (sorted)
     * @param playerId    local player's ID
     * @return a map of playerId key -> Player value
     */
    public static Map<String, Player> getPlayersAbove(List<Player> leaderboard,
                                                      String playerId) {
        // LinkedHashMap keeps leaderboard order, top first; if the ID is absent, every player ends
        // up in the map.
        Map<String, Player> aboveMap = new LinkedHashMap<String, Player>();
        for (int i = 0; i < leaderboard.size(); i++) {
            Player player = leaderboard.get(i);
            if (playerId.equals(player.id))
                break;
            aboveMap.put(player.id, player);
        }
        return aboveMap;
    }

    /**
     * Returns the players ranked below the local player (excluding the local player),
     * starting from the bottom of the leaderboard.
     *
     * @param leaderboard list of all the players (sorted)
     * @param playerId    local player's ID
     * @return a map of playerId key -> Player value
     */
    public static Map<String, Player> getPlayersBelow(List<Player> leaderboard,
                                                      String playerId) {

        Map<String, Player> belowMap = new LinkedHashMap<String, Player>();
        // Walks from the bottom up, so the map iterates lowest ranked first; an absent ID yields
        // every player.
        for (int i = leaderboard.size() - 1; i >= 0; i--) {
            Player player = leaderboard.get(i);
            if (playerId.equals(player.id))
                break;
            belowMap.put(player.id, player);
        }
        return belowMap;
    }
}
