/*
 * Stand-in for Unity's engine view (com.unity3d.player.UnityPlayer), which no registry serves: a
 * plain View that the activity shows where the game would render. It runs no game; what the Java
 * side sends to the game's C# through UnitySendMessage is printed and kept, in order, so a run can
 * read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends View {
    public static Activity currentActivity;

    /** One message sent to a GameObject's method. */
    public static class Message {
        public final String gameObject;
        public final String method;
        public final String argument;

        Message(String gameObject, String method, String argument) {
            this.gameObject = gameObject;
            this.method = method;
            this.argument = argument;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + argument + ")";
        }
    }

    public static final List<Message> sent = new CopyOnWriteArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x1e, 0x22, 0x2b));
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        Message message = new Message(gameObject, method, argument);
        sent.add(message);
        System.out.println("UnitySendMessage " + message);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void quit() {
    }
}
