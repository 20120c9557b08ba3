package com.bravario.android.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an owned product of one SKU, as the billing service reports it in its purchase JSON.
 * The fields keep the service's own values: purchaseState 0 means purchased.
 */

public final class Purchase {

  public String sku;
  public String token;
  public boolean autoRenewing;
  public int purchaseState;
  public long purchaseTime;

  Purchase(final String sku, final String jsonPurchaseInfo) throws JSONException {
    this.sku = sku;
    // A malformed string throws JSONException.
    JSONObject o = new JSONObject(jsonPurchaseInfo);
    this.token = o.optString("token", o.optString("purchaseToken"));
    this.autoRenewing = o.optBoolean("autoRenewing");
    this.purchaseState = o.optInt("purchaseState");
    this.purchaseTime = o.optLong("purchaseTime");
  }
}
