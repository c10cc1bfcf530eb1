// Stand-in for the Unity engine's player: each message sent to Unity becomes one log line under
// the tag "UnitySendMessage", "gameObject.methodName: message", so that a run or a test can read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
