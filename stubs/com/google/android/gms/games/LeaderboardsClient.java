/* Stand-in for Google Play Games v2 (see PlayGames): the leaderboards' client. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
    public Task<Intent> getAllLeaderboardsIntent() {
        return PlayGames.whenSignedIn(() -> new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS")
                .setPackage("com.google.android.play.games"));
    }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        return PlayGames.whenSignedIn(() -> {
            PlayGames.scores.merge(leaderboardId, score, Math::max);
            return null;
        });
    }
}
