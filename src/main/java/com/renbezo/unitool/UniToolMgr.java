/*
 * Passes a method name and string payload to Unity's GameObject UniToolMgr via UnitySendMessage,
 * so every caller shares that one receiver.
 */
package com.renbezo.unitool;

import com.unity3d.player.UnityPlayer;

public class UniToolMgr {
    // Unity里接收消息的GameObject
    private static final String GAME_OBJECT_NAME = "UniToolMgr";

    public static void SendMessageToUnity(String methodName, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, methodName, message);
    }
}
