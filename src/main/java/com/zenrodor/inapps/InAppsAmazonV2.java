/*
 * Implements the store operations on the Amazon in-app purchasing service, where every request is
 * asynchronous. Each do* method stores the operation object and listener in fields and sends a
 * PurchasingService request; the inner listener later fills that same object and calls the
 * listener. Setup is the user-data request sent by the constructor, and until a successful
 * response stores a user id, each operation fails at once with a setup error. Prices and restore
 * results finish through didOK, which uses isRestore to hold back the callback until the last page
 * of purchase updates. Only one operation can be pending at a time, because each call overwrites
 * the shared fields.
 */
package com.zenrodor.inapps;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InAppsAmazonV2 implements InAppsInterface {

    /**
     * A non-null value is the setup flag for every operation. It is set by successful user-data,
     * purchase and purchase-updates responses, and cleared when a user-data request fails or is
     * not supported.
     */
    private String newAmazonUserId;

    private String newAmazonMarketplace;

    /**
     * True while restore pages are still being gathered; didOK does nothing while it is true.
     */
    private boolean isRestore = false;

    /**
     * Shared with the inner listener: a response always reports into the object and listener
     * stored by the most recent call.
     */
    private InAppsOperation inObj;

    private InAppsClientInterface listener;

    public InAppsAmazonV2(Context ctx) {
        // The listener is registered before getUserData so the user-data response has somewhere to
        // go. Because that request does not block, isSetupSuccessful returns false until
        // onUserDataResponse has run.
        PurchasingService.registerListener(ctx, new MyPurchasingListener());
        PurchasingService.getUserData(); //以非阻塞方式加载当前登录用户的userId
    }

    @Override
    public IabHelper getHelper() {
        // This store has no IabHelper, so callers get null.
        return null;
    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean isSetupSuccessful() {
        return (newAmazonUserId != null);
    }

    @Override
    public void doInAppPurchase(Activity activity, InAppsOperation inAppObj, InAppsClientInterface listener) {
        // This failure is reported synchronously, with no store request sent; a null listener
        // means the result is only visible in inAppObj.
        if (newAmazonUserId == null) {
            inAppObj.isOk = false;
            inAppObj.errMsg = "";
            inAppObj.errorCode = INAPPS_SERVICE_SETUP_ERROR;
            if (listener != null) {
                listener.onInAppsResponse(inAppObj);
            }
            return;
        }
        // Cleared so that didOK, called from a successful purchase response, sends the callback.
        this.isRestore = false;
        // Only skus.get(0) is bought; an empty list throws IndexOutOfBoundsException before any
        // request is sent.
        this.inObj = inAppObj;
        this.listener = listener;
        //向amazon应用程序商店发送购买请求
        PurchasingService.purchase(inAppObj.skus.get(0));
    }

    @Override
    public void doGetInAppInfo(InAppsOperation inAppObj, InAppsClientInterface listener) {
        if (newAmazonUserId == null) {
            inAppObj.isOk = false;
            inAppObj.errMsg = "";
            inAppObj.errorCode = INAPPS_SERVICE_SETUP_ERROR;
            if (listener != null) {
                listener.onInAppsResponse(inAppObj);
            }
            return;
        }
        this.isRestore = false;
        this.inObj = inAppObj;
        this.listener = listener;

        // Building a Set drops duplicate skus, so each product is asked for once.
        Set<String> skuSet = new HashSet<String>();
        for (String sku : this.inObj.skus) { //将skus转换成Set<String>类型，供后面的getProductData()使用
            skuSet.add(sku);
        }

        //告知PurchasingService请求亚马逊应用程序商店按照SKU获取产品数据。
        PurchasingService.getProductData(skuSet);
    }

    @Override
    public void doInAppsRestore(InAppsOperation inAppObj, InAppsClientInterface listener) {
        if (newAmazonUserId == null) {
            inAppObj.isOk = false;
            inAppObj.errMsg = "";
            inAppObj.errorCode = INAPPS_SERVICE_SETUP_ERROR;
            if (listener != null) {
                listener.onInAppsResponse(inAppObj);
            }
            return;
        }
        this.inObj = inAppObj;
        // Cleared because onPurchaseUpdatesResponse appends restored skus to this same list,
        // possibly over several pages.
        this.inObj.skus.clear();
        //使用getPurchaseUpdates实现恢复，并将结果里面ENTITLED类型的skus加入
        this.isRestore = true;
        this.listener = listener;
        PurchasingService.getPurchaseUpdates(false);
    }


    /**
     * Copies each price into skusPrice and removes it from the given map, so the caller's map ends
     * up empty; a null map copies nothing. While a restore is still paging, the call does nothing,
     * so a restore sends exactly one success callback, after its last page.
     */
    private void didOK(HashMap<String, String> skuList) {
        if (!this.isRestore) {
            this.inObj.errorCode = INAPPS_NO_ERROR;
            this.inObj.isOk = true;
            this.inObj.errMsg = "";
            if (skuList != null) {
                Iterator it = skuList.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    this.inObj.skusPrice.put(pairs.getKey().toString(), pairs.getValue().toString());
                    it.remove();
                }
            }
            if (listener != null) {
                this.listener.onInAppsResponse(this.inObj);
            }
        }
    }


    // 判断是否合格
    // @param receiptId 购买记录ID.
    // @param userData 账户信息
    // return 成功返回true. 失败返回 false.
    private boolean verifyReceiptFromYourService(String receiptId, UserData userData) {
        // 由开发者实现
        return true;
    }

    /**
     * 该类定义当用户通过亚马逊应用程序商店购买时响应
     *
     */
    class MyPurchasingListener implements PurchasingListener {

        /**
         * 这个回调会被调用，以响应用户数据的请求 。 它返回一个新的用户ID和市场。
         * <p>
         *  @param response 为您的应用程序提供当前用户
         */
        @Override
        public void onUserDataResponse(final UserDataResponse response) {

            Log.d("","onGetUserDataResponse: requestId (" + response.getRequestId()
                    + ") userIdRequestStatus: " + response.getRequestStatus() + ")");

            // Only this response sets up the class; operations called before it arrives fail with
            // INAPPS_SERVICE_SETUP_ERROR.
            final UserDataResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL: //获取用户数据成功
                    Log.d("","onUserDataResponse: get user id (" + response.getUserData().getUserId()
                            + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
                    newAmazonUserId = response.getUserData().getUserId();
                    newAmazonMarketplace = response.getUserData().getMarketplace();
                    break;
                // Clearing the id makes isSetupSuccessful false, and later operations fail with a
                // setup error until a new successful response arrives.
                case FAILED: //获取用户数据失败
                case NOT_SUPPORTED: //不支持获取用户数据
                    //清除之前的用户数据
                    newAmazonUserId = null;
                    newAmazonMarketplace = null;
                    break;
            }
        }

        /**
         * 被调用以响应产品数据的请求（结合处理getProductData（Set <String>）。
         * <p>
         *  @param itemDataResponse 包含当前的产品和任何无效SKU的数据。
         */
        @Override
        public void onProductDataResponse(final ProductDataResponse itemDataResponse) {
            final ProductDataResponse.RequestStatus status = itemDataResponse.getRequestStatus();
            Log.d("","onProductDataResponse: RequestStatus (" + status + ")");
            switch (status) {
                case SUCCESSFUL:
                    // A single unavailable sku fails the whole request with
                    // INAPPS_INVALID_SKU_ERROR, and no prices are reported, even for the valid
                    // skus.
                    if(itemDataResponse.getUnavailableSkus().size()>0) {
                        inObj.isOk = false;
                        inObj.errMsg = "";
                        inObj.errorCode = INAPPS_INVALID_SKU_ERROR;
                        if (listener != null) {
                            listener.onInAppsResponse(inObj);
                        }
                    }
                    else {
                        //处理请求的产品数据和SKU两者的条目列表
                        final HashMap<String, String> skuList = new HashMap<String, String>();
                        final Map<String, Product> items = itemDataResponse.getProductData();
                        for (final String key : items.keySet()) {
                            final Product i = items.get(key);
                            // The price is stored as the string form of Price.getValue(), keyed by
                            // the product map's key, not by i.getSku().
                            skuList.put(key, String.valueOf(i.getPrice().getValue()));
                            Log.d("", String.format(
                                    "Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", i.getTitle(),
                                    i.getProductType().toString(), i.getSku(), i.getPrice(), i.getDescription()));
                        }
                        didOK(skuList);
                    }
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    // Both statuses are reported as a setup error, with an empty message.
                    inObj.isOk = false;
                    inObj.errMsg = "";
                    inObj.errorCode = INAPPS_SERVICE_SETUP_ERROR;
                    if (listener != null) {
                        listener.onInAppsResponse(inObj);
                    }
                    break;
            }
        }

        /**
         * 为响应购买请求（通过调用PurchasingService.purchase）调用。
         * <p>
         *  @param response 购买结果。
         */
        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            final String requestId = response.getRequestId().toString();
            final String userId = response.getUserData().getUserId();
            final PurchaseResponse.RequestStatus status = response.getRequestStatus();
            Log.d("", "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

            switch (status) {
                case SUCCESSFUL:
                    response.getReceipt();
                    // The user id and marketplace from the purchase response replace the stored
                    // ones.
                    newAmazonUserId = response.getUserData().getUserId();
                    newAmazonMarketplace = response.getUserData().getMarketplace();
                    didOK(null);
                    break;
                case ALREADY_PURCHASED: //该项目已经属于用户的账户，不能再次购买
                    // An owned item is reported as a failure with INAPPS_SERVER_ERROR; callers can
                    // tell it apart only by alreadyOwn.
                    inObj.alreadyOwn = true;
                    inObj.isOk = false;
                    inObj.errMsg = "";
                    inObj.errorCode = INAPPS_SERVER_ERROR;
                    if (listener != null) {
                        listener.onInAppsResponse(inObj);
                    }
                    break;
                case INVALID_SKU: //无效的SKU
                    inObj.isOk = false;
                    inObj.errMsg = "";
                    inObj.errorCode = INAPPS_INVALID_SKU_ERROR;
                    if (listener != null) {
                        listener.onInAppsResponse(inObj);
                    }
                    break;
                case FAILED: //失败
                case NOT_SUPPORTED: //不支持
                    inObj.isOk = false;
                    inObj.errMsg = "";
                    inObj.errorCode = INAPPS_SERVICE_SETUP_ERROR;
                    if (listener != null) {
                        listener.onInAppsResponse(inObj);
                    }
                    break;
            }
        }

        /**
         * 这个回调被调用以响应getPurchaseUpdates。
         * <p>
         *  @param response 包括用户帐户的购买记录。
         */
        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            Log.d("", "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                    + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus()
                    + ") userId (" + response.getUserData().getUserId() + ")");
            final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    newAmazonUserId = response.getUserData().getUserId();
                    newAmazonMarketplace = response.getUserData().getMarketplace();
                    // Only ENTITLED receipts are added to skus; receipts of other product types
                    // are skipped.
                    for (final Receipt receipt : response.getReceipts()) {
                        // 只收集ENTITLED类型的sku
                        if (receipt.getProductType() == ProductType.ENTITLED) {
                            inObj.skus.add(receipt.getSku());
                        }
                    }
                    // When more pages remain, the next page is requested and isRestore stays true,
                    // so the didOK below does nothing. The last page clears it first, so didOK
                    // reports everything collected. For example, pages holding 2 and then 1
                    // ENTITLED receipt produce a single callback with 3 skus.
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    }
                    else {
                        isRestore = false;
                    }
                    didOK(null);
                    break;
                case FAILED: //失败
                case NOT_SUPPORTED: //不支持
                    // A failure on any page is reported at once, keeping the skus gathered so far.
                    // isRestore stays true until the next purchase or info call resets it.
                    inObj.isOk = false;
                    inObj.errMsg = "";
                    inObj.errorCode = INAPPS_SERVICE_SETUP_ERROR;
                    if (listener != null) {
                        listener.onInAppsResponse(inObj);
                    }
                    break;
            }
        }
    } // end MyPurchasingListener

} // end InAppsAmazonV2
