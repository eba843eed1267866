/*
 * Drives BillingHelper's static entry points under Robolectric against the stub BillingClient,
 * which posts every answer to the main looper, so each step calls idle() before asserting. Results
 * are read back from ShadowLog: unityMessages parses the lines the stub UnityPlayer logs under the
 * tag Unity, and logged counts the lines of a tag that contain some text. Before each test, setUp
 * clears the inQuery and inPurchase flags and connects afresh. Answers the stub never gives, such
 * as paid purchases or failures, are fed by calling the callbacks of the INSTANCE object directly.
 */
package com.renbezo.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Each job through BillingHelper as Unity calls it; product ids differ, as its state is static. */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * The stub logs each Unity message as object.method: message, so stripping this prefix (object
     * UniToolMgr, method EyuBillingMsg) leaves the JSON.
     */
    private static final String TO_UNITY = "UniToolMgr.EyuBillingMsg: ";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Static flags survive between tests, and one test sets inQuery by hand.
        BillingHelper.inQuery = false;
        BillingHelper.inPurchase = false;
        BillingHelper.DoInit();
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, where the stub posts every answer; without it
        // no callback arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BillingHelper listener() {
        return ReflectionHelpers.getStaticField(BillingHelper.class, "INSTANCE");
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("").build();
    }

    // paid is set here, among the tests alone: the billing stand-in takes no payment
    private static Purchase paid(String sku, String token, boolean acknowledged) throws Exception {
        // Holds only the keys the stub Purchase reads, and its signature goes unchecked.
        JSONObject json = new JSONObject().put("productId", sku).put("purchaseToken", token)
                .put("purchaseState", Purchase.PurchaseState.PURCHASED).put("acknowledged", acknowledged);
        return new Purchase(json.toString(), "signature");
    }

    private static List<JSONObject> unityMessages() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            assertTrue(item.msg, item.msg.startsWith(TO_UNITY));
            messages.add(new JSONObject(item.msg.substring(TO_UNITY.length())));
        }
        return messages;
    }

    private static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void connectsAndReconnects() {
        assertTrue(BillingHelper.billCenter.IsReady());
        BillingHelper.OnDestroy();
        assertFalse(BillingHelper.billCenter.IsReady());
        // No idle is needed here, because the stub's startConnection marks the client connected at
        // once.
        BillingHelper.OnResume();
        assertTrue(BillingHelper.billCenter.IsReady());
        BillingHelper.OnDestroy();
        listener().onBillingServiceDisconnected();
        assertTrue(BillingHelper.billCenter.IsReady());
    }

    @Test
    public void supportsSubscriptions() {
        // The stub answers OK for every feature, so this checks only that OK reads as supported.
        assertTrue(BillingHelper.billCenter.IsSubscriptionsSupported());
    }

    @Test
    public void productDetailsAreQueriedOneAtATimeThenCached() throws Exception {
        assertNull(BillingHelper.DoGetPurchasesDetails("details_a", SkuType.INAPP));
        assertNull(BillingHelper.DoGetPurchasesDetails("details_b", SkuType.INAPP));
        idle();
        // details_b was asked for while the details_a query was in flight and got no answer, so it
        // still returns null.
        assertEquals("details_a", BillingHelper.DoGetPurchasesDetails("details_a", SkuType.INAPP).getSku());
        assertNull(BillingHelper.DoGetPurchasesDetails("details_b"));

        ShadowLog.reset();
        // A failed answer must still clear inQuery and send nothing to Unity.
        BillingHelper.inQuery = true;
        listener().onSkuDetailsResponse(result(BillingResponseCode.USER_CANCELED), null);
        idle();
        assertFalse(BillingHelper.inQuery);
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void unpaidPurchaseSendsCanceledToUnity() throws Exception {
        BillingHelper.DoPurchase("gold_unpaid");
        // One idle covers the detail query, the launch and the stub's posted USER_CANCELED answer.
        idle();
        assertEquals(1, logged("BillingClient", "launchBillingFlow: gold_unpaid"));
        JSONObject message = unityMessages().get(0);
        assertEquals(BillingResponseCode.USER_CANCELED, message.getInt("code"));
        // A canceled answer carries no purchase, so the key is absent.
        assertFalse(message.has("purchase"));
    }

    @Test
    public void unpaidSubscriptionSendsCanceledToUnity() throws Exception {
        BillingHelper.DoPurchaseSubscription("vip_unpaid");
        idle();
        assertEquals(1, logged("BillingClient", "launchBillingFlow: vip_unpaid"));
        assertEquals(BillingResponseCode.USER_CANCELED, unityMessages().get(0).getInt("code"));
    }

    @Test
    public void queriesOwnedPurchasesAndIgnoresAFailedAnswer() throws Exception {
        BillingHelper.DoQueryPurchases(SkuType.INAPP);
        idle();
        // The stub answers OK with an empty list, so success is logged and, as the final check
        // shows, nothing reaches Unity.
        assertEquals(1, logged("BillingHelper", "Query Purchases was successful."));

        // A non-OK answer is ignored even when it carries a purchase.
        listener().onQueryPurchasesResponse(
                result(BillingResponseCode.USER_CANCELED), List.of(paid("owned", "tok_owned", false)));
        idle();
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void paidPurchasesAreConsumedOrAcknowledgedOnce() throws Exception {
        BillingHelper.DoPurchase("gold_paid");
        idle();
        BillingHelper.DoPurchaseSubscription("vip_paid");
        idle();
        // Drops the two canceled messages from the launches, so get(0) below is the gold
        // purchase's message.
        ShadowLog.reset();

        Purchase gold = paid("gold_paid", "tok_gold", false);
        listener().onPurchasesUpdated(result(BillingResponseCode.OK), List.of(gold));
        idle();
        // An inapp purchase is consumed once, and the stub echoes its token back.
        assertEquals(1, logged("BillingHelper", "onConsumeResponse"));
        assertEquals(1, logged("BillingHelper", ",s: tok_gold"));
        JSONObject message = unityMessages().get(0);
        assertEquals(BillingResponseCode.OK, message.getInt("code"));
        assertEquals(gold.getOriginalJson(), message.getString("purchase"));

        // tok_vip is acknowledged and the already acknowledged tok_vip_old is skipped; nothing is
        // consumed, so the consume count stays at gold's one.
        listener().onPurchasesUpdated(result(BillingResponseCode.OK),
                List.of(paid("vip_paid", "tok_vip", false), paid("vip_paid", "tok_vip_old", true)));
        idle();
        assertEquals(1, logged("BillingHelper", "onConsumeResponse"));
        assertEquals(1, logged("BillingHelper", "onAcknowledgePurchaseResponse"));
        // The total of 3 is gold's 1 plus 1 per subscription purchase.
        assertEquals(3, unityMessages().size());
    }

    @Test
    public void consumesEachPurchaseOnDemand() throws Exception {
        BillingHelper.DoConsume(List.of(paid("a", "tok_a", false), paid("b", "tok_b", false)));
        idle();
        assertEquals(1, logged("BillingHelper", ",s: tok_a"));
        assertEquals(1, logged("BillingHelper", ",s: tok_b"));
    }

    @Test
    public void billingUnavailableOpensPlayStoreInsteadOfUnity() throws Exception {
        listener().onPurchasesUpdated(result(BillingResponseCode.BILLING_UNAVAILABLE), null);
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.android.vending", started.getDataString());
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void purchaseInFlowRefusesAnother() throws Exception {
        BillingHelper.DoPurchase("flow_gold");
        idle();
        // There is no idle before this call, so its flow is still open and inPurchase stays set.
        BillingHelper.DoPurchase("flow_gold");
        assertTrue(BillingHelper.inPurchase);
        // This call is refused while inPurchase is set, so the 2 launches and 2 canceled messages
        // come from the first two calls.
        BillingHelper.DoPurchase("flow_gold");
        idle();
        assertEquals(2, logged("BillingClient", "launchBillingFlow: flow_gold"));
        assertEquals(2, unityMessages().size());
    }
}
