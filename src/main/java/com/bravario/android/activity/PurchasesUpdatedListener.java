package com.bravario.android.activity;

import com.android.billingclient.api.m;

import java.util.List;

/**
 * Forwards each a(...) call to the activity through access$3300; the list is passed on unchanged,
 * whether empty or null.
 */
final class PurchasesUpdatedListener implements m {

    private final CarouselSubscriptionActivity activity;

    public PurchasesUpdatedListener(final CarouselSubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a( final com.android.billingclient.api.g billingResult,
                         final List purchases) {
        CarouselSubscriptionActivity.access$3300(activity, billingResult, purchases);
    }
}
