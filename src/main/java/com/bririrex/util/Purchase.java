/*
 * Parses the signed purchase JSON once and keeps both the exact text and the signature, since
 * verification and the verify server need the text unchanged.
 */
package com.bririrex.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase: the JSON that Google Play signed, and its signature. */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String token;
    private final String developerPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // Text that is not a JSON object throws JSONException here, before any field is set.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // optString gives an empty string, not null, for a missing key, so these four getters
        // never return null.
        orderId = json.optString("orderId");
        sku = json.optString("productId");
        token = json.optString("purchaseToken");
        developerPayload = json.optString("developerPayload");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson;
    }
}
