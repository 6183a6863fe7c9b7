package com.zalvovan.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The SDK's bridge to the game's C#: the activity Unity runs in, and answers to Unity handlers,
 * sent as JSON to the SDK's GameObject.
 */
public class NMGUnityPlayer {
    public static final String GAME_OBJECT = "NMGUnityManager";
    public static final String METHOD = "OnNMGMessage";

    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void sendMessage(NMGMessage message) {
        // The C# side must have a GameObject and a method with exactly these names, or the message
        // goes nowhere.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, message.toString());
    }
}
