/*
 * Receives tap events that a top bar forwards, with the same parameters as an InteractionListener
 * call.
 */
package com.bytedance.sdk.openadsdk.render.topbar;

import android.view.View;

import com.bytedance.sdk.openadsdk.core.model.AdInteractionInfo;

import java.util.Map;

public interface TopBarEventListener {

    void forwardEvent(View view, String adKeyEvent, AdInteractionInfo interactionInfo,
            Map<String, Object> clientExtraInfo);
}
