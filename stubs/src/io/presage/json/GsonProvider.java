// Stand-in for the Presage SDK's GsonProvider (io.presage.json): the SDK's Gson (the served one, via shared_presage).
package io.presage.json;

import android.content.Context;

import shared_presage.com.google.gson.Gson;

public final class GsonProvider {

    private static final Gson GSON = new Gson();

    private GsonProvider() {
    }

    public static Gson get(Context context) {
        return GSON;
    }
}
