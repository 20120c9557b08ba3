package com.bravario.android.activity;

import com.android.billingclient.api.m;

import java.util.List;

/**
 * Implements the same m interface as PurchasesUpdatedListener but forwards to access$3400, with
 * arguments unchanged.
 */
final class SkuDetailsUpdatedListener implements m {

    private final CarouselSubscriptionActivity activity;

    public SkuDetailsUpdatedListener(final CarouselSubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a( final com.android.billingclient.api.g billingResult,
                         final List skuDetails) {
        CarouselSubscriptionActivity.access$3400(activity, billingResult, skuDetails);
    }
}
