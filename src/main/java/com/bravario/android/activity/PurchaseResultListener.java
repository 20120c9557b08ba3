package com.bravario.android.activity;

import com.android.billingclient.api.h;

/**
 * Keeps the purchase it was created for, so the activity gets it together with the result that
 * a(...) receives.
 */
final class PurchaseResultListener implements com.android.billingclient.api.b_2 {

    private final CarouselSubscriptionActivity activity;
    private final h purchase;

    public PurchaseResultListener(final CarouselSubscriptionActivity activity,
                                  final h purchase) {
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public final void a( final com.android.billingclient.api.g billingResult ) {
        CarouselSubscriptionActivity.access$3100(activity, purchase, billingResult);
    }
}
