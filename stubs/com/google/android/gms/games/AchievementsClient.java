/* Stand-in for Google Play Games v2 (see PlayGames): the achievements' client. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AchievementsClient {
    public Task<Intent> getAchievementsIntent() {
        return PlayGames.whenSignedIn(() -> new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                .setPackage("com.google.android.play.games"));
    }

    public Task<Void> unlockImmediate(String achievementId) {
        return PlayGames.whenSignedIn(() -> {
            synchronized (PlayGames.achievements) {
                PlayGames.achievements.put(achievementId, Achievement.STATE_UNLOCKED);
            }
            return null;
        });
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return PlayGames.whenSignedIn(() -> {
            List<Achievement> loaded = new ArrayList<>();
            synchronized (PlayGames.achievements) {
                for (Map.Entry<String, Integer> entry : PlayGames.achievements.entrySet()) {
                    String id = entry.getKey();
                    int state = entry.getValue();
                    loaded.add(new Achievement() {
                        @Override public String getAchievementId() { return id; }
                        @Override public int getState() { return state; }
                    });
                }
            }
            return new AnnotatedData<>(new AchievementBuffer(loaded));
        });
    }
}
