/*
 * Callback for a tap on a rendered component, with its view, event name, tap info and extra data.
 */
package com.bytedance.sdk.openadsdk.core.dynamic.listener;

import android.view.View;

import com.bytedance.sdk.openadsdk.core.model.AdInteractionInfo;

import java.util.Map;

public interface InteractionListener {

    void onInteraction(View view, String adKeyEvent, AdInteractionInfo interactionInfo,
            Map<String, Object> clientExtraInfo);
}
