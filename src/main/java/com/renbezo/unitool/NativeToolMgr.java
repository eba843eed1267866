/*
 * Sends the user to the Play Store listing of com.android.vending through an ACTION_VIEW market
 * URI, started from UnityPlayer.currentActivity, which must already be set.
 */
package com.renbezo.unitool;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NativeToolMgr {
    private static final String TAG = "NativeToolMgr";

    // 打开Google Play商店自己的页面，让用户更新
    public static void DoOpenGooglePlay() {
        Log.d(TAG, "DoOpenGooglePlay...");
        Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.vending"));
        UnityPlayer.currentActivity.startActivity(intent);
    }
}
