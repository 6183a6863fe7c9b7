/* Stand-in for Google Play Games v2 (see PlayGames): the players' client. */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    public Task<Player> getCurrentPlayer() {
        return PlayGames.whenSignedIn(() -> PlayGames.player);
    }
}
