package com.bravario.android.activity;

import com.android.billingclient.api.j;

import java.util.List;

/**
 * Forwards each a(...) call to the activity through access$3000, passing the result and list as
 * received.
 */
final class SkuDetailsResponseListener implements j {

    private final CarouselSubscriptionActivity activity;

    public SkuDetailsResponseListener(final CarouselSubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a( final com.android.billingclient.api.g result,
                         final List skuDetails ) {
        CarouselSubscriptionActivity.access$3000(activity, result, skuDetails);
    }
}
