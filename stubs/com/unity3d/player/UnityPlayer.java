/*
 * Stand-in for the Unity engine's UnityPlayer: it holds the current activity and, in place of the
 * game's scripts, hands each message on to the log (tag "Unity") and to standard output.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        String message = gameObject + " " + method + " " + arg;
        Log.i("Unity", message);
        System.out.println("UnitySendMessage: " + message);
    }
}
