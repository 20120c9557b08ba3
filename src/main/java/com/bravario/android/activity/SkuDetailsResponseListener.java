package com.bravario.android.activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Forwards each onSkuDetailsResponse(...) call to the activity's launchPurchase, passing the result and list as
 * received.
 */
final class SkuDetailsResponseListener implements com.android.billingclient.api.SkuDetailsResponseListener {

    private final CarouselSubscriptionActivity activity;

    public SkuDetailsResponseListener(final CarouselSubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSkuDetailsResponse( final BillingResult result,
                         final List<SkuDetails> skuDetails ) {
        activity.launchPurchase(result, skuDetails);
    }
}
