/*
 * Joins every Play Billing callback interface into one type, so a single object can be handed to
 * the client as the listener for connection, detail, purchase, consume and acknowledge results.
 */
package com.renbezo.billing;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

public interface BillListener
        extends PurchasesUpdatedListener,
                SkuDetailsResponseListener,
                AcknowledgePurchaseResponseListener,
                BillingClientStateListener,
                PurchasesResponseListener,
                ConsumeResponseListener {}
