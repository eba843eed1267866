/*
 * Exposes static entry points for Unity to buy in-app products and subscriptions, and receives
 * every billing callback on its one INSTANCE. A purchase first looks up cached product details; on
 * a miss it starts a detail query, and onSkuDetailsResponse caches the results and retries the
 * purchase. The static inQuery and inPurchase flags reject overlapping queries and purchases. Each
 * purchase result is consumed or acknowledged by product type, then sent to Unity as JSON on the
 * main thread. DoInit must run before the other calls, while OnResume and OnDestroy open and close
 * the connection.
 */
package com.renbezo.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;
import com.renbezo.billing.model.BillingCallBackMsg;
import com.renbezo.unitool.NativeToolMgr;
import com.renbezo.unitool.UniToolMgr;
import com.renbezo.unitool.utils.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper implements BillListener {

    private static final String TAG = "BillingHelper";

    private static Activity sActivity = null;

    /**
     * The single listener handed to the billing client; its callbacks read and change the static
     * state below.
     */
    private static final BillingHelper INSTANCE = new BillingHelper();

    public static final BillCenter billCenter = new BillCenter();
    /**
     * Set when a detail query is sent and cleared in onSkuDetailsResponse; while set, detail
     * lookups return null and start no new query.
     */
    public static boolean inQuery = false;
    /**
     * Holds whether the purchase sheet was launched and is cleared when any purchase update
     * arrives, so only one purchase flow runs at a time.
     */
    public static boolean inPurchase = false;
    /**
     * Product details keyed by product id; entries are never replaced or removed.
     */
    private static Map<String, SkuDetails> skuDetailMap = new HashMap<>();


    /**
     * Does nothing when Unity has no current activity, which leaves billCenter without a client.
     */
    public static void DoInit() {
        sActivity = UnityPlayer.currentActivity;
        if (sActivity != null) {
            billCenter.DoInit(sActivity, INSTANCE);
            OnResume();
        }
    }

    /**
     * Returns cached details, or null in two cases: a query is already running, or nothing is
     * cached, in which case a query for this id is started. Example: a first DoPurchase for id a
     * gets null here and sends a query, and the purchase resumes in onSkuDetailsResponse.
     */
    public static SkuDetails DoGetPurchasesDetails(String productId, String productType) {
        if (inQuery) {
            Log.d(TAG, "DoGetPurchasesDetails Failed:" + productId + ", App In Query, Try Later");
            return null;
        }

        Log.d(TAG, "DoGetPurchasesDetails:" + productId);
        SkuDetails item = DoGetPurchasesDetails(productId);
        if (item != null) {
            return item;
        }
        Log.d(TAG, "DoQueryProductDetails:" + productId);
        inQuery = true;
        billCenter.DoQueryProductDetails(productId, productType);
        return null;
    }

    public static SkuDetails DoGetPurchasesDetails(String productId) {
        if (skuDetailMap.containsKey(productId) == false) {
            return null;
        }
        return skuDetailMap.get(productId);
    }

    /**
     * Stores every returned detail under its own sku; a null or empty list is only logged.
     */
    public static void DoSetPurchasesDetails(List<SkuDetails> skuDetailsList) {
        if (null != skuDetailsList && skuDetailsList.size() > 0) {
            for (SkuDetails skuDetails : skuDetailsList) {
                DoSetPurchasesDetails(skuDetails.getSku(), skuDetails);
            }
        } else {
            Log.e(TAG, "没有查询到相关产品~~~~");
            return;
        }
    }

    /**
     * The first details stored for an id are kept and later ones are ignored.
     */
    public static void DoSetPurchasesDetails(String productId, SkuDetails skuDetails) {
        if (skuDetailMap.containsKey(productId)) {
            return;
        }
        skuDetailMap.put(productId, skuDetails);
    }

    public static void OnResume() {
        Log.d(TAG, "OnResume...");
        billCenter.DoStartConnect();
    }

    public static void OnDestroy() {
        Log.d(TAG, "OnDestroy...");
        billCenter.DoDispose();
    }

    //自动消耗商品
    private void DoAutoConsume(Purchase purchase) {
        // Only purchases in the PURCHASED state are handled, so a pending purchase is left for a
        // later update.
        if (purchase == null) {
            return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        // Only the first sku decides the product; without cached details for it, the purchase is
        // neither consumed nor acknowledged.
        String productId = purchase.getSkus().get(0);
        SkuDetails skuDetail = DoGetPurchasesDetails(productId);
        if (skuDetail == null) {
            return;
        }
        // Subscriptions are acknowledged and kept, and everything else is consumed so it can be
        // bought again.
        if (skuDetail.getType().equals(BillingClient.SkuType.SUBS)) {
            DoAcknowledgePurchase(purchase);
        } else {
            DoConsume(purchase);
        }
    }

    public static void DoConsume(Purchase p) {
        billCenter.DoConsume(p);
    }

    public static void DoConsume(List<Purchase> purchases) {
        billCenter.DoConsume(purchases);
    }

    public static void DoAcknowledgePurchase(Purchase p) {
        billCenter.DoAcknowledgePurchase(p);
    }

    public static void DoQueryPurchases(String type) {
        billCenter.DoQueryPurchases(type);
    }

    /**
     * On a cache miss the query is sent as INAPP, and the answer later calls DoPurchase or
     * DoPurchaseSubscription again according to the type returned.
     */
    public static void DoPurchase(String sku) {

        if (inPurchase) {
            Log.d(TAG, "purchase sku Failed = " + sku + ", App In Purchase Flow Now!");
            return;
        }

        Log.d(TAG, "purchase sku = " + sku);

        SkuDetails skuDetails = DoGetPurchasesDetails(sku, BillingClient.SkuType.INAPP);
        if (skuDetails == null) {
            return;
        }
        // Stays false when the sheet fails to launch, so another purchase can be tried right away.
        inPurchase = billCenter.DoPurchase(skuDetails);
    }

    public static void DoPurchaseSubscription(String sku) {
        if (inPurchase) {
            Log.d(TAG, "purchase sku Failed = " + sku + ", App In Purchase Flow Now!");
            return;
        }

        Log.d(TAG, "purchaseSubscription sku = " + sku);
        SkuDetails skuDetails = DoGetPurchasesDetails(sku, BillingClient.SkuType.SUBS);
        if (skuDetails == null) {
            Log.e(TAG, "purchase error: can not found this sku" + sku);
            return;
        }

        inPurchase = billCenter.DoPurchase(skuDetails);
    }

    //////////////////////////////////////////////////////////////////////////
    //查询商品细节回调
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult,
                                     List<SkuDetails> skuDetailsList) {
        // Cleared before anything else, so a failed query does not block later lookups.
        inQuery = false;
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {

            Log.d(TAG, "查询商品成功");
            //保存所有查询到的商品数据
            DoSetPurchasesDetails(skuDetailsList);

            // Only the first returned product is bought, even when the query named several ids.
            SkuDetails queryProduct = skuDetailsList.get(0);
            // The retry is skipped if a purchase started while the query ran.
            if (inPurchase || queryProduct == null) {
                Log.d(TAG, "purchase sku Failed = " + queryProduct + ", App In Purchase Flow Now!");
                return;
            }
            Log.d(TAG, "查询商品成功：" + queryProduct);
            Log.d(TAG, "查询商品成功：" + queryProduct.getType());
            //如果是订阅的话
            if (queryProduct.getType().equals(BillingClient.SkuType.SUBS)) {
                DoPurchaseSubscription(queryProduct.getSku());
            } else {
                DoPurchase(queryProduct.getSku());
            }
        } else {
            // A failed or empty query is only logged, and Unity receives no message about it.
            String debugMessage = billingResult.getDebugMessage();
            Log.e(TAG, "查询商品失败 code = " + code + ", msg = " + debugMessage);
            OnFail(debugMessage);
        }

    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.e(TAG, "连接到GooglePay失败，请重试");
        // Reconnects at once through OnResume.
        OnResume();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        // A failed setup is only logged and no retry is scheduled here.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "onBillingSetupFinished Failed: " + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Query Purchases was failed: result code (" + billingResult.getResponseCode() + ") was bad - quitting");
            return;
        } else {
            Log.d(TAG, "Query Purchases was successful.");
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Owned purchases take the same path as new ones, so a purchase left unconsumed
            // earlier is consumed and reported to Unity again.
            onPurchasesUpdated(billingResult, list);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {

        inPurchase = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                OnHandlePurchase(billingResult, purchase);
            }
        } else {
            // An error or a null list still makes one report with no purchase, so Unity learns the
            // code; for example, a user cancel sends USER_CANCELED with the purchase left unset.
            OnHandlePurchase(billingResult, null);
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "onConsumeResponse results: " + billingResult + " ,s: " + purchaseToken);
        } else {
            Log.e(TAG, "onConsumeResponse results: " + billingResult + " ,s: " + purchaseToken);
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "onAcknowledgePurchaseResponse results: " + billingResult);
        } else {
            Log.e(TAG, "onAcknowledgePurchaseResponse results: " + billingResult);
        }
    }

    //处理结果，CallBack To UnityPlayer
    private void OnHandlePurchase(BillingResult result, Purchase purchase) {

        inPurchase = false;
        // Consuming or acknowledging runs before Unity is told; both calls are asynchronous, so
        // Unity may hear of the purchase before the consume finishes.
        DoAutoConsume(purchase);
        OnPurchaseResult(result.getResponseCode(), result.getDebugMessage(), purchase);

    }

    public static void OnPurchaseResult(int code, String localizedDescription, Purchase purchase) {

        // BILLING_UNAVAILABLE opens the Play store instead of messaging Unity; every other code,
        // OK included, is sent under the name EyuBillingMsg as JSON holding the debug message, the
        // code and the purchase's original JSON.
        if (code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            NativeToolMgr.DoOpenGooglePlay();
        } else {
            DoInMainThread(
                    () -> {
                        BillingCallBackMsg msg = new BillingCallBackMsg();
                        msg.msg = localizedDescription;
                        msg.code = code;
                        if (purchase != null) {
                            msg.purchase = purchase.getOriginalJson();
                        }
                        String json = JsonUtil.toJson(msg);
                        UniToolMgr.SendMessageToUnity("EyuBillingMsg", json);
                    });
        }
    }

    private static void OnFail(String msg) {
        Log.e(TAG, "InAppPurchase onFail: " + msg);
    }

    /**
     * Posts to the main looper so the Unity message is sent from the main thread, whatever thread
     * the callback ran on; a null runnable is ignored.
     */
    private static void DoInMainThread(Runnable r) {
        if (r == null) {
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }
}
