/*
 * Stand-in for Google Play Games v2 (com.google.android.gms.games), a sign-in service that no
 * registry serves. It keeps the games state of one device: who is signed in (nobody, unless a test
 * signs a player in with signIn), the achievements with their states, the submitted scores. Every
 * call of a player who is not signed in fails with SIGN_IN_REQUIRED, as the service answers.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayGames {
    static volatile Player player;
    /** Achievement id to its state (Achievement.STATE_*), in the game's order. */
    public static final Map<String, Integer> achievements = new java.util.LinkedHashMap<>();
    public static final Map<String, Long> scores = new ConcurrentHashMap<>();

    private PlayGames() {
    }

    public static void signIn(String playerId) {
        player = () -> playerId;
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    /** The answer of a signed-in player, or SIGN_IN_REQUIRED. */
    static <T> Task<T> whenSignedIn(Callable<T> answer) {
        if (player == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        try {
            return Tasks.forResult(answer.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
