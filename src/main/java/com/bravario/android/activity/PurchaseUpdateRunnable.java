package com.bravario.android.activity;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/**
 * Holds a result and a list so the activity's showPrices runs later on whatever thread runs this. The list is
 * not copied, only referenced.
 */
final class PurchaseUpdateRunnable implements Runnable {

    private final CarouselSubscriptionActivity activity;
    private final BillingResult result;
    private final List purchases;

    public PurchaseUpdateRunnable(final CarouselSubscriptionActivity activity,
                                  final BillingResult result,
                                  final List purchases) {
        this.activity = activity;
        this.result = result;
        this.purchases = purchases;
    }

    @Override
    public final void run() {
        activity.showPrices(result, purchases);
    }
}
