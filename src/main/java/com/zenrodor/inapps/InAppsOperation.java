/*
 * Mutable, serializable request-and-result record: callers fill operation and skus, and a store
 * implementation writes isOk, errorCode, errMsg, alreadyOwn and skusPrice, and may append restored
 * skus.
 */
package com.zenrodor.inapps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class InAppsOperation implements Serializable {

    public static final int INAPP_PURCHASE = 4496;

    public static final int INAPP_INFO = 13200;

    public static final int INAPP_RESTORE = 8848;

    public boolean isOk;

    public int errorCode;

    public String errMsg;

    public boolean alreadyOwn = false;

    public int operation;

    //for purchase, only the skus[0] is used
    public ArrayList<String> skus = new ArrayList<>();

    //only for doGetInAppInfo
    public HashMap<String, String> skusPrice = new HashMap<>();

    public static String bky;
}
