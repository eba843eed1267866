/*
 * Wraps one Play Billing client bound to an Activity, turning each billing operation into a call
 * whose result arrives later on the BillingHelper given at init. DoInit must run first: it builds
 * the client and registers that helper as the purchase listener, and every other method except
 * IsReady dereferences the client. DoStartConnect opens the connection, the query and purchase
 * calls use it, and DoDispose ends it.
 */
package com.renbezo.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

public class BillCenter {
    private static String TAG = BillCenter.class.getSimpleName();

    private Context mContext;
    private Activity mActivity;

    private BillingClient billingClient;
    private BillingHelper billingHelper;

    public void DoInit(Context context, BillingHelper billingHelper) {
        mContext = context;
        // The context must be an Activity, or this cast throws; the Activity is later needed to
        // launch the purchase sheet and to show a toast.
        mActivity = (Activity) mContext;
        this.billingHelper = billingHelper;
        // The helper receives every purchase update from this client, including ones not started
        // by DoPurchase; enablePendingPurchases lets purchases that are not yet paid be reported
        // in a pending state.
        billingClient =
                BillingClient.newBuilder(context)
                        .setListener(billingHelper)
                        .enablePendingPurchases()
                        .build();
    }

    /**
     * False before DoInit, because the client is still null.
     */
    public boolean IsReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Requires DoInit; true only for response code OK, and any other code is logged.
     */
    public boolean IsSubscriptionsSupported() {
        BillingResult billingResult =
                billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "IsSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    public void DoStartConnect() {
        if (billingClient == null) {
            return;
        }
        // Starting only from CLOSED or DISCONNECTED keeps repeated calls, such as one on every
        // resume, from starting a second connection while one is connecting or connected.
        int connectionState = billingClient.getConnectionState();
        if (connectionState == BillingClient.ConnectionState.CLOSED
                || connectionState == BillingClient.ConnectionState.DISCONNECTED) {
            billingClient.startConnection(billingHelper);
        }
    }

    public void DoQueryProductDetails(List<String> productIDList, String type) {

        if (type == BillingClient.FeatureType.SUBSCRIPTIONS) {
            /// Subscriptions
            BillingResult billingResult =
                    billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Feature not supported ");
                mActivity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                                mActivity,
                                                "Please Update PlayStore App",
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
            }
            return;
        }

        DoRealQueryProductDetails(productIDList, type);
    }

    /**
     * Sends the listed ids and type (a SkuType value) in one asynchronous request, with no support
     * check; the answer arrives in billingHelper.onSkuDetailsResponse.
     */
    public void DoRealQueryProductDetails(List<String> productIDList, String type) {
        SkuDetailsParams.Builder productDetailsQueryParams = SkuDetailsParams.newBuilder();
        productDetailsQueryParams.setSkusList(productIDList).setType(type);

        billingClient.querySkuDetailsAsync(productDetailsQueryParams.build(), billingHelper);
    }

    /**
     * Single-id form that wraps sku in a one-element list and takes the same path as the list
     * form.
     */
    public void DoQueryProductDetails(String sku, String type) {
        List<String> productIDList = Collections.singletonList(sku);
        DoQueryProductDetails(productIDList, type);
    }

    /**
     * True only when the purchase sheet was launched; the outcome of the purchase itself comes
     * later through the listener set in DoInit, not through this return value.
     */
    public boolean DoPurchase(SkuDetails skuDetails) {
        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(mActivity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        if (BillingClient.BillingResponseCode.OK == responseCode) {
            return true;
        }

        Log.e(TAG, "DoPurchase Failed: can not launch billing flow");
        return false;
    }

    /**
     * A null purchase is ignored; otherwise its token is consumed asynchronously and the answer
     * goes to onConsumeResponse.
     */
    public void DoConsume(Purchase purchase) {
        if (purchase == null) {
            return;
        }
        final ConsumeParams consumeParams =
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, billingHelper);
    }

    /**
     * Consumes each purchase in order; a null or empty list does nothing.
     */
    public void DoConsume(List<Purchase> purchases) {
        if (purchases != null && purchases.size() > 0) {
            for (Purchase p : purchases) {
                DoConsume(p);
            }
        }
    }
    /**
     * Returns at once for an already acknowledged purchase, so repeated calls send no second
     * request; the answer goes to onAcknowledgePurchaseResponse.
     */
    public void DoAcknowledgePurchase(Purchase purchase) {
        // This flag indicates whether the item has been acknowledged yet.
        if (purchase.isAcknowledged()) {
            return;
        }
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingHelper);
    }

    /**
     * type is a SkuType value; the owned purchases come back in onQueryPurchasesResponse.
     */
    public void DoQueryPurchases(String type) {
        billingClient.queryPurchasesAsync(type, billingHelper);
    }

    public void DoDispose() {
        billingClient.endConnection();
    }
}
