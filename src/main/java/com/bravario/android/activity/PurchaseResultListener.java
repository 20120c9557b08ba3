package com.bravario.android.activity;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/**
 * Keeps the purchase it was created for, so the activity gets it together with the result that
 * onAcknowledgePurchaseResponse(...) receives.
 */
final class PurchaseResultListener implements AcknowledgePurchaseResponseListener {

    private final CarouselSubscriptionActivity activity;
    private final Purchase purchase;

    public PurchaseResultListener(final CarouselSubscriptionActivity activity,
                                  final Purchase purchase) {
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public final void onAcknowledgePurchaseResponse( final BillingResult billingResult ) {
        activity.onPurchaseAcknowledged(purchase, billingResult);
    }
}
