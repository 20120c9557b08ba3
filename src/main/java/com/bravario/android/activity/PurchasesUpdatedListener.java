package com.bravario.android.activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Forwards each onPurchasesUpdated(...) call to the activity's onPurchasesUpdated; the list is passed on unchanged,
 * whether empty or null.
 */
final class PurchasesUpdatedListener implements com.android.billingclient.api.PurchasesUpdatedListener {

    private final CarouselSubscriptionActivity activity;

    public PurchasesUpdatedListener(final CarouselSubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPurchasesUpdated( final BillingResult billingResult,
                         final List<Purchase> purchases) {
        activity.onPurchasesUpdated(billingResult, purchases);
    }
}
