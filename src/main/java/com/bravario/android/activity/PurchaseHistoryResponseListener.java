package com.bravario.android.activity;

import com.android.billingclient.api.i;

import java.util.List;

/**
 * Forwards each a(...) call to the activity through access$3200, passing the result and list
 * unchanged.
 */
final class PurchaseHistoryResponseListener implements i {

    private final CarouselSubscriptionActivity activity;

    public PurchaseHistoryResponseListener(final CarouselSubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a( final com.android.billingclient.api.g result,
                         final List purchasesList ) {
        CarouselSubscriptionActivity.access$3200(activity, result, purchasesList);
    }
}
