package com.bravario.android.activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Implements the billing PurchasesUpdatedListener interface, as the class PurchasesUpdatedListener
 * does, but hands the arguments unchanged to a PurchaseUpdateRunnable on the activity's UI thread.
 */
final class SkuDetailsUpdatedListener implements PurchasesUpdatedListener {

    private final CarouselSubscriptionActivity activity;

    public SkuDetailsUpdatedListener(final CarouselSubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPurchasesUpdated( final BillingResult billingResult,
                         final List<Purchase> skuDetails) {
        activity.runOnUiThread(new PurchaseUpdateRunnable(activity, billingResult, skuDetails));
    }
}
