/*
 * Implements the same store operations over an IabHelper. The constructor starts the helper's
 * asynchronous setup, and its callback sets isSetupOK, which each do* method checks first. Each
 * operation then stores its InAppsOperation and listener in fields and starts a helper call; one
 * of three listener objects later fills that object and notifies the listener. Exceptions thrown
 * while starting a call are turned into error codes and reported at once. A later call overwrites
 * the shared fields, so only one operation should be pending at a time.
 */
package com.zenrodor.inapps;

import android.app.Activity;

import java.util.List;

public class InAppsAndroidV2 implements InAppsInterface {

    private InAppsClientInterface listener;

    /**
     * Written only by the setup callback and never reset by destroy; false until setup reports
     * success.
     */
    private boolean isSetupOK;

    private static final int RC_REQUEST = 10001; // 调用产品请求的代码（可以为任何数字）

    private IabHelper mHelper;

    /**
     * Shared by all three result listeners; each of them writes its result into whichever object
     * was stored last.
     */
    private InAppsOperation inAppObj;

    public InAppsAndroidV2(Activity activity, String publicKey) {
        this.isSetupOK = false;
        mHelper = new IabHelper(activity, publicKey);

        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {

                                       @Override
                                       public void onIabSetupFinished(IabResult result) {
                                           // Reset before checking the result. Success counts only
                                           // while mHelper is still set, so a destroy that runs
                                           // before setup finishes leaves the flag false.
                                           isSetupOK = false;
                                           if (!result.isSuccess()) {
                                               // Oh noes, there was a problem.
                                           } else {
                                               // Hooray, IAB is fully set up!
                                               if (mHelper != null) {
                                                   isSetupOK = true;
                                               }
                                           }
                                       }
                                   });

    }

    /**
     * 开始内购
     *
     * @param activity
     * @param inObj
     * @param listener
     */
    @Override
    public void doInAppPurchase(Activity activity, InAppsOperation inObj, InAppsClientInterface listener) {
        // Fails synchronously with a setup error when setup has not finished or has failed.
        if (!this.isSetupOK) {
            inObj.isOk = false;
            inObj.errMsg = "";
            inObj.errorCode = INAPPS_SERVICE_SETUP_ERROR;
            if (listener != null) {
                listener.onInAppsResponse(inObj);
            }
            return;
        }

        try {
            this.inAppObj = inObj;
            this.listener = listener;
            // Only skus.get(0) is bought, and the outcome arrives later in
            // mPurchaseFinishedListener. RC_REQUEST is the request code handed to the helper for
            // this flow.
            mHelper.launchPurchaseFlow(activity, inObj.skus.get(0), RC_REQUEST, mPurchaseFinishedListener);
        } catch (IllegalStateException e) {
            inObj.isOk = false;
            inObj.errMsg = "";
            inObj.errorCode = INAPPS_SERVICE_STATE_ERROR;
            if (listener != null) {
                listener.onInAppsResponse(this.inAppObj);
            }
            return;
        } catch (NullPointerException e) {
            inObj.isOk = false;
            inObj.errMsg = "";
            inObj.errorCode = INAPPS_SERVICE_SETUP_ERROR;
            if (listener != null) {
                listener.onInAppsResponse(this.inAppObj);
            }
            return;
        }
    }// end doInAppPurchase

    /**
     * 查询指定的sku的内购商品信息
     *
     * @param inObj
     * @param listener
     */
    @Override
    public void doGetInAppInfo(InAppsOperation inObj, InAppsClientInterface listener) {
        if (!this.isSetupOK) {
            inObj.isOk = false;
            inObj.errMsg = "";
            inObj.errorCode = INAPPS_SERVICE_SETUP_ERROR;
            if (listener != null) {
                listener.onInAppsResponse(inObj);
            }
            return;
        }
        try {
            this.inAppObj = inObj; //设置临时变量供queryListener使用
            this.listener = listener;
            // Passes true with the caller's skus, so the inventory returned to queryListener
            // carries their details for pricing.
            mHelper.queryInventoryAsync(true, inObj.skus, queryListener);
        } catch (Exception e) {
            inObj.isOk = false;
            inObj.errMsg = "";
            inObj.errorCode = INAPPS_SERVICE_SETUP_ERROR;
            if (listener != null) {
                listener.onInAppsResponse(this.inAppObj);
            }
            return;
        }
    }// end doGetInAppInfo

    /**
     * 查询用户已购买的商品
     *
     * @param inObj
     * @param listener
     */
    @Override
    public void doInAppsRestore(InAppsOperation inObj, InAppsClientInterface listener) {
        if (!this.isSetupOK) {
            inObj.isOk = false;
            inObj.errMsg = "";
            inObj.errorCode = INAPPS_SERVICE_SETUP_ERROR;
            if (listener != null) {
                listener.onInAppsResponse(inObj);
            }
            return;
        }

        try {
            // Queries the whole inventory with no sku list. The owned skus are appended to
            // inObj.skus, which is not cleared first.
            this.inAppObj = inObj;
            this.listener = listener;
            //查询内购商品信息
            mHelper.queryInventoryAsync(queryListenerRestore);
        } catch (Exception e) {
            this.inAppObj.isOk = false;
            this.inAppObj.errMsg = "";
            this.inAppObj.errorCode = INAPPS_SERVICE_SETUP_ERROR;
            if (listener != null) {
                listener.onInAppsResponse(this.inAppObj);
            }
            return;
        }
    }// end doInAppsRestore

    /**
     * 购买商品结果回调
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                // Response code 7 is the only failure that sets alreadyOwn; every failure is
                // reported as INAPPS_SERVER_ERROR, carrying the helper's message.
                if (result.getResponse() == 7) {
                    inAppObj.alreadyOwn = true;
                }
                inAppObj.isOk = false;
                inAppObj.errMsg = result.getMessage();
                inAppObj.errorCode = INAPPS_SERVER_ERROR;
            } else if (!verifyDeveloperPayload(purchase)) {
                inAppObj.isOk = false;
                inAppObj.errMsg = "";
                inAppObj.errorCode = INAPPS_AUTH_ERROR;
            } else {
                inAppObj.isOk = true;
                inAppObj.errorCode = INAPPS_NO_ERROR;
                inAppObj.errMsg = "";
            }

            if (listener != null) {
                listener.onInAppsResponse(inAppObj);
            }
        }
    };

    /**
     * 查询内购商品信息回调
     */
    private IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isFailure()) {
                inAppObj.isOk = false;
                inAppObj.errMsg = result.getMessage();
                inAppObj.errorCode = INAPPS_SERVER_ERROR;
            } else {
                // 有商品详情时读取各sku的价格
                if (inv.mSkuMap.size() > 0) {
                    for (String sku : inAppObj.skus) {
                        if (inv.hasDetails(sku)) {
                            inAppObj.skusPrice.put(sku, inv.getSkuDetails(sku).getPrice());
                        }
                    }
                }
                inAppObj.isOk = true;
                inAppObj.errorCode = INAPPS_NO_ERROR;
                inAppObj.errMsg = "";
            }

            // 回调接口
            if (listener != null) {
                listener.onInAppsResponse(inAppObj);
            }
        }
    };

    /**
     * 查询用户已购买商品回调
     */
    private IabHelper.QueryInventoryFinishedListener queryListenerRestore = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // A null inventory is checked before it is read, and reported as a server error
            // carrying the result's message.
            if (inv == null) {
                inAppObj.isOk = false;
                inAppObj.errMsg = result.getMessage();
                inAppObj.errorCode = INAPPS_SERVER_ERROR;
            } else {
                // The owned list is read before the result is checked, but it is used only on
                // success.
                List<String> owned = inv.getAllOwnedSkus(); //查询所有已购的sku
                // 获取当前已购的商品
                if (result.isFailure()) {
                    inAppObj.isOk = false;
                    inAppObj.errMsg = result.getMessage();
                    inAppObj.errorCode = INAPPS_SERVER_ERROR;
                } else {
                    for (String sku : owned) {
                        inAppObj.skus.add(sku);
                    }
                    inAppObj.isOk = true;
                    inAppObj.errorCode = INAPPS_NO_ERROR;
                    inAppObj.errMsg = "";
                }
            }
            // 回调接口
            if (listener != null) {
                listener.onInAppsResponse(inAppObj);
            }
        }
    };

    @Override
    public boolean isSetupSuccessful() {
        return this.isSetupOK;
    }


    @Override
    public IabHelper getHelper() {
        return this.mHelper;
    }


    /* verifyDeveloperPayload() - 开发者自己实现验证交易单是否合法
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        /** todo
         * 开发者拿到payload后，要对这个payload和对应的订单进行验证，确定这个订单是	消费者在你的应用的服务器上发出的。
         * 可参看google官方提供的安全控制办法http://developer.android.com/guide/google/play/billing/billing_best_practices.html#verify-purchase
         * 此处不做验证，直接返回true。
         */
        return true;
    }

    @Override
    public void destroy() {
        // Exceptions of type IllegalArgumentException from dispose are swallowed, and the
        // reference is dropped either way. Later operations then fail through their catch blocks,
        // because isSetupOK is left as it was.
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IllegalArgumentException e) {
            }
            mHelper = null;
        }
    }
}
