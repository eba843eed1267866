// Stand-in for Unity's player, the host program that loads this plug-in; no registry here serves Unity.
// It logs each message that would reach a GameObject under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /**
     * Null unless assigned, while real Unity sets it.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
