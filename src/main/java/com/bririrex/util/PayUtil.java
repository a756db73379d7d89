package com.bririrex.util;

import org.json.JSONException;
import org.json.JSONObject;

public class PayUtil {
    /** The verify server's request: who paid, and the purchase as Google Play signed it. */
    public static String getVerifyInfo(String userId, Purchase purchase, int appId, String loginType) {
        try {
            return new JSONObject()
                    .put("userId", userId)
                    .put("appId", appId)
                    .put("loginType", loginType)
                    .put("purchaseData", purchase.getOriginalJson())
                    .put("signature", purchase.getSignature())
                    .toString();
        } catch (JSONException e) {
            // put throws only for a null name or a non-finite number, and no field here is either;
            // the checked exception is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }
}
