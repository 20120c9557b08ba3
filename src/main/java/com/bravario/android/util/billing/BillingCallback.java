package com.bravario.android.util.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bravario.android.util.AppLog;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * In-app billing helper on the Play Billing client: set up once with startSetup, then read the
 * owned purchases and product details with queryInventory (blocking, so off the main thread where
 * possible). Purchases are only reported when their signature verifies against the app's public
 * key. Results and errors are given as IabResult / IabException with the client's response codes.
 */
public final class BillingCallback {

  private static final String tag = "SAMBillingCallback";

  /** How long queryInventory waits for the product details, in seconds. */
  private static final long DETAILS_TIMEOUT = 30;

  /**
   * Called once the connection to the billing service is made or has failed.
   */
  public interface SetupListener {
    void onSetupFinished(IabResult result);
  }

  private final Context context;
  private final String publicKey;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private BillingClient billingClient;
  private boolean setupDone = false;
  private boolean subscriptionsSupported = false;
  private boolean disposed = false;

  public BillingCallback(final Context ctx, final String base64PublicKey) {
    context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    publicKey = base64PublicKey;
  }

  /**
   * Response codes of the billing client as "code:description".
   */
  public static String getResponseDesc(final int code) {
    String[] descs = ("-3:Service Timeout/-2:Feature Not Supported/-1:Service Disconnected/0:OK/"
      + "1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item Unavailable/"
      + "5:Developer Error/6:Error/7:Item Already Owned/8:Item Not Owned").split("/");
    int index = code + 3;
    if (index >= 0 && index < descs.length) {
      return descs[index];
    }
    return code + ":Unknown";
  }

  /**
   * Connects to the billing service. The listener is called on the main thread, with success or
   * with the client's response code and message.
   */
  public void startSetup(final SetupListener listener) {
    billingClient = BillingClient.newBuilder(context).enablePendingPurchases()
      .setListener(new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(final BillingResult billingResult,
          final List<com.android.billingclient.api.Purchase> purchases) {
          // This helper starts no purchase flow; purchases are read with queryInventory.
          AppLog.logDebug(tag, "Purchases updated: " + billingResult.getResponseCode(), null);
        }
      }).build();
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(final BillingResult billingResult) {
        final IabResult result;
        if (disposed) {
          return;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          setupDone = true;
          subscriptionsSupported = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
            .getResponseCode() == BillingClient.BillingResponseCode.OK;
          result = new IabResult(BillingClient.BillingResponseCode.OK, "Setup successful.");
        } else {
          result = new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
        deliver(listener, result);
      }

      @Override
      public void onBillingServiceDisconnected() {
        setupDone = false;
        AppLog.logWarning(tag, "Billing service disconnected.", null);
      }
    });
  }

  private void deliver(final SetupListener listener, final IabResult result) {
    if (listener == null) {
      return;
    }
    if (Looper.myLooper() == Looper.getMainLooper()) {
      listener.onSetupFinished(result);
    } else {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          listener.onSetupFinished(result);
        }
      });
    }
  }

  /**
   * Reads the owned in-app products and subscriptions and, when querySkuDetails is true, the
   * details of the owned SKUs plus moreItemSkus (in-app) and moreSubsSkus (subscriptions).
   */
  public Inventory queryInventory(final boolean querySkuDetails, final List<String> moreItemSkus,
    final List<String> moreSubsSkus) throws IabException {
    if (!setupDone || disposed || billingClient == null || !billingClient.isReady()) {
      throw new IabException(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        "Billing is not set up.");
    }
    Inventory inv = new Inventory();
    int r = queryPurchases(inv, BillingClient.SkuType.INAPP);
    if (r != BillingClient.BillingResponseCode.OK) {
      throw new IabException(r, "Error refreshing inventory (querying owned items).");
    }
    if (querySkuDetails) {
      r = querySkuDetails(BillingClient.SkuType.INAPP, inv, moreItemSkus);
      if (r != BillingClient.BillingResponseCode.OK) {
        throw new IabException(r, "Error refreshing inventory (querying prices of items).");
      }
    }
    if (subscriptionsSupported) {
      r = queryPurchases(inv, BillingClient.SkuType.SUBS);
      if (r != BillingClient.BillingResponseCode.OK) {
        throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");
      }
      if (querySkuDetails) {
        r = querySkuDetails(BillingClient.SkuType.SUBS, inv, moreSubsSkus);
        if (r != BillingClient.BillingResponseCode.OK) {
          throw new IabException(r, "Error refreshing inventory (querying prices of subscriptions).");
        }
      }
    }
    return inv;
  }

  private int queryPurchases(final Inventory inv, final String itemType) throws IabException {
    com.android.billingclient.api.Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(itemType);
    int response = purchasesResult.getResponseCode();
    if (response != BillingClient.BillingResponseCode.OK || purchasesResult.getPurchasesList() == null) {
      return response;
    }
    for (com.android.billingclient.api.Purchase owned : purchasesResult.getPurchasesList()) {
      String json = owned.getOriginalJson();
      if (!verifyPurchase(json, owned.getSignature())) {
        AppLog.logWarning(tag, "Purchase signature verification FAILED for " + owned.getSkus(), null);
        continue;
      }
      for (String sku : owned.getSkus()) {
        try {
          inv.purchaseMap.put(sku, new Purchase(sku, json));
        } catch (JSONException e) {
          throw new IabException(BillingClient.BillingResponseCode.ERROR,
            "Bad purchase data for " + sku, e);
        }
      }
    }
    return response;
  }

  private int querySkuDetails(final String itemType, final Inventory inv, final List<String> moreSkus)
    throws IabException {
    ArrayList<String> skuList = new ArrayList<>();
    for (Purchase purchase : inv.purchaseMap.values()) {
      if (!skuList.contains(purchase.sku)) {
        skuList.add(purchase.sku);
      }
    }
    if (moreSkus != null) {
      for (String sku : moreSkus) {
        if (!skuList.contains(sku)) {
          skuList.add(sku);
        }
      }
    }
    if (skuList.isEmpty()) {
      return BillingClient.BillingResponseCode.OK;
    }
    final CountDownLatch done = new CountDownLatch(1);
    final int[] response = {BillingClient.BillingResponseCode.SERVICE_TIMEOUT};
    final List<com.android.billingclient.api.SkuDetails> details = new ArrayList<>();
    SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
    // The client answers on its own worker thread, so waiting here does not block the answer.
    billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
      @Override
      public void onSkuDetailsResponse(final BillingResult billingResult,
        final List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
        response[0] = billingResult.getResponseCode();
        if (skuDetailsList != null) {
          details.addAll(skuDetailsList);
        }
        done.countDown();
      }
    });
    try {
      if (!done.await(DETAILS_TIMEOUT, TimeUnit.SECONDS)) {
        return BillingClient.BillingResponseCode.SERVICE_TIMEOUT;
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IabException(BillingClient.BillingResponseCode.ERROR, "Interrupted while querying prices.", e);
    }
    if (response[0] != BillingClient.BillingResponseCode.OK) {
      return response[0];
    }
    for (com.android.billingclient.api.SkuDetails d : details) {
      try {
        inv.addSkuDetails(new SkuDetails(itemType, d.getOriginalJson()));
      } catch (JSONException e) {
        throw new IabException(BillingClient.BillingResponseCode.ERROR,
          "Bad product details for " + d.getSku(), e);
      }
    }
    return BillingClient.BillingResponseCode.OK;
  }

  /**
   * True only when the purchase data carries a valid SHA1withRSA signature of the app's key.
   */
  private boolean verifyPurchase(final String signedData, final String signature) {
    if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
      AppLog.logWarning(tag, "Purchase verification failed: missing data.", null);
      return false;
    }
    try {
      byte[] decodedKey = Base64.decode(publicKey, Base64.DEFAULT);
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      sig.update(signedData.getBytes("UTF-8"));
      return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception e) {
      AppLog.logWarning(tag, "Purchase verification failed.", e);
      return false;
    }
  }

  /**
   * Called when the inventory read this helper was set up for has finished: the connection is
   * no longer needed.
   */
  public void onQueryFinished() {
    dispose();
  }

  /**
   * Purchases made with the Play Billing client come back through its listener, not through
   * onActivityResult, so no request code belongs to this helper.
   */
  public boolean handleActivityResult(final int requestCode, final int resultCode,
    final android.content.Intent data) {
    return false;
  }

  /**
   * Ends the connection to the billing service. The helper can not be used afterwards.
   */
  public void dispose() {
    disposed = true;
    setupDone = false;
    if (billingClient != null) {
      billingClient.endConnection();
    }
  }
}
