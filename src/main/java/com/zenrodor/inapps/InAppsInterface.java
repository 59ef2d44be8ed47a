/*
 * Contract shared by the store implementations: three asynchronous operations that report through
 * InAppsClientInterface by filling the InAppsOperation passed in, plus setup, helper access and
 * teardown.
 */
package com.zenrodor.inapps;

import android.app.Activity;

public interface InAppsInterface {

    /**
     * Values written to InAppsOperation.errorCode: zero is success. The Android helper failures
     * and an Amazon already-purchased response both use INAPPS_SERVER_ERROR.
     */
    public static final int INAPPS_NO_ERROR = 0;

    public static final int INAPPS_SERVICE_SETUP_ERROR = 0x1000;

    public static final int INAPPS_SERVICE_STATE_ERROR = 0x1001;

    public static final int INAPPS_AUTH_ERROR = 0x1002;

    public static final int INAPPS_INVALID_SKU_ERROR = 0x1003;

    public static final int INAPPS_SERVER_ERROR = 0x9999;

    /**
     * 是否初始化OK
     */
    public boolean isSetupSuccessful();

    /**
     * 执行购买操作
     *
     * @param activity
     * @param inAppObj 只能填一个sku
     * @param listener
     */
    public void doInAppPurchase(Activity activity, InAppsOperation inAppObj, InAppsClientInterface listener);

    /**
     * 获取商品的信息
     *
     * @param inAppObj
     * @param listener
     */
    public void doGetInAppInfo(InAppsOperation inAppObj, InAppsClientInterface listener);

    /**
     * 获取用户已购买的内购商品信息
     *
     * @param inAppObj
     * @param listener
     */
    public void doInAppsRestore(InAppsOperation inAppObj, InAppsClientInterface listener);

    /**
     * 返回内购对象
     */
    public IabHelper getHelper();

    /**
     * 销毁对象
     */
    public void destroy();
}// InAppsInterface
