/*
 * Connects the billing library's purchases-query callback back into CarouselSubscriptionActivity
 * through the activity reference given at construction.
 */
package com.bravario.android.activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

/**
 * Forwards each onQueryPurchasesResponse(...) call to the activity's onPurchasesQueried, passing the result and list
 * unchanged.
 */
final class PurchaseHistoryResponseListener implements PurchasesResponseListener {

    private final CarouselSubscriptionActivity activity;

    public PurchaseHistoryResponseListener(final CarouselSubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onQueryPurchasesResponse( final BillingResult result,
                         final List<Purchase> purchasesList ) {
        // No thread switch happens here, unlike SkuDetailsUpdatedListener, so the activity method
        // runs on whatever thread the billing client calls back on.
        activity.onPurchasesQueried(result, purchasesList);
    }
}
