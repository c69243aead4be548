/*
 * Contract for a top bar: a caller sets its listeners, binds a config and state to start
 * rendering, pushes playback changes such as progress, skip or close, next-ad text, index and
 * hidden state, and finally destroys it. Status queries report whether it initialized, attached or
 * failed.
 */
package com.bytedance.sdk.openadsdk.render.topbar;

import com.bytedance.sdk.openadsdk.core.dynamic.listener.RenderListener;
import com.bytedance.sdk.openadsdk.render.state.TopBarState;

public interface TopBarController {

    void setAttachListener(RenderListener listener);

    void setListener(TopBarEventListener listener);

    void bindModel(TopBarConfig config, TopBarState state);

    boolean isInitialized();

    boolean isAttached();

    boolean isFailed();

    boolean getPlayableMode();

    void updateProgress(int progress, int totalDuration, int mode);

    void setSkipShown(boolean visible);

    void setCloseRequested(boolean requested);

    void setHasNextAd(boolean hasNextAd);

    void setNextAdTips(String tips);

    void updateFixedSize(boolean fixed, int waitSeconds, int extra);

    void updateNextAdPending(boolean pending, int extra);

    void updateIndex(int currentIndex, int totalCount);

    void setHidden(boolean hidden);

    void destroy();
}
