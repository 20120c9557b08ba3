/*
 * Runs a paywall screen: a swipeable carousel of six reason pages that advances by itself, above
 * three subscription buttons whose prices come from the billing service. onCreate builds the
 * carousel and connects a BillingClient; once connected, the monthly, three-month and annual
 * product ids are queried, and showPrices fills in and reveals the buttons on the UI thread. A
 * button click queries only that product and launchPurchase opens the billing flow, whose result
 * returns through onPurchasesUpdated; onResume also re-reads owned subscriptions through
 * onPurchasesQueried. Both paths send each purchased but unacknowledged purchase to
 * handlePurchase. Once acknowledgement succeeds, onPurchaseAcknowledged extends the session's
 * premium date, passes the plan tier to a content provider, logs the purchase value and then
 * finishes the activity.
 */
package com.bravario.android.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.carousel.CarouselPagerAdapter;
import com.bravario.android.fragments.carousel.SubscriptionPurchaseReason;
import com.bravario.android.util.AppHelper;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.SkuCatalog;
import com.bravario.android.util.billing.BillingCallback;
import com.bravario.android.util.billing.IabException;
import com.bravario.android.util.billing.IabResult;
import com.bravario.android.util.billing.Inventory;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;

/**
 * Implements the adapter's activity interface through getViewPagerId, which returns the carousel
 * pager's view id.
 */
public class CarouselSubscriptionActivity extends BaseActivity implements CarouselPagerAdapter.CarouselActivityInterface {

    /**
     * Built in onCreate with one SubscriptionPurchaseReason fragment per carousel page, and
     * registered both as the pager's adapter and as one of its page-change listeners.
     */
    public CarouselPagerAdapter<SubscriptionPurchaseReason, CarouselSubscriptionActivity> pagerAdapter;
    public ViewPager carouselPager;
    TabLayout dotIndicator;
    protected TextView monthlyPriceText;
    protected TextView titleText;
    protected TextView threeMonthPriceText;
    protected TextView yearlyPriceText;
    protected View overlayView;
    protected RelativeLayout monthlyPurchaseLayout;
    protected RelativeLayout threeMonthPurchaseLayout;
    protected RelativeLayout yearlyPurchaseLayout;
    protected TextView yearlySavePercentText;
    protected TextView threeMonthSavePercentText;
    protected TextView carouselText;
    protected TextView carouselSubText;
    /**
     * Indexed by page position in selectPage, so this array and carouselSubTexts need at least as
     * many entries as the carousel has pages (six).
     */
    String[] carouselTexts;
    String[] carouselSubTexts;
    /**
     * Disposed in onDestroy only while helperInitialized is true, and handed results for request
     * code 934 in onActivityResult.
     */
    protected BillingCallback purchaseHelper;
    protected boolean helperInitialized = false;
    View headerTextView;
    /**
     * Built in onCreate before onResume can run, because onResume queries purchases through it.
     */
    BillingClient billingClient;
    private static final CharSequence[] tips = {"Did you know you can send free messages to mutual likes", "Review profiles using the \"Faces\" tab", "Message your mutual likes for free"};
    private static final String TAG = "SAM" + CarouselSubscriptionActivity.class.getSimpleName();

    @Override
    public final int getViewPagerId() {
        // Returns -1 until onCreate has looked up the pager.
        return this.carouselPager == null ? -1 : this.carouselPager.getId();
    }

    /**
     * Sends an analytics event before starting the screen. The action names the caller's class and
     * the label is str, so a call from a class named Home records "Paywall Display: Home".
     */
    public static void launch(Context context, String str) {
        ((SAMApplication) context.getApplicationContext()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Android:User Action").setAction("Paywall Display: " + context.getClass().getSimpleName()).setLabel(str).build());
        context.startActivity(new Intent(context, CarouselSubscriptionActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.finishIfNotLoggedIn = true;
        setContentView(R.layout.sam_carousel_subscription_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        carouselPager = (ViewPager) findViewById(R.id.carousel_pager);
        dotIndicator = (TabLayout) findViewById(R.id.dots);
        carouselText = (TextView) findViewById(R.id.carouselText);
        carouselSubText = (TextView) findViewById(R.id.carouselTextSub);
        carouselTexts = getResources().getStringArray(R.array.subscription_payment_carousal_text);
        carouselSubTexts = getResources().getStringArray(R.array.subscription_payment_carousal_text_sub);

        // Negative page margin lets neighbouring pages overlap the current one
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Multiplies before dividing so integer division keeps precision. On a 1080 px wide screen
        // this gives 1080 * 3 / 5 = 648, so the pager margin becomes -648 px.
        int pageMargin = displayMetrics.widthPixels * 3 / 5;
        carouselPager.setPageMargin(-pageMargin);

        FragmentManager fm = getSupportFragmentManager();
        pagerAdapter = new CarouselPagerAdapter<>(this, fm);
        // Each fragment is given getCount() as read before its own add, so the six pages receive
        // positions 0 through 5 in this order. The first page gets .9f and every later page gets
        // .25f.
        pagerAdapter.addFragment(SubscriptionPurchaseReason.newInstance(this, pagerAdapter.getCount(),
                        .9f, R.mipmap.subscription_clove, R.string.sam_subs_item1_text));
        pagerAdapter.addFragment(SubscriptionPurchaseReason.newInstance(this, pagerAdapter.getCount(),
                .25f, R.mipmap.subscription_likes, R.string.sam_subs_item2_text));
        pagerAdapter.addFragment(SubscriptionPurchaseReason.newInstance(this, pagerAdapter.getCount(),
                .25f, R.mipmap.subscription_liked, R.string.sam_subs_item3_text));
        pagerAdapter.addFragment(SubscriptionPurchaseReason.newInstance(this, pagerAdapter.getCount(),
                .25f, R.mipmap.subscription_messages, R.string.sam_subs_item4_text));
        pagerAdapter.addFragment(SubscriptionPurchaseReason.newInstance(this, pagerAdapter.getCount(),
                .25f, R.mipmap.subscription_dest_search, R.string.sam_subs_item5_text));
        pagerAdapter.addFragment(SubscriptionPurchaseReason.newInstance(this, pagerAdapter.getCount(),
                .25f, R.mipmap.subscription_people, R.string.sam_subs_item6_text));
        carouselPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        carouselPager.addOnPageChangeListener(pagerAdapter);
        carouselPager.setCurrentItem(0);
        // The limit equals the page count (six), so all pages stay created while the user swipes.
        carouselPager.setOffscreenPageLimit(pagerAdapter.getCount());

        // The constructor already schedules the first automatic advance 7.5 seconds from now.
        autoSlideListener = new AutoSlideListener(carouselPager);
        carouselPager.addOnPageChangeListener(autoSlideListener);
        // setupWithViewPager creates one tab per page, and selectPage(0) changes those tabs'
        // icons, so this call has to come first.
        dotIndicator.setupWithViewPager(carouselPager, true);
        // Colour 0 is fully transparent, so the selected page is marked only by the icons that
        // selectPage sets.
        dotIndicator.setSelectedTabIndicatorColor(0);
        dotIndicator.setTabIndicatorFullWidth(false);
        selectPage(0);

        this.titleText = (TextView) findViewById(R.id.sam_home_title);
        titleText.setText(getResources().getString(R.string.sam_subs_title));

        this.monthlyPurchaseLayout = (RelativeLayout) findViewById(R.id.sam_subs_purchase_mo);
        this.monthlyPriceText = (TextView) findViewById(R.id.subscription_button_per_month);
        this.threeMonthPurchaseLayout = (RelativeLayout) findViewById(R.id.sam_subs_purchase_3mo);
        this.threeMonthPriceText = (TextView) findViewById(R.id.subscription_button_per_three_month);
        this.threeMonthSavePercentText = (TextView) findViewById(R.id.subscription_button_save_percent_three);
        this.yearlyPurchaseLayout = (RelativeLayout) findViewById(R.id.sam_subs_purchase_yr);
        this.yearlyPriceText = (TextView) findViewById(R.id.subscription_button_per_year);
        this.yearlySavePercentText = (TextView) findViewById(R.id.subscription_button_save_percent_year);
        this.overlayView = findViewById(R.id.sam_subs_overlay);
        // Each price view is refitted to its width whenever showPrices changes its text.
        monthlyPriceText.addTextChangedListener(createAutoSizeWatcher(monthlyPriceText));
        threeMonthPriceText.addTextChangedListener(createAutoSizeWatcher(threeMonthPriceText));
        yearlyPriceText.addTextChangedListener(createAutoSizeWatcher(yearlyPriceText));

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float density = getResources().getDisplayMetrics().density;
        int width = size.x;

        headerTextView = findViewById(R.id.subscription_button_header_text_view);

        // Each button queries only its own product id; launchPurchase then opens the flow for the
        // first detail returned.
        this.monthlyPurchaseLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View unused) {
                querySubscription("monthly_jan_2017");
            }
        });
        threeMonthPurchaseLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View unused) {
                querySubscription("3_month_feb17");
            }
        });
        yearlyPurchaseLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View unused) {
                querySubscription("annual_jan_2017");
            }
        });

        /*
         * Setup billing client
         */
        PurchasesUpdatedListener productPurchaseListener = (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // enable pending purchases
        builder.enablePendingPurchases();
        // listener for purchase updates
        builder.setListener(productPurchaseListener);

        this.billingClient = builder.build();
        // Price loading starts here; the purchase buttons are filled in and shown only when that
        // query succeeds.
        this.startBillingSetup();

        AppLog.logDebug("TGA", null, null);
    }

    /**
     * Connects the billing client. If the service disconnects, the method calls itself again at
     * once with no delay. When setup succeeds, the details of all three subscription ids are
     * requested in one query.
     */
    private void startBillingSetup() {

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                startBillingSetup(); // Reconnect
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Response code 0 is the billing library's OK code; on any other code nothing is
                // queried and the buttons keep their layout visibility.
                if (result.getResponseCode() == 0) {
                    final CarouselSubscriptionActivity activity = CarouselSubscriptionActivity.this;
                    final List<String> skuList = new ArrayList<>();
                    skuList.add("monthly_jan_2017");
                    skuList.add("3_month_feb17");
                    skuList.add("annual_jan_2017");

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList(skuList);
                    params.setType("subs");
                    SkuDetailsParams skuDetailsParams = params.build();

                    // showPrices changes views, so its call is posted to the UI thread instead of
                    // running wherever the query callback arrives.
                    activity.billingClient.querySkuDetailsAsync(skuDetailsParams, (detailsResult, skuDetailsList) ->
                            activity.runOnUiThread(() -> activity.showPrices(detailsResult, skuDetailsList)));
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private AutoSlideListener autoSlideListener;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (helperInitialized) {
            this.purchaseHelper.dispose();
        }

    }

    /**
     * Advances the carousel every 7.5 seconds. run does not reschedule itself. Moving the page
     * fires onPageSelected, which posts the next run, so the cycle keeps going only while page
     * changes keep happening. The pager is held weakly so that a pending callback does not keep it
     * in memory.
     */
    final class AutoSlideListener extends ViewPager.SimpleOnPageChangeListener implements Runnable {
        private Handler handler = new Handler();
        WeakReference<ViewPager> pagerRef;

        public AutoSlideListener(ViewPager pager) {
            this.pagerRef = new WeakReference<>(pager);
            this.handler.postDelayed(this, 7500L);
        }

        @Override
        public final void run() {
            ViewPager pager = this.pagerRef.get();
            if (pager != null) {
                if (pager.getChildCount() > 0) {
                    // Wraps using the number of attached page views. With every page kept alive
                    // that count is six, so from position 5 the next page is (5 + 1) % 6 = 0.
                    pager.setCurrentItem((pager.getCurrentItem() + 1) % pager.getChildCount(), true);
                }
                return;
            }
            // No new callback is posted here, so auto-sliding stops once the pager is gone.
            AppLog.logInfo(TAG, "Holding a null pagerRef -> Shutting Down AutoSlideCarousel");
        }

        // Restarts the auto-slide timer and updates the indicator for the given page
        @Override
        public final void onPageSelected(int position) {
            // Removing before posting leaves exactly one pending advance, so a manual swipe also
            // restarts the full 7.5 second wait.
            this.handler.removeCallbacks(this);
            this.handler.postDelayed(this, 7500L);
            CarouselSubscriptionActivity.this.selectPage(position);
        }
    }

    /**
     * Takes a View so it matches the click-handler signature; the view is ignored.
     */
    public void finishCurrentActivity(View unused) { finish(); }

    /**
     * Resets every tab to the default icon before marking the selected one. position must be a
     * valid tab index and a valid index into both carousel text arrays.
     */
    private void selectPage(int position) {
        for (int i = 0; i < dotIndicator.getTabCount(); ++i) {
            dotIndicator.getTabAt(i).setIcon(getResources().getDrawable(R.drawable.tab_indicator_default));
        }
        dotIndicator.getTabAt(position).setIcon(getResources().getDrawable(R.drawable.tab_indicator_selected));
        carouselText.setText(carouselTexts[position]);
        carouselSubText.setText(carouselSubTexts[position]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 934) {
            this.purchaseHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fits a price to its view's width after each text change. It works in sp: it grows the size
     * one step at a time until the text fills the width or passes 28, then steps back one;
     * otherwise it shrinks one step at a time until the text fits and is at most 28, never going
     * below 10.
     */
    private TextWatcher createAutoSizeWatcher(final TextView textView) {
        return new TextWatcher() {

            private final int minTextSize = 10;
            private final int maxTextSize = 28;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                int availableWidth = textView.getWidth() - textView.getPaddingRight()
                        - textView.getPaddingLeft();

                Paint paint = new Paint();
                // Converts the current size from pixels to sp by dividing by scaledDensity;
                // setTextSize(float) later reads the value as sp. For example, 40 px with
                // scaledDensity 2 gives 20 sp, which is measured again at 40 px.
                float fontSizePx = textView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                paint.setTextSize(toScaledPixels(fontSizePx));
                String text = textView.getText().toString();
                float textWidth = paint.measureText(text);

                // Empty or short text always starts out narrower than a laid-out view, so it takes
                // the growing branch.
                if (textWidth < availableWidth){

                    while (textWidth < availableWidth){
                        if(fontSizePx > maxTextSize){
                            break;
                        } else {
                            fontSizePx++;
                            paint.setTextSize(toScaledPixels(fontSizePx));
                            textWidth = paint.measureText(text);
                        }
                    }
                    // Undoes the last step. If the text reached the width at 22 sp, the result is
                    // 21. If the cap stopped the loop, the size was 29 and becomes 28.
                    fontSizePx--;
                } else {
                    // Also keeps shrinking text that already fits while its size is above 28. When
                    // a view has width 0 because it is not laid out yet, no text fits, so this
                    // branch runs down to the floor.
                    while (textWidth > availableWidth || fontSizePx > maxTextSize){
                        if(fontSizePx < minTextSize){
                            // After stepping from 10 down to 9 with the text still too wide, the
                            // size is clamped back to 10 and shown even though it overflows.
                            fontSizePx = minTextSize;
                            break;
                        } else {
                            fontSizePx--;
                            paint.setTextSize(toScaledPixels(fontSizePx));
                            textWidth = paint.measureText(text);
                        }
                    }
                }
                textView.setTextSize(fontSizePx);

            }

            // Converts sp back to pixels for Paint measurement, the inverse of the division above.
            private float toScaledPixels(float fontSizePx) {
                return fontSizePx * getResources().getDisplayMetrics().scaledDensity;
            }
        };
    }

    /**
     * Acknowledges a purchase and logs its details.
     *
     * @param purchase Purchase to acknowledge
     */
    private void handlePurchase(Purchase purchase) {
        // Acknowledgement is asynchronous. The two log lines below run right after the request is
        // sent, before any result arrives. The result goes to onPurchaseAcknowledged together with
        // this same purchase.
        AcknowledgePurchaseParams.Builder parameters = AcknowledgePurchaseParams.newBuilder();
        parameters.setPurchaseToken(purchase.getPurchaseToken());

        AcknowledgePurchaseParams params = parameters.build();
        this.billingClient.acknowledgePurchase(params, billingResult -> onPurchaseAcknowledged(purchase, billingResult));

        AppLog.logDebug("BillingClient__P", "Purchase Time: " + purchase.getPurchaseTime(), null);
        AppLog.logDebug("BillingClient__P", "Purchase OrderID: " + purchase.getOrderId(), null);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a subscription bought while the screen was away, or left
        // unacknowledged, goes through the same acknowledge path.
        this.billingClient.queryPurchasesAsync("subs", (billingResult, purchases) -> onPurchasesQueried(billingResult, purchases));
    }

    /**
     * Requests details for one product only, so launchPurchase can take entry 0 as the chosen
     * plan.
     */
    protected final void querySubscription(String subId) {
        AppLog.logDebug("BillingClient__", "Logged in " + subId, null);
        List<String> skuList = new ArrayList<>();
        skuList.add(subId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList(skuList);

        params.setType("subs");
        SkuDetailsParams skuDetailsParams = params.build();

        billingClient.querySkuDetailsAsync(skuDetailsParams, (billingResult, skuDetailsList) -> launchPurchase(billingResult, skuDetailsList));
    }

    /**
     * Receives billing-flow results through the listener set in onCreate. Only purchases in state
     * 1 (purchased) that are not yet acknowledged are handled. Every other purchase in a
     * successful result, including pending ones, shows a short "Not Ok" toast.
     */
    void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                // purchased and not yet acknowledged
                if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                    handlePurchase(purchase);
                    continue;
                }
                Toast.makeText(getApplicationContext(), "Not Ok", Toast.LENGTH_SHORT).show();
            }
        }
    }

    void onPurchaseAcknowledged(Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            // Only the first product id of the purchase decides the plan length and tier.
            ArrayList<String> productIds = purchase.getSkus();
            final String sku = productIds.get(0);
            AppLog.logDebug("BillingClient__PLAN", sku, null);
            Calendar calendar = Calendar.getInstance();
            // Premium time is counted from now, not from the purchase time. If SkuCatalog gives 3
            // months for the id, a purchase acknowledged on the 15th lasts until the 15th three
            // months later.
            calendar.add(Calendar.MONTH, SkuCatalog.getMonths(sku));
            Session.getInstance().setPremiumUntil(calendar.getTime());
            AppLog.logDebug("BillingClient__PLAN", "" + Session.getInstance().isPremium(), null);
            ContentValues values = new ContentValues();
            // The tier for the id is stored under the key "BP" and inserted through the command
            // URI.
            values.put("BP", Integer.valueOf(SkuCatalog.getTier(sku)));
            getContentResolver().insert(SamContract.CommandUris.applySubUri, values);
            Toast.makeText(this, R.string.sam_subs_success, Toast.LENGTH_LONG).show();
            // A second billing helper looks up the same product's details only to log the purchase
            // value. The activity finishes once that helper's setup completes, unless the lookup
            // returns early.
            final BillingCallback billing = new BillingCallback(this,
                    AppHelper.getMetaDataString(this, "com.bravario.android.playKey"));
            billing.startSetup(new BillingCallback.SetupListener() {
                @Override
                public final void onSetupFinished(IabResult iabResult) {
                    if (iabResult.isSuccess()) {
                        try {
                            ArrayList<String> arrayList = new ArrayList<String>();
                            arrayList.add(sku);
                            // Runs synchronously inside the setup callback. An IabException is
                            // printed and control still reaches finish.
                            Inventory inventory = billing.queryInventory(true, arrayList, null);
                            com.bravario.android.util.billing.SkuDetails skuDetails = inventory.skuDetailsMap.get(sku);
                            if (skuDetails == null) {
                                return;
                            }
                            if (CarouselSubscriptionActivity.this.isFinishing()) {
                                return;
                            }
                            AppEventsLogger newLogger = AppEventsLogger.newLogger(CarouselSubscriptionActivity.this);
                            // price is given in micros of the currency unit
                            BigDecimal valueOf = BigDecimal.valueOf(Long.valueOf(skuDetails.priceAmountMicros).longValue(), 6);
                            Currency instance = Currency.getInstance(skuDetails.priceCurrencyCode);
                            Bundle bundle = new Bundle();
                            bundle.putString("fb_currency", skuDetails.priceCurrencyCode);
                            bundle.putString("fb_content_id", skuDetails.productId);
                            bundle.putString("fb_description", skuDetails.description);
                            bundle.putString("fb_description", skuDetails.description);
                            newLogger.logPurchase(valueOf, instance, bundle);
                        } catch (IabException e) {
                            e.printStackTrace();
                        }
                    }
                    CarouselSubscriptionActivity.this.finish();
                }
            });
            // Shown right after setup starts, so it appears before the setup callback runs and
            // before the activity finishes.
            Toast.makeText(this, "You are a premium user now", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the same purchases as onPurchasesUpdated, but skips the other purchases without
     * showing a toast.
     */
    void onPurchasesQueried(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == 0) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                // purchased and not yet acknowledged
                if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                    handlePurchase(purchase);
                }
            }
        }
    }

    /**
     * Uses the first detail entry to open the billing flow on this activity. The outcome arrives
     * later through onPurchasesUpdated, not here. On failure the toast carries the billing debug
     * message.
     */
    void launchPurchase(BillingResult billingResult, List skuDetailsList) {
        AppLog.logDebug("BillingClient__", "Logged in " + billingResult.getResponseCode(), null);
        if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
            SkuDetails skuDetails = (SkuDetails) skuDetailsList.get(0);
            AppLog.logDebug("BillingClient__", skuDetails.getTitle() + "  " + skuDetails.getDescription() + "  " + skuDetails.getPrice(), null);
            BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
            flowBuilder.setSkuDetails(skuDetails);
            BillingFlowParams flowParams = flowBuilder.build();
            billingClient.launchBillingFlow(this, flowParams);
            return;
        }
        Toast.makeText(getApplicationContext(), "Not Ok" + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Places each detail by matching its product id, ignoring case, instead of relying on list
     * position. The matching button gets its price text, becomes visible and is tagged with its
     * id, so a product missing from the list leaves its button unchanged.
     */
    void showPrices(BillingResult billingResult, List skuDetailsList) {
        AppLog.logDebug("BillingClient__", "Logged in " + billingResult.getResponseCode(), null);
        if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
            SkuDetails first = (SkuDetails) skuDetailsList.get(0);
            SkuDetails second = (SkuDetails) skuDetailsList.get(1);
            SkuDetails third = (SkuDetails) skuDetailsList.get(2);
            AppLog.logDebug("BillingClient__D", skuDetailsList.size() + "  " + first.getTitle() + "  " + first.getSku() + "  " + first.getPrice(), null);
            AppLog.logDebug("BillingClient__D", skuDetailsList.size() + "  " + second.getTitle() + "  " + second.getSku() + "  " + second.getPrice(), null);
            AppLog.logDebug("BillingClient__D", skuDetailsList.size() + "  " + third.getTitle() + "  " + third.getSku() + "  " + third.getPrice(), null);
            for (int i = 0; i < skuDetailsList.size(); i++) {
                SkuDetails details = (SkuDetails) skuDetailsList.get(i);
                AppLog.logDebug("CHL_NAA_BAI", skuDetailsList.size() + "  " + details.getSku(), null);
                if (details.getSku().equalsIgnoreCase("monthly_jan_2017")) {
                    monthlyPriceText.setText(details.getPrice().toString());
                    monthlyPurchaseLayout.setVisibility(View.VISIBLE);
                    monthlyPurchaseLayout.setTag(details.getSku().toString());
                }
                if (details.getSku().equalsIgnoreCase("3_month_feb17")) {
                    threeMonthPriceText.setText(details.getPrice());
                    threeMonthPurchaseLayout.setVisibility(View.VISIBLE);
                    threeMonthPurchaseLayout.setTag(details.getSku());
                }
                if (details.getSku().equalsIgnoreCase("annual_jan_2017")) {
                    yearlyPriceText.setText(details.getPrice());
                    yearlyPurchaseLayout.setVisibility(View.VISIBLE);
                    yearlyPurchaseLayout.setTag(details.getSku());
                }
            }
            return;
        }
        Toast.makeText(getApplicationContext(), "Not Ok" + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
    }
}
