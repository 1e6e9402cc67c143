/*
 * Checks the ranking rules in Challenges on a four-player list: the sort order, the split into
 * players above and below the device's id, and which stored challenger counts as defeated, using
 * flags the test writes straight into the challengers preferences file.
 */
package com.ralderen.zoo.challenge;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.ralderen.zoo.Harness;
import com.ralderen.zoo.store.database.Player;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChallengesTest extends Harness {

    /** Rule: ranking best first, players above and below (bottom first), the defeated active challenger. */
    @Test
    public void ranksBestFirstAndFindsActiveChallengerBelow() {
        // Scores are given out of order so the sort has work to do. DEVICE_ID, at 50, should rank
        // second of four.
        List<Player> board = new ArrayList<>(Arrays.asList(
                player("low", 10), player("top", 90), player(DEVICE_ID, 50), player("mid", 30)));
        board.sort(Challenges.getComparator());
        assertEquals("[top, " + DEVICE_ID + ", mid, low]", ids(board));
        assertEquals("[top]", Challenges.getPlayersAbove(board, DEVICE_ID).keySet().toString());
        // Players below come back lowest first, as [low, mid] shows, and only top is above.
        assertEquals("[low, mid]", Challenges.getPlayersBelow(board, DEVICE_ID).keySet().toString());

        Challenges challenges = new Challenges(RuntimeEnvironment.getApplication());
        SharedPreferences stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.ralderen.zoo.challengers", 0);
        // top ranks above the device and mid is stored false, so neither counts, and no challenger
        // is found.
        stored.edit().putBoolean("top", true).putBoolean("mid", false).commit();
        assertEquals("", challenges.isChallengerDefeated(board, DEVICE_ID));
        stored.edit().putBoolean("low", true).commit();
        // Once low, who ranks below the device, is stored true, that player's id is returned.
        assertEquals("low", challenges.isChallengerDefeated(board, DEVICE_ID));
    }

    private static Player player(String id, int score) {
        Player player = new Player();
        player.id = id;
        player.score = score;
        return player;
    }

    private static String ids(List<Player> players) {
        List<String> ids = new ArrayList<>();
        for (Player player : players) {
            ids.add(player.id);
        }
        return ids.toString();
    }
}
