package com.zenrodor.inapps;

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
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (version 3) for one-time items: binds the billing service, queries
 * product details and owned items, runs the purchase flow, and accepts only purchases whose
 * signature verifies against the app's public key.
 */
public class IabHelper {

    // Billing service response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Response codes of this helper
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Each entry has the form "code:text"; getResponseDesc finds an entry by its code prefix.
     */
    private static final String[] BILLING_DESCS = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
            + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    private static final String[] HELPER_DESCS = ("-1001:Remote exception during initialization/-1002:Bad response received/"
            + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
            + "-1006:Unknown purchase response").split("/");

    Context mContext;
    String mSignatureBase64;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    boolean mSetupDone = false;
    boolean mDisposed = false;
    int mRequestCode = -1;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application's context: the binding outlives the screen that made the helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Binds the billing service and reports, on the main thread, whether it sells in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // After a successful setup a second call throws; after a failed setup startSetup may be
        // called again.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is not
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays "billing unavailable" when the binder yields no interface.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only an OK answer marks setup done; until then, purchases and queries throw
                // IllegalStateException.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                if (listener != null)
                    listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        // Service intents need an explicit package from Android 5.0 on; this also limits the
        // binding to the Play Store app.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When binding is refused, the listener hears about it before this returns; otherwise it
        // hears later, from onServiceConnected.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            if (listener != null)
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinding sits in try so the fields are cleared even if unbindService throws. A pending
     * purchase listener is dropped, and queries still running deliver nothing.
     */
    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
        try {
            if (mServiceConn != null) mContext.unbindService(mServiceConn);
        } finally {
            mServiceConn = null;
            mService = null;
            mPurchaseListener = null;
        }
    }

    /**
     * Asks the service for a buy intent and starts it; the answer comes to handleActivityResult.
     * A refusal is reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        checkNotDisposed();
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntentBundle.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The request code and listener are kept only once the flow has really started;
                // handleActivityResult matches on this code.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // On any failure the listener is called right away, before this method returns.
        mPurchaseListener = null;
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Reads the purchase the buy intent returned. Returns false when the result is not for the
     * purchase flow, so the activity handles it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 means no flow is running, so request codes passed to launchPurchaseFlow must be 0 or
        // more.
        if (requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Both are cleared before the listener runs, so a listener that starts a new purchase
        // keeps its own state, and a repeated result is not taken twice.
        mRequestCode = -1;
        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // Missing extras count as OK (see getResponseCode), so the purchase data and signature
            // still decide the result.
            int response = getResponseCode(data.getExtras() == null ? null : data.getExtras().get(RESPONSE_CODE));
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // A purchase is reported only when both the result and the response code are OK and
            // the signature verifies; otherwise no Purchase is passed.
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || dataSignature == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
                } else if (!verifyPurchase(purchaseData, dataSignature)) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                } else {
                    try {
                        purchase = new Purchase(purchaseData);
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // The store's own error code is passed on.
                result = new IabResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Queries owned items (and, when asked, the details of moreSkus and of the owned items) on a
     * worker thread; the listener is called on the main thread, with no inventory on failure.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: queryInventory");
        // Bound to the main looper, so the listener runs on the main thread whichever thread calls
        // this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                final IabResult result = queryInventory(inv, querySkuDetails, moreSkus);
                handler.post(new Runnable() {
                    public void run() {
                        // A dispose while the query is running drops its result.
                        if (!mDisposed && listener != null)
                            listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                    }
                });
            }
        }).start();
    }

    IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) {
        try {
            // Read once, so every call in this query goes to the same binder.
            IInAppBillingService service = mService;
            String token = null;
            // Owned items come in pages; a null or empty continuation token ends the loop.
            do {
                Bundle owned = service.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
                int response = getResponseCode(owned.get(RESPONSE_CODE));
                if (response != BILLING_RESPONSE_RESULT_OK)
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (data == null || signatures == null)
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory (querying owned items).");
                // Data and signatures are matched by position. A single bad signature fails the
                // whole query, and the listener then gets no inventory.
                for (int i = 0; i < data.size(); i++) {
                    if (!verifyPurchase(data.get(i), signatures.get(i)))
                        return new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (querying owned items).");
                    Purchase p = new Purchase(data.get(i));
                    // Keyed by SKU; if a SKU appears twice, the last entry wins.
                    inv.mPurchaseMap.put(p.getSku(), p);
                }
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (token != null && token.length() > 0);

            if (querySkuDetails) {
                // Details are asked for the owned items plus moreSkus, without duplicates; with
                // none to ask, no call is made and the query still succeeds.
                ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
                if (moreSkus != null)
                    for (String sku : moreSkus)
                        if (!skus.contains(sku)) skus.add(sku);
                if (skus.size() > 0) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = service.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                    int response = getResponseCode(details.get(RESPONSE_CODE));
                    ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                    // An OK answer without DETAILS_LIST counts as a bad response.
                    if (response != BILLING_RESPONSE_RESULT_OK || list == null)
                        return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error refreshing inventory (querying prices of items).");
                    for (String json : list) {
                        SkuDetails d = new SkuDetails(json);
                        inv.mSkuMap.put(d.getSku(), d);
                    }
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /** A text for each response code, e.g. "7:Item Already Owned". */
    public static String getResponseDesc(int code) {
        // Codes above -1000 come from the service and the rest from this helper. For example, 7
        // gives "7:Item Already Owned", -1005 gives "-1005:User cancelled", and 42 gives
        // "42:Unknown".
        String[] descs = code > -1000 ? BILLING_DESCS : HELPER_DESCS;
        for (String desc : descs)
            if (desc.startsWith(code + ":")) return desc;
        return code + ":Unknown";
    }

    // The service sends an int; a missing code means OK.
    static int getResponseCode(Object o) {
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        // Any Number type is accepted; any other type counts as a bad response.
        if (o instanceof Number) return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    // True only when the signature (SHA1withRSA, base64) of the data verifies against the public key.
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // Any failure (an unreadable key, bad base64, a null argument) returns false, so the
            // purchase is rejected.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }
}
