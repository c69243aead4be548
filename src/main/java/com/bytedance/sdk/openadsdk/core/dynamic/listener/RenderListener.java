/*
 * Reports a render's outcome: the built view, or a failure code and message.
 */
package com.bytedance.sdk.openadsdk.core.dynamic.listener;

import android.view.View;

public interface RenderListener {

    void onRenderSuccess(View view);

    void onRenderFail(int code, String msg);
}
