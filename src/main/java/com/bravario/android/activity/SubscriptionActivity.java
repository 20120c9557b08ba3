/*
 * Runs the subscription purchase screen: it connects to the billing service, loads the configured
 * subscription products, shows one button per supported period, and grants premium time when a
 * purchase is verified. Control starts in onStart, where setup runs behind an overlay; a
 * successful setup leads to queryProducts, which fills the buttons' text and tags asynchronously
 * and then hides the overlay. A button tap passes its tag (the product sku) to purchase, whose
 * result returns through onActivityResult and the billing helper to onPurchaseFinished. That
 * method checks the developer payload against one rebuilt from the sku and the session username
 * before grantPremium extends the session and records the purchase. Any store failure goes through
 * showError, which shows a toast and closes the screen.
 */
package com.bravario.android.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.exception.PurchaseDebugInfo;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.ProviderContract;
import com.bravario.android.util.Logger;
import com.bravario.android.util.PlayKeys;
import com.bravario.android.util.PurchaseUtils;
import com.bravario.android.util.billing.BillingHelper;
import com.bravario.android.util.billing.BillingResult;
import com.bravario.android.util.billing.Purchase;

import java.util.Calendar;
import java.util.Map;

public class SubscriptionActivity extends BaseActivity
{
    /**
     * Each value picks a toast message in showError; NO_STORE has no case there and so gets the
     * default store-unavailable message.
     */
    private static enum StoreError
    {
        NO_STORE,
        CANNOT_SUB,
        DEV_ERROR,
        BAD_DEVICE,
        GOT_YOU
    }

    private static final String TAG = "SAM" + SubscriptionActivity.class.getSimpleName();

    protected View overlay;
    protected Button monthlyButton, threeMonthButton,
        sixMonthButton, yearlyButton;

    /**
     * Set only after billing setup succeeds; it stops setup from running again on every onStart
     * and decides whether onDestroy disposes the helper.
     */
    protected boolean storeReady = false;
    protected BillingHelper billingHelper;
    /**
     * Holds the product list from the last successful query, replaced each time products load.
     */
    protected PurchaseUtils.ProductInfo[] skuDetails;
    /**
     * Payload sent with the last purchase attempt; onPurchaseFinished builds the expected payload
     * again from the returned sku rather than reading this field.
     */
    protected String payload;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        skipPremiumCheck = true;
        initViews();

        // The helper is created here but not set up; setup waits for onStart, and no purchase or
        // query can run before it finishes.
        billingHelper = new BillingHelper(
                this,
                PlayKeys.getKey(this, "com.bravario.android.playKey"));
    }

    protected void initViews()
    {
        setContentView(R.layout.sam_subscription_activity);

        this.monthlyButton = (Button) findViewById(R.id.sam_subs_purchase_mo);
        this.threeMonthButton = (Button) findViewById(R.id.sam_subs_purchase_3mo);
        this.sixMonthButton = (Button) findViewById(R.id.sam_subs_purchase_6mo);
        this.yearlyButton = (Button) findViewById(R.id.sam_subs_purchase_yr);

        this.overlay = findViewById(R.id.sam_subs_overlay);

        final Button btnCancel = (Button) findViewById(R.id.sam_subs_cancel);

        // Each purchase button sends its tag as the sku; tags are set only in onProductsLoaded,
        // once a matching product has been returned.
        this.monthlyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SubscriptionActivity.this.purchase((String)
                        monthlyButton.getTag());
            }
        });

        this.threeMonthButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SubscriptionActivity.this.purchase((String)
                        threeMonthButton.getTag());
            }
        });

        this.sixMonthButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SubscriptionActivity.this.purchase((String)
                        sixMonthButton.getTag());
            }
        });

        this.yearlyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SubscriptionActivity.this.purchase((String)
                        yearlyButton.getTag());
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Closing here needs no cleanup, because onDestroy disposes the billing helper
                // when setup succeeded.
                SubscriptionActivity.this.finish();
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The overlay stays visible from here until onProductsLoaded finds at least one product,
        // or until showError closes the activity.
        if(!storeReady)
        {
            setOverlayVisible(true);

            billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener()
            {
                @Override
                public void onSetupFinished(BillingResult result)
                {
                    if(result.isSuccess())
                    {
                        storeReady = true;
                        queryProducts();
                    }
                    else
                    {
                        Logger.e(TAG, "Cannot use IAPs: " + result.getMessage());

                        showError(StoreError.NO_STORE);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Dispose is skipped when setup failed or never finished, since storeReady is still false
        // in those cases.
        if(storeReady)
            billingHelper.dispose();
    }

    protected void purchase(String sku)
    {
        // A null payload means no payload could be built for this sku and username, so no purchase
        // flow starts and the screen closes with BAD_DEVICE.
        this.payload = PurchaseUtils.makePayload(
                sku,
                Session.getInstance().getUsername());

        if(this.payload == null)
            showError(StoreError.BAD_DEVICE);
        else
        {
            billingHelper.launchPurchaseFlow(
                    this,
                    sku,
                    934,
                    new BillingHelper.OnPurchaseFinishedListener()
                    {
                        @Override
                        public void onPurchaseFinished(BillingResult result, Purchase purchase)
                        {
                            SubscriptionActivity.this.onPurchaseFinished(result, purchase);
                        }
                    },
                    this.payload);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with any other request code are left to the superclass alone.
        if(requestCode == 934)
            billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    protected void showError(StoreError error)
    {
        int msg = R.string.sam_subs_store_unavailable;

        // Every case ends in finish(), so each error closes the screen after the toast.
        switch(error)
        {
        case GOT_YOU:
            msg = R.string.sam_subs_got_you;
            break;

        case BAD_DEVICE:
            msg = R.string.sam_subs_bad_device;
            break;

        case CANNOT_SUB:
            msg = R.string.sam_subs_cannot_sub;
            break;
        
        case DEV_ERROR:
            msg = R.string.sam_subs_dev_error;
            break;
        }

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

        finish();
    }

    protected void onPurchaseFinished(
            BillingResult result,
            Purchase purchase)
    {
        // The response code picks one of the branches below, and the log line above it skips
        // success and cancel.
        int r = result.getResponse();

        // 0 is success, -1005 is a cancelled purchase
        if(r != 0 && r != -1005)
        {
            Logger.e(TAG, "Error purchasing: " + result.getMessage());
        }

        switch(r)
        {
        case 0:

            // The expected payload is rebuilt from the sku the store returned and the current
            // session username; a purchase made under another username, or with a payload that
            // differs in any way, fails this check.
            final String exPayload = PurchaseUtils.makePayload(
                    purchase.getSku(),
                    Session.getInstance().getUsername());

            if(exPayload == null || !exPayload.equals(purchase.getDeveloperPayload()))
            {
                Logger.d(
                        TAG,
                        "This is not the droid you are looking for",
                        new PurchaseDebugInfo(exPayload, purchase.getDeveloperPayload()));

                // showError closes the screen, and the break stops grantPremium from running.
                showError(StoreError.GOT_YOU);

                break;
            }

            grantPremium(purchase);

            break;

        case -1004:
        case -1002:
        case 3:
        case 4:

            // These codes all lead to the store-unavailable message and close the screen.
            showError(StoreError.NO_STORE);

            break;

        case -1005:

            // A cancelled purchase leaves the screen open with no message, so the user can pick
            // another option.
            break;

        case 5:

            showError(StoreError.DEV_ERROR);

            break;

        default:

            // Unlike showError, this path shows the toast but does not call finish(), so the
            // screen stays open.
            Toast.makeText(this, R.string.sam_subs_dev_error, Toast.LENGTH_LONG).show();

            break;
        }
    }

    protected void grantPremium(Purchase purchase)
    {
        // Premium runs from now, not from any earlier expiry. For example, a 3-month purchase made
        // on 31 January gives 30 April, because Calendar.add cuts the day down to the last day of
        // the target month.
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, PurchaseUtils.getMonths(purchase));

        Session.getInstance().setPremiumUntil(cal.getTime());

        final ContentValues cv = new ContentValues();

        // The purchase code is stored under the "BP" column through the content provider, after
        // the session's premium date has been set.
        cv.put(
                "BP",
                PurchaseUtils.getPurchaseCode(purchase));

        getContentResolver().insert(
                ProviderContract.PurchaseTable.CONTENT_URI,
                cv);

        Toast.makeText(this, R.string.sam_subs_success, Toast.LENGTH_LONG).show();

        finish();
    }

    protected void queryProducts()
    {
        // Without subscription support the screen closes with CANNOT_SUB before any product query
        // runs.
        if(!billingHelper.subscriptionsSupported())
            showError(StoreError.CANNOT_SUB);
        else
        {
            final Map<String, PurchaseUtils.ProductConfig> productConfigs =
                    PurchaseUtils.getProducts();
            // The skus to query are exactly the keys of the product config map, so every product
            // returned is later looked up in that same map by sku.
            final String[] skus = productConfigs.keySet().toArray(
                    new String[productConfigs.size()]);

            new PurchaseUtils.QueryProductsTask(billingHelper)
            {
                @Override
                protected void onPostExecute(Object o)
                {
                    // The task result is cast straight to a ProductInfo array, and a null result
                    // is handled in onProductsLoaded.
                    onProductsLoaded((PurchaseUtils.ProductInfo[]) o);
                }

                @Override
                protected void onProductsLoaded(PurchaseUtils.ProductInfo[] products)
                {
                    if(products == null)
                        showError(StoreError.NO_STORE);
                    else
                    {
                        boolean gotMonthly = false, gotThreeMonths = false,
                            gotSixMonths = false, gotYearly = false;

                        String yearlyPrice = null, monthlyPrice = null;

                        // This first pass only records the price of the 1-month product; if
                        // several products have 1 month, the last one wins.
                        for(final PurchaseUtils.ProductInfo pi : products)
                        {
                            if(productConfigs.get(pi.sku)
                                    .months == 1)
                            {
                                monthlyPrice = pi.price;
                            }
                        }

                        skuDetails = products;

                        // Products are matched to buttons by their configured month count; only 1,
                        // 3, 6 and 12 are mapped, and other counts are ignored. If two products
                        // share a month count, the later one overwrites that button's text and
                        // tag.
                        for(final PurchaseUtils.ProductInfo pi : products)
                        {
                            if(productConfigs.get(pi.sku).months == 1)
                            {
                                gotMonthly = true;

                                // The monthly label formats the price for 1 month, while the other
                                // buttons pass their month count and the raw price string into a
                                // shared format string.
                                monthlyButton.setText(getString(
                                        R.string.sam_subs_pay_1mo,
                                        PurchaseUtils.formatPrice(pi.price, 1)));
                                monthlyButton.setVisibility(View.VISIBLE);
                                monthlyButton.setTag(pi.sku);
                            }
                            else if(productConfigs.get(pi.sku).months == 3)
                            {
                                gotThreeMonths = true;

                                threeMonthButton.setText(getString(
                                        R.string.sam_subs_pay_mo_discount_per_mo,
                                        3,
                                        pi.price));
                                threeMonthButton.setVisibility(View.VISIBLE);
                                threeMonthButton.setTag(pi.sku);
                            }
                            else if(productConfigs.get(pi.sku).months == 6)
                            {
                                gotSixMonths = true;

                                sixMonthButton.setText(getString(
                                        R.string.sam_subs_pay_mo_discount_per_mo,
                                        6,
                                        pi.price));
                                sixMonthButton.setVisibility(View.VISIBLE);
                                sixMonthButton.setTag(pi.sku);
                            }
                            else if(productConfigs.get(pi.sku).months == 12)
                            {
                                gotYearly = true;

                                yearlyPrice = pi.price;

                                yearlyButton.setText(getString(
                                    R.string.sam_subs_pay_mo_discount_per_mo,
                                    12,
                                    pi.price));
                                yearlyButton.setVisibility(View.VISIBLE);
                                yearlyButton.setTag(pi.sku);
                            }
                        }

                        // the discount is computed but not used
                        if((yearlyPrice != null & monthlyPrice != null) &&
                                PurchaseUtils.computeDiscount(
                                        yearlyPrice,
                                        monthlyPrice,
                                        12.0) > 5)
                        {
                        }

                        // A non-empty list whose products all have unmapped month counts still
                        // counts as no store, so the screen closes rather than showing no buttons.
                        if(!(gotMonthly | gotThreeMonths |
                                gotSixMonths | gotYearly))
                        {
                            showError(StoreError.NO_STORE);
                        }
                        else
                            setOverlayVisible(false);
                    }
                }
            }.execute(skus);
        }
    }

    protected void setOverlayVisible(boolean visible)
    {
        // GONE rather than INVISIBLE, so a hidden overlay takes no layout space.
        overlay.setVisibility(visible ?
                View.VISIBLE :
                View.GONE);
    }
}
