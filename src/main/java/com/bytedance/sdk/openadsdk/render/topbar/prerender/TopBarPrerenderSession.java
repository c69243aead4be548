/*
 * Starts a DynamicTopBarRenderer at construction and records its outcome in view or error, so a
 * later display can take the finished view or subscribe for the result. pending is true only from
 * construction until the posted build reports. Listeners added before then are told the outcome;
 * listeners added afterward are not and must read isRendered, isFailed, getView or getError.
 * release destroys the renderer and drops the view and listeners, which turns a still-queued build
 * into a no-op.
 */
package com.bytedance.sdk.openadsdk.render.topbar.prerender;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.bytedance.sdk.openadsdk.core.dynamic.listener.RenderListener;
import com.bytedance.sdk.openadsdk.core.dynamic.render.DynamicTopBarRenderer;
import com.bytedance.sdk.openadsdk.core.model.AdSlotModel;
import com.bytedance.sdk.openadsdk.core.model.TemplateInfo;
import com.bytedance.sdk.openadsdk.render.topbar.RenderError;

import java.util.ArrayList;
import java.util.List;

/** Renders an ad's top bar ahead of its display and keeps the outcome until a display takes it. */
public final class TopBarPrerenderSession {

    /**
     * Copied before each notification, so a listener can add or remove listeners from inside its
     * callback without breaking the loop.
     */
    private final List<RenderListener> listeners = new ArrayList<RenderListener>();

    private DynamicTopBarRenderer renderer;

    private View view;

    private RenderError error;

    private boolean pending;

    private boolean used;

    private long lastTouchMillis;

    public TopBarPrerenderSession(Context context, AdSlotModel adData, int timeoutMillis) {
        // A null ad, a missing template info or one without a template fails at once with 3000: no
        // render starts, pending stays false and no listener is told, since none can be added yet.
        TemplateInfo tplInfo = adData == null ? null : adData.getTopBarTemplateInfo();
        if (tplInfo == null || !tplInfo.isValid()) {
            error = new RenderError(3000, "dynamic link topbar tpl_info is invalid");
            return;
        }
        // Set before render posts its task, so isPending reads true from the end of construction
        // until a callback clears it.
        pending = true;
        renderer = new DynamicTopBarRenderer(context, adData, tplInfo.getTemplate(), tplInfo.getData());
        renderer.render(new RenderListener() {
            @Override
            public void onRenderSuccess(View rendered) {
                pending = false;
                view = rendered;
                for (RenderListener listener : new ArrayList<RenderListener>(listeners)) {
                    listener.onRenderSuccess(rendered);
                }
            }

            @Override
            public void onRenderFail(int code, String msg) {
                // Failure leaves view null, so isRendered stays false while isFailed turns true.
                pending = false;
                error = new RenderError(code, msg);
                for (RenderListener listener : new ArrayList<RenderListener>(listeners)) {
                    listener.onRenderFail(code, msg);
                }
            }
        }, timeoutMillis);
    }

    public void markUsed() {
        used = true;
    }

    public void touch() {
        lastTouchMillis = SystemClock.uptimeMillis();
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isRendered() {
        return view != null;
    }

    public boolean isFailed() {
        return error != null;
    }

    public DynamicTopBarRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return view;
    }

    public RenderError getError() {
        return error;
    }

    public void addListener(RenderListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RenderListener listener) {
        listeners.remove(listener);
    }

    /**
     * error is left as it is, so a failed session stays failed, while a rendered one becomes
     * neither rendered nor failed.
     */
    public void release(String reason) {
        pending = false;
        if (renderer != null) {
            renderer.destroy();
            renderer = null;
        }
        view = null;
        listeners.clear();
    }
}
