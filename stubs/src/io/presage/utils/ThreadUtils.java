// Stand-in for the Presage SDK's ThreadUtils (io.presage.utils): runs work on the main thread.
package io.presage.utils;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
