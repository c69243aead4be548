/*
 * Renders an ad top bar into a supplied FrameLayout and keeps its parts in step with playback and
 * ad-sequence state. The bar comes either from a prerender session's view or from a
 * DynamicTopBarRenderer built from the ad's template info. The first bindModel copies config and
 * state into fields and starts rendering. Each later setter updates a field and calls
 * refreshViews, which pushes visibility, texts and progress to the current renderer. Success
 * attaches the view at the top of the container and tells the attach listener. Failures go through
 * notifyFailed on the main thread, which reports at most once, and destroy tears down listeners,
 * the view and the renderer or session.
 */
package com.bytedance.sdk.openadsdk.render.topbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.component.utils.ResourceHelper;
import com.bytedance.sdk.openadsdk.core.dynamic.listener.InteractionListener;
import com.bytedance.sdk.openadsdk.core.dynamic.listener.RenderListener;
import com.bytedance.sdk.openadsdk.core.dynamic.render.DynamicTopBarRenderer;
import com.bytedance.sdk.openadsdk.core.model.AdInteractionInfo;
import com.bytedance.sdk.openadsdk.core.model.AdSlotModel;
import com.bytedance.sdk.openadsdk.core.model.EndcardInfo;
import com.bytedance.sdk.openadsdk.core.model.TemplateInfo;
import com.bytedance.sdk.openadsdk.monitor.ExceptionReporter;
import com.bytedance.sdk.openadsdk.render.state.TopBarState;
import com.bytedance.sdk.openadsdk.render.topbar.prerender.TopBarPrerenderSession;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TopBarRenderer implements TopBarEventListener, TopBarController {

    private final Context context;

    private final FrameLayout container;

    private final AdSlotModel adData;

    /**
     * When non-null, rendering always goes through this session instead of building a renderer
     * here, and destroy releases the session rather than destroying the renderer.
     */
    private final TopBarPrerenderSession prerenderSession;

    /**
     * Set on every renderer this class drives, so its interaction events pass through
     * forwardEvent, which drops them after destroy.
     */
    private final InteractionListener interactionListener =
            new InteractionListener() {
                @Override
                public void onInteraction(View view, String adKeyEvent, AdInteractionInfo interactionInfo,
                        Map<String, Object> clientExtraInfo) {
                    forwardEvent(view, adKeyEvent, interactionInfo, clientExtraInfo);
                }
            };

    /**
     * The renderer in use; render callbacks and the retry compare against it to ignore results
     * from a renderer that has since been replaced or discarded.
     */
    private DynamicTopBarRenderer renderer;

    private RenderListener attachListener;

    /**
     * Kept so destroy can unregister it from the prerender session.
     */
    private RenderListener prerenderListener;

    private TopBarState state;

    private TopBarConfig config;

    private EndcardInfo endcardInfo;

    private TopBarEventListener listener;

    private TopBarCallback resultCallback;

    private View topBarView;

    /**
     * Set on the first bindModel so rendering starts only once; attached, failed and destroyed
     * below are set by render success, notifyFailed and destroy and are read across threads.
     */
    private volatile boolean initialized;

    private volatile boolean attached;

    private volatile boolean failed;

    private volatile boolean destroyed;

    private final boolean interactive;

    /**
     * Enables the single re-render on error code 3006 in onRenderFailed.
     */
    private boolean playableMode;

    private boolean skipShown;

    private boolean closeRequested;

    private boolean hasNextAd;

    private boolean nextAdPending;

    private boolean hidden;

    private boolean fullscreen;

    private boolean fixedSize;

    private int waitSeconds;

    private int currentIndex;

    private int totalCount;

    private int progress;

    private int totalDuration;

    private int mode;

    /**
     * Counts re-renders; only a failure seen while it is still 0 triggers one.
     */
    private int retryCount;

    private final int timeoutMillis;

    private String nextAdTips;

    private String waitTips;

    /**
     * Last key built by recordState, used to tell whether the visible state changed.
     */
    private String lastStateKey;

    /**
     * Null until the first refresh, so the first refresh always counts as a change.
     */
    private Boolean lastNextAdVisible;

    private final Set<String> reportedEvents = new HashSet<String>();

    /**
     * Only stores its arguments; nothing renders until bindModel is called.
     */
    public TopBarRenderer(Context context, FrameLayout container, AdSlotModel adData,
            TopBarPrerenderSession prerenderSession,
            boolean interactive, int timeoutMillis) {
        this.context = context;
        this.container = container;
        this.adData = adData;
        this.prerenderSession = prerenderSession;
        this.interactive = interactive;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void setAttachListener(RenderListener listener) {
        this.attachListener = listener;
    }

    public void setResultCallback(TopBarCallback callback) {
        this.resultCallback = callback;
    }

    public void setPlayableMode(boolean playableMode) {
        this.playableMode = playableMode;
    }

    @Override
    public void setListener(TopBarEventListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void bindModel(TopBarConfig config, TopBarState state) {
        if (destroyed) {
            return;
        }
        if (config != null) {
            this.config = config;
            this.hidden = config.isHidden();
            this.fullscreen = config.isFullscreen();
            this.hasNextAd = config.hasNextAd();
            this.nextAdPending = config.isNextAdPending();
            this.currentIndex = config.getCurrentIndex();
            this.totalCount = config.getTotalCount();
            this.nextAdTips = config.getNextAdTips();
            this.waitTips = config.getWaitTips();
            this.endcardInfo = config.getEndcardInfo();
        }
        if (state != null) {
            this.state = state;
            this.progress = state.getProgress();
            this.totalDuration = state.getDuration();
            this.mode = state.getMode();
            this.hidden = this.hidden || state.isHidden();
        }
        if (!initialized) {
            initialized = true;
            dispatchRender();
        }
    }

    /**
     * A supplied prerender session always wins over building a renderer here.
     */
    private void dispatchRender() {
        if (prerenderSession != null) {
            renderPrerender();
            return;
        }
        renderDynamicTopBar();
    }

    /**
     * Missing or invalid template info fails with 3000 before any renderer is created.
     */
    private void renderDynamicTopBar() {
        TemplateInfo tplInfo = getTemplateInfo();
        if (tplInfo == null || !tplInfo.isValid()) {
            notifyFailed(3000, "dynamic link topbar tpl_info is invalid");
            return;
        }
        // Kept in a final local so the callbacks can check it is still the current renderer.
        final DynamicTopBarRenderer renderer = new DynamicTopBarRenderer(
                context, adData, tplInfo.getTemplate(), tplInfo.getData());
        this.renderer = renderer;
        renderer.setInteractionListener(interactionListener);
        ensureWaitTipsKey(tplInfo);
        renderer.render(new RenderListener() {
            @Override
            public void onRenderSuccess(View view) {
                // Ignores results that arrive after destroy or from a renderer that a retry
                // replaced.
                if (destroyed || TopBarRenderer.this.renderer != renderer || view == null || container == null) {
                    return;
                }
                attached = true;
                topBarView = view;
                // A view can have only one parent, so addView would throw if it were still
                // attached elsewhere.
                if (topBarView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) topBarView.getParent()).removeView(topBarView);
                }
                // The container holds only the bar; any earlier child is removed.
                container.removeAllViews();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                // Full width, content height, pinned to the top.
                lp.gravity = Gravity.TOP;
                container.addView(topBarView, lp);
                // Raises the container above its siblings so the bar is not covered.
                container.bringToFront();
                logState("render_success_attach");
                notifyAttached();
                topBarView.post(new Runnable() {
                    @Override
                    public void run() {
                        logState("render_success_post");
                    }
                });
                // Applies the fields gathered while the render was still running.
                refreshViews();
            }

            @Override
            public void onRenderFail(int code, String msg) {
                if (!destroyed) {
                    onRenderFailed(renderer, code, msg);
                }
            }
        }, timeoutMillis);
    }

    /**
     * Hops to the main thread before touching state, then drops failures from a renderer that is
     * no longer current. Example: a first 3006 in playable mode raises retryCount to 1 and posts a
     * fresh render; a 3006 from that new renderer finds retryCount 1 and goes to notifyFailed.
     */
    private void onRenderFailed(final DynamicTopBarRenderer renderer,
            final int code, final String msg) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onRenderFailed(renderer, code, msg);
                }
            });
            return;
        }
        if (destroyed || this.renderer != renderer) {
            return;
        }

        // In playable mode, error 3006 gets one fresh render attempt before failing.
        if (playableMode && prerenderSession == null && code == 3006) {
            if (retryCount <= 0) {
                // Without a container the retry cannot be posted, so it fails at once.
                if (container == null) {
                    notifyFailed(code, msg);
                    return;
                }
                retryCount++;
                // View.post returns false when the runnable could not be queued; that case fails
                // instead of waiting forever.
                boolean posted = container.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the retry if the bar was destroyed, attached in the meantime, or
                        // already replaced.
                        if (destroyed || attached || TopBarRenderer.this.renderer != renderer) {
                            return;
                        }
                        // The old renderer is destroyed and the field cleared so
                        // renderDynamicTopBar builds a new one.
                        renderer.destroy();
                        TopBarRenderer.this.renderer = null;
                        renderDynamicTopBar();
                    }
                });
                if (!posted) {
                    notifyFailed(code, msg);
                }
                return;
            }
        }

        notifyFailed(code, msg);
    }

    /**
     * Three states resolve at once: rendered attaches the session's view; failed reports the
     * session's error, or 3002 when it has none; not pending reports 3003. Only a pending session
     * gets a listener that waits for the outcome.
     */
    private void renderPrerender() {
        prerenderSession.markUsed();
        prerenderSession.touch();
        if (prerenderSession.isRendered()) {
            attachPrerender(prerenderSession.getRenderer(), prerenderSession.getView());
            return;
        }
        if (prerenderSession.isFailed()) {
            RenderError error = prerenderSession.getError();
            notifyFailed(error == null ? 3002 : error.getCode(),
                    error == null ? "topbar prerender failed" : error.getMessage());
            return;
        }
        if (!prerenderSession.isPending()) {
            notifyFailed(3003, "topbar prerender record is released");
            return;
        }
        prerenderListener = new RenderListener() {
            @Override
            public void onRenderSuccess(View view) {
                if (destroyed) {
                    return;
                }
                // Uses the session's renderer with the view handed to the callback.
                attachPrerender(prerenderSession.getRenderer(), view);
            }

            @Override
            public void onRenderFail(int code, String msg) {
                if (!destroyed) {
                    notifyFailed(code, msg);
                }
            }
        };
        prerenderSession.addListener(prerenderListener);
        prerenderSession.touch();
    }

    /**
     * Off the main thread it re-posts itself through the container. With a null container it does
     * not hop and falls through to the 3004 failure. If destroyed, notifyFailed itself returns
     * early, so the report only goes out for a missing view, container or renderer.
     */
    private void attachPrerender(final DynamicTopBarRenderer prerenderRenderer,
            final View view) {
        if (container != null && Looper.myLooper() != Looper.getMainLooper()) {
            container.post(new Runnable() {
                @Override
                public void run() {
                    attachPrerender(prerenderRenderer, view);
                }
            });
            return;
        }
        if (destroyed || view == null || container == null || prerenderRenderer == null) {
            notifyFailed(3004, "topbar prerender attach invalid state");
            return;
        }
        // Adopts the session's renderer so refreshViews drives it and its interaction events route
        // through this class.
        this.renderer = prerenderRenderer;
        prerenderRenderer.setInteractionListener(interactionListener);
        attached = true;
        topBarView = view;
        if (topBarView.getParent() instanceof ViewGroup) {
            ((ViewGroup) topBarView.getParent()).removeView(topBarView);
        }
        container.removeAllViews();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        container.addView(topBarView, lp);
        container.bringToFront();
        if (prerenderSession != null) {
            prerenderSession.touch();
        }
        if (prerenderSession != null) {
            prerenderSession.touch();
        }
        logState("prerender_attach");
        notifyAttached();
        refreshViews();
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public boolean getPlayableMode() {
        return playableMode;
    }

    private void logState(String stage) {
        describeView(container);
        describeView(topBarView);
        describeChildren(container);
    }

    /**
     * Joins child descriptions as "index:description" separated by " | ", for example "0:View{...}
     * | 1:View{...}". It returns "null" for a null parent and an empty string when there are no
     * children.
     */
    private String describeChildren(ViewGroup parent) {
        if (parent == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (i > 0) {
                sb.append(" | ");
            }
            sb.append(i).append(":").append(describeView(parent.getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Example output:
     * "FrameLayout{visibility=VISIBLE,id=-1,size=1080x120,measured=1080x120,layout=-1x-2}", where
     * -1 and -2 in layout are the MATCH_PARENT and WRAP_CONTENT constants.
     */
    private String describeView(View view) {
        if (view == null) {
            return "null";
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return view.getClass().getSimpleName()
                + "{visibility=" + visibilityName(view.getVisibility())
                + ",id=" + view.getId()
                + ",size=" + view.getWidth() + "x" + view.getHeight()
                + ",measured=" + view.getMeasuredWidth() + "x" + view.getMeasuredHeight()
                + ",layout=" + (lp == null ? "null" : lp.width + "x" + lp.height)
                + "}";
    }

    /**
     * Values other than the three View constants are printed as plain numbers.
     */
    private String visibilityName(int visibility) {
        if (visibility == View.VISIBLE) {
            return "VISIBLE";
        }
        if (visibility == View.INVISIBLE) {
            return "INVISIBLE";
        }
        if (visibility == View.GONE) {
            return "GONE";
        }
        return String.valueOf(visibility);
    }

    /**
     * Null when there is no ad data, which renderDynamicTopBar treats as an invalid template.
     */
    private TemplateInfo getTemplateInfo() {
        if (adData == null) {
            return null;
        }
        return adData.getTopBarTemplateInfo();
    }

    @Override
    public void updateProgress(int progress, int totalDuration, int mode) {
        this.progress = Math.max(progress, 0);
        this.totalDuration = Math.max(totalDuration, 0);
        this.mode = mode;
        refreshViews();
    }

    @Override
    public void setSkipShown(boolean visible) {
        this.skipShown = visible;
        refreshViews();
    }

    @Override
    public void setCloseRequested(boolean requested) {
        this.closeRequested = requested;
        refreshViews();
    }

    @Override
    public void setHasNextAd(boolean hasNextAd) {
        this.hasNextAd = hasNextAd;
        refreshViews();
    }

    @Override
    public void setNextAdTips(String tips) {
        this.nextAdTips = tips;
        refreshViews();
    }

    @Override
    public void updateFixedSize(boolean fixed, int waitSeconds, int extra) {
        this.fixedSize = fixed;
        this.waitSeconds = fixed ? Math.max(waitSeconds, 0) : 0;
        refreshViews();
    }

    @Override
    public void updateNextAdPending(boolean pending, int extra) {
        this.nextAdPending = pending;
        refreshViews();
    }

    @Override
    public void updateIndex(int currentIndex, int totalCount) {
        this.currentIndex = currentIndex;
        this.totalCount = totalCount;
        refreshViews();
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        refreshViews();
    }

    @Override
    public void forwardEvent(View view, String adKeyEvent,
            AdInteractionInfo interactionInfo,
            Map<String, Object> clientExtraInfo) {
        if (destroyed) {
            return;
        }
        if (listener != null) {
            listener.forwardEvent(view, adKeyEvent, interactionInfo, clientExtraInfo);
        }
    }

    @Override
    public synchronized void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        listener = null;
        resultCallback = null;
        attachListener = null;
        if (prerenderSession != null && prerenderListener != null) {
            prerenderSession.removeListener(prerenderListener);
            prerenderListener = null;
        }
        if (topBarView != null && topBarView.getParent() instanceof ViewGroup) {
            ((ViewGroup) topBarView.getParent()).removeView(topBarView);
        }
        topBarView = null;
        if (prerenderSession != null) {
            prerenderSession.release("display_destroyed");
        } else if (renderer != null) {
            renderer.destroy();
        }
        renderer = null;
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Does nothing before a renderer exists or after destroy. Close is shown only when requested
     * and Skip is not shown. SoundView is hidden in the "agg_endcard" scene.
     */
    private void refreshViews() {
        if (destroyed || renderer == null) {
            return;
        }
        boolean progressVisible = isProgressVisible();
        boolean endcardLayout = isAggEndcard();
        boolean skipVisible = this.skipShown;
        boolean closeVisible = this.closeRequested && !skipVisible;
        EndcardInfo renderedEndcard = buildEndcardInfo();
        renderer.setEndcardInfo(renderedEndcard);
        renderer.setComponentVisibility("CountdownText", progressVisible ? "visible" : "hidden");
        renderer.setComponentVisibility("Skip", skipVisible ? "visible" : "hidden");
        renderer.setComponentVisibility("Close", closeVisible ? "visible" : "hidden");
        renderer.setComponentVisibility("SoundView", endcardLayout ? "hidden" : "visible");
        recordState(progressVisible, skipVisible, closeVisible);
        // The next-ad component shows when a next ad is known or still pending.
        boolean nextAdVisible = hasNextAd || nextAdPending;
        renderer.setComponentVisibility("NextAd", nextAdVisible ? "visible" : "hidden");
        if (lastNextAdVisible == null || lastNextAdVisible.booleanValue() != nextAdVisible) {
            resolveNextAdText(renderedEndcard);
            lastNextAdVisible = nextAdVisible;
        }
        // Example: index 2 of 3 shows the indicator, while index 0 of 3 hides it unless fixedSize
        // is set.
        boolean indicatorVisible = fixedSize || (currentIndex > 0 && totalCount > 0);
        renderer.setIndicatorText(buildIndicatorText(indicatorVisible));
        renderer.setComponentVisibility("IndicatorView", indicatorVisible ? "visible" : "hidden");
        // progress is clamped to 0..totalDuration and subtracted from it. With duration 30,
        // progress 7 sends 23, progress 40 sends 0 and progress -5 sends 30.
        int safeRemainingProgress = Math.max(0, Math.min(progress, totalDuration));
        renderer.setProgress(totalDuration - safeRemainingProgress, totalDuration);
        if (topBarView != null) {
            // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
            topBarView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The key joins the template key, which reads "null" with no state, and the flags, for example
     * "tpl|false|true|false|false|false|false". An unchanged key returns early; otherwise it is
     * stored.
     */
    private void recordState(boolean progressVisible, boolean skipVisible, boolean closeVisible) {
        String tplKey = state == null ? null : state.getTemplateKey();
        String stateKey = tplKey
                + "|" + hidden
                + "|" + progressVisible
                + "|" + skipVisible
                + "|" + closeVisible
                + "|" + this.skipShown
                + "|" + this.closeRequested;
        if (stateKey.equals(lastStateKey)) {
            return;
        }
        lastStateKey = stateKey;
    }

    // Returns the endcard info with the resolved next-ad text, copying it only when the text differs.
    private EndcardInfo buildEndcardInfo() {
        // The text comes from the endcard info itself, then nextAdTips, then a string resource.
        String nextAdText = resolveNextAdText(endcardInfo);
        // Reuses the existing object when its text already matches, which avoids building a copy
        // on every refresh.
        if (endcardInfo != null && TextUtils.equals(nextAdText, endcardInfo.getNextAdText())) {
            return endcardInfo;
        }
        try {
            // Works on a copy parsed from the raw JSON's string form. With no endcard info, the
            // result holds only the next-ad text.
            JSONObject raw = endcardInfo == null || endcardInfo.getRawJson() == null
                    ? new JSONObject()
                    : new JSONObject(endcardInfo.getRawJson().toString());
            raw.put("endcard_next_ad_text", nextAdText);
            return EndcardInfo.fromJson(raw);
        } catch (Throwable e) {
            ExceptionReporter.report(e, "", "", "", 628, "");
            return endcardInfo;
        }
    }

    /**
     * Uses the first non-empty source: the endcard's own text, then the configured tips, then the
     * packaged string resource.
     */
    private String resolveNextAdText(EndcardInfo renderedEndcard) {
        if (renderedEndcard != null && !TextUtils.isEmpty(renderedEndcard.getNextAdText())) {
            return renderedEndcard.getNextAdText();
        }
        if (!TextUtils.isEmpty(nextAdTips)) {
            return nextAdTips;
        }
        return context.getString(ResourceHelper.getStringId(context,
                "tt_multiple_playable_next_ad_tips"));
    }

    /**
     * Needs both progress and duration above 0, and hides while Skip or Close is active. Example:
     * progress 0 hides it.
     */
    private boolean isProgressVisible() {
        return totalDuration > 0 && progress > 0 && !skipShown && !closeRequested;
    }

    private boolean isAggEndcard() {
        return state != null && "agg_endcard".equals(state.getScene());
    }

    /**
     * Returns an empty string when hidden, the wait text in fixed-size mode, and otherwise the
     * formatted resource. If formatting fails it falls back to the bare "index/total", for example
     * "2/3".
     */
    private String buildIndicatorText(boolean visible) {
        if (!visible) {
            return "";
        }
        if (fixedSize) {
            return buildWaitText(waitSeconds);
        }
        try {
            return context.getString(
                    ResourceHelper.getStringId(context, "tt_multiple_ad_indicator"),
                    currentIndex,
                    totalCount);
        } catch (Throwable e) {
            ExceptionReporter.report(e, "", "", "", 665, "");
            return currentIndex + "/" + totalCount;
        }
    }

    /**
     * The pattern comes from the configured wait tips, then the string resource, then a built-in
     * "%1$ds" pattern. Seconds are clamped to at least 0, so -3 with the built-in pattern gives
     * "Next ad in 0s". A pattern that does not fit the single integer makes String.format throw
     * and uses the built-in text instead.
     */
    private String buildWaitText(int seconds) {
        String tips = waitTips;
        if (TextUtils.isEmpty(tips)) {
            try {
                tips = context.getString(
                        ResourceHelper.getStringId(context, "tt_multiple_playable_wait_tips"));
            } catch (Throwable e) {
                ExceptionReporter.report(e, "", "", "", 676, "");
                tips = "Next ad in %1$ds";
            }
        }
        try {
            return String.format(tips, Math.max(seconds, 0));
        } catch (Throwable e) {
            ExceptionReporter.report(e, "", "", "", 682, "");
            return "Next ad in " + Math.max(seconds, 0) + "s";
        }
    }

    /**
     * Always runs on the main thread, posting itself there when needed. The failed flag makes it
     * report only the first failure, and nothing is reported after destroy. The attach listener
     * gets the code and message; the result callback gets them as a RenderError.
     */
    private void notifyFailed(final int code, final String msg) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyFailed(code, msg);
                }
            });
            return;
        }
        if (destroyed || failed) {
            return;
        }
        failed = true;
        RenderError error = new RenderError(code, msg);
        if (attachListener != null) {
            attachListener.onRenderFail(code, msg);
        }
        if (resultCallback != null) {
            resultCallback.onResult(error);
        }
    }

    /**
     * Hands over the view that was just added to the container.
     */
    private void notifyAttached() {
        if (attachListener != null) {
            attachListener.onRenderSuccess(topBarView);
        }
    }

    /**
     * Stored in a set, so recording the same name twice keeps one entry.
     */
    private void recordReport(String field) {
        reportedEvents.add(field);
    }

    // Records when neither template part references the wait tips or the indicator.
    private void ensureWaitTipsKey(TemplateInfo tplInfo) {
        // Checks the camelCase and snake_case wait-tips names and the IndicatorView name in both
        // template and data; any single match means nothing is recorded.
        if (containsKeyRecursive(tplInfo.getTemplate(), "playableWaitTips")
                || containsKeyRecursive(tplInfo.getData(), "playableWaitTips")
                || containsKeyRecursive(tplInfo.getTemplate(), "playable_wait_tips")
                || containsKeyRecursive(tplInfo.getData(), "playable_wait_tips")
                || containsKeyRecursive(tplInfo.getTemplate(), "IndicatorView")
                || containsKeyRecursive(tplInfo.getData(), "IndicatorView")) {
            return;
        }
        recordReport("playable_wait_tips");
    }

    /**
     * Matches an object key at any depth, or a leaf value equal to the key. For example,
     * {"children":[{"type":"IndicatorView"}]} matches "IndicatorView" through the string value
     * inside the array. Null and other non-JSON leaves that differ return false.
     */
    private boolean containsKeyRecursive(Object value, String key) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String currentKey = keys.next();
                if (key.equals(currentKey) || containsKeyRecursive(object.opt(currentKey), key)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                if (containsKeyRecursive(array.opt(i), key)) {
                    return true;
                }
            }
            return false;
        }
        return key.equals(value);
    }

    /**
     * In this class it is called only from notifyFailed, with the failure's code and message.
     */
    public interface TopBarCallback {
        void onResult(RenderError error);
    }
}
