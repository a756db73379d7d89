/*
 * Wraps the Play billing service's version 3 binder API for in-app items: startSetup binds the
 * service, then queryInventoryAsync, launchPurchaseFlow with handleActivityResult, and
 * consumeAsync each run as one guarded operation. flagStartAsync and flagEndAsync share
 * mAsyncOperation, so an operation started before the previous one ends throws
 * IabAsyncInProgressException. Inventory and consume work run on new threads and post their
 * listener calls to the main looper, while purchases come back through the host activity's result.
 * Each purchase is accepted only after verify checks its signature with the Base64 public key
 * given to the constructor.
 */
package com.bririrex.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing through Google Play's billing service, API 3. One operation runs at a time;
 * listeners are called on the main thread. Each purchase's signature is checked with the app's
 * public key before it is passed on.
 */
public class IabHelper {
    /**
     * Codes 0, 3 and 6 are the billing service's own answers; the negative codes are produced only
     * by this class, for failures the service did not report, and IabResult treats only 0 as
     * success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context mContext;
    private final String mSignatureBase64;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Name of the running operation, or null when idle; it is read and written only inside
     * synchronized methods.
     */
    private String mAsyncOperation;
    /**
     * Set when disposal is asked for mid-operation, so flagEndAsync unbinds once the operation
     * ends.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Request code and listener of the purchase in flight; handleActivityResult matches an
     * activity result against them and clears the listener after the first match.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the billing service; succeeds when it is bound and supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection stores the binder in mService and asks whether in-app items are
        // supported; Android calls onServiceConnected on the main thread, so the setup listener is
        // answered there.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as billing unavailable so that a null interface answers as a failure; a
                // RemoteException replaces it with the helper's own code.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing service connected, response " + response);
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing unavailable."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding is refused no connection callback will come, so the listener is answered
        // right away on the caller's thread.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Lists the owned in-app purchases whose signatures hold. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Claims the single operation slot before the thread starts, so an overlapping call throws
        // here instead of running.
        flagStartAsync("refresh inventory");
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                result = queryPurchases(inventory);
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            // The slot is freed on the worker before the result is posted, so the listener may
            // start a new operation from its callback.
            flagEndAsync();
            IabResult finalResult = result;
            mMainHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inventory));
        }).start();
    }

    /**
     * Pages through owned items with the continuation token until none is returned; each page's
     * data and signature lists are parallel, the same index belonging to the same purchase. The
     * first failed signature ends the query with a failure, and purchases added from earlier
     * entries remain in the inventory handed to the listener.
     */
    private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A non-zero service code ends the query with that code as the result.
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < purchaseData.size(); i++) {
                if (!verify(purchaseData.get(i), signatures.get(i))) {
                    return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
                }
                inventory.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** Starts Google Play's purchase screen; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // The slot stays claimed after a successful launch; handleActivityResult frees it when the
        // purchase screen answers.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen is started, so the result, which arrives later through
                // the activity, can be matched to this flow.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Each failure path frees the slot and answers the listener synchronously on the caller's
        // thread with no purchase; the main handler is not used here.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /** Reads the purchase screen's answer; false when the result is not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no flow in progress, leaves the result to other handlers
        // and returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Listener and slot are released before any parsing, so a duplicate result with the same
        // request code returns false.
        mPurchaseListener = null;
        flagEndAsync();
        // No intent counts as a service error, while an intent without RESPONSE_CODE counts as
        // success; for example, RESULT_OK with an intent lacking that extra goes on to
        // verification.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        IabResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // The result starts as a verification failure and is replaced only when the signature
            // holds and the JSON parses, so every other path through this branch reports failure.
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            if (verify(purchaseData, signature)) {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            // Reached for RESULT_OK with a non-zero response, or for any other result code; for
            // example, RESULT_OK with no intent lands here with code 6.
            result = new IabResult(response, "Problem purchasing item.");
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(() -> {
            IabResult result;
            try {
                // The purchase token identifies what to consume; the service's code is passed on
                // as the result, with the sku in the message.
                int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. " + purchase);
            }
            // Freed before posting, as in the inventory query, so the consume listener can start
            // the next operation.
            flagEndAsync();
            IabResult finalResult = result;
            mMainHandler.post(() -> listener.onConsumeFinished(purchase, finalResult));
        }).start();
    }

    /** Unbinds the billing service now, or when the running operation ends. */
    public synchronized void disposeWhenFinished() {
        // While an operation runs, disposal is only recorded; flagEndAsync calls back here once
        // the slot is free.
        if (mAsyncOperation != null) {
            mDisposeAfterAsync = true;
            return;
        }
        // Also clears the purchase listener, so a purchase result that arrives after disposal is
        // no longer matched.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Throws instead of queueing; callers must wait for the listener before starting the next
     * operation.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
        // Runs while this object's lock is held, and disposeWhenFinished locks the same object, so
        // the deferred unbind cannot interleave with a new start.
        if (mDisposeAfterAsync) disposeWhenFinished();
    }

    /** Checks the SHA1withRSA signature of the purchase JSON against the app's public key. */
    private boolean verify(String purchaseData, String signature) {
        // Rebuilds the RSA public key from its X.509 Base64 text on each call and verifies the
        // signature over the UTF-8 bytes of the exact purchase JSON.
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | RuntimeException e) {
            // Any security or runtime failure, such as null purchase data or text that is not
            // Base64, is logged and reported as an unverified purchase instead of being thrown.
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
