package com.bravario.android.activity;

import java.util.List;

/**
 * Holds a result and a list so access$3500 runs later on whatever thread runs this. The list is
 * not copied, only referenced.
 */
final class PurchaseUpdateRunnable implements Runnable {

    private final CarouselSubscriptionActivity activity;
    private final com.android.billingclient.api.g result;
    private final List purchases;

    public PurchaseUpdateRunnable(final CarouselSubscriptionActivity activity,
                                  final com.android.billingclient.api.g result,
                                  final List purchases) {
        this.activity = activity;
        this.result = result;
        this.purchases = purchases;
    }

    @Override
    public final void run() {
        CarouselSubscriptionActivity.access$3500(activity, result, purchases);
    }
}
