/* Stand-in for Google Play Games v2 (see PlayGames): the signed-in player. */
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();
}
