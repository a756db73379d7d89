/*
 * Holds the owned purchases keyed by sku in insertion order; only classes in this package can add,
 * and a repeated sku replaces the earlier purchase.
 */
package com.bririrex.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The purchases owned, by sku. */
public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a copy, so callers that change the list do not change the inventory.
        return new ArrayList<>(purchases.values());
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
