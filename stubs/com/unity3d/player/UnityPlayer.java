// Stand-in for Unity's UnityPlayer: the engine is not part of this project. It only logs each
// message that the game's GameObject would receive, so a run or a test can see it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Logs only; Unity delivers the message to the GameObject.
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
