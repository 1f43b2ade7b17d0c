/*
 * Stand-in for Unity's UnityPlayer: Unity, the host that loads this plug-in, is not part of this
 * project. It holds only what the plug-in calls. It is on the compile and test class paths and is
 * left out of the plug-in's jar, where the game's own Unity classes take its place.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** The game's activity; the host sets it. */
    public static Activity currentActivity;

    /** Unity would call the method on the named game object; here the message is logged. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
