/*
 * Each frame runs one Unity-side call, then drains the main looper so the stub's posted answers,
 * and the Unity messages they cause, print before the next call. The calls run in a fixed order:
 * connect, buy each inapp id, buy each subscription id, query both owned lists, then close.
 */
package com.renbezo.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part for the plug-in under Robolectric, the Android host, and shows
 * every log line and every message that reaches Unity. Not a test: it asserts nothing.
 * mvn -B test -Dtest=UnityHostExample [-Dinapp=id,id...] [-Dsubs=id,id...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static void frame(Runnable unityCall) {
        unityCall.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        // Set first so that every log line, Unity messages included, prints to standard output.
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        frame(BillingHelper::DoInit);
        // Ids come from a comma-separated property, e.g. -Dinapp=a,b buys a then b; gold_100 is
        // used when the property is unset.
        for (String sku : System.getProperty("inapp", "gold_100").split(",")) {
            frame(() -> BillingHelper.DoPurchase(sku));
        }
        for (String sku : System.getProperty("subs", "vip_month").split(",")) {
            frame(() -> BillingHelper.DoPurchaseSubscription(sku));
        }
        frame(() -> BillingHelper.DoQueryPurchases(BillingClient.SkuType.INAPP));
        frame(() -> BillingHelper.DoQueryPurchases(BillingClient.SkuType.SUBS));
        frame(BillingHelper::OnDestroy);
    }
}
