package com.bytedance.sdk.openadsdk.monitor;

import android.util.Log;

/**
 * Stands in for the monitor's exception upload, whose server can't be had here:
 * it logs the throwable with its code and context instead of uploading it.
 */
public final class ExceptionReporter {

    private static final String TAG = "ExceptionReporter";

    private ExceptionReporter() {
    }

    public static void report(Throwable throwable, String tag, String adId, String scene,
            int code, String extra) {
        Log.w(TAG, "code=" + code + " tag=" + tag + " adId=" + adId + " scene=" + scene
                + " extra=" + extra, throwable);
    }
}
