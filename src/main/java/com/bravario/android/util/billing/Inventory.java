package com.bravario.android.util.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchases.
 */

public final class Inventory {

  public Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
  public Map<String, Purchase> purchaseMap = new HashMap<>();

  Inventory() {

  }

  /**
   * Returns the tokens of all purchases of the given SKU.
   */
  final List<String> getPurchaseTokens(final String subscriptionId) {

    // Returns an empty list, never null, when no purchase matches. The sku match is exact and
    // case-sensitive.
    List<String> purchases = new ArrayList<>();
    for (Purchase purchase : purchaseMap.values()) {
      if (purchase.sku.equals(subscriptionId)) {
        purchases.add(purchase.token);
      }
    }
    return purchases;
  }

  final void addSkuDetails(final SkuDetails skuDetails) {

    // Entries are keyed by productId, so a later entry with the same id replaces the earlier one.
    skuDetailsMap.put(skuDetails.productId, skuDetails);
  }
}
