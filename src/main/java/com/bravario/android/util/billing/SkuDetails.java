/*
 * Holds one product listing parsed from a JSON string and keeps the raw text for toString. The
 * constructor reads each field with optString, so a missing key yields an empty string rather than
 * an error, while text that is not valid JSON throws JSONException.
 */
package com.bravario.android.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */

public final class SkuDetails {

  String itemType;
  public String productId;
  String type;
  String price;
  public String priceAmountMicros;
  public String priceCurrencyCode;
  String title;
  public String description;
  String json;

  public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
    this.itemType = itemType;
    this.json = jsonSkuDetails;
    JSONObject o = new JSONObject(this.json);
    this.productId = o.optString("productId");
    this.type = o.optString("type");
    this.price = o.optString("price");
    this.title = o.optString("title");
    this.description = o.optString("description");
    this.priceCurrencyCode = o.optString("price_currency_code");
    this.priceAmountMicros = o.optString("price_amount_micros");
  }

  public String toString() {
    return "SkuDetails:" + json;
  }
}
