/*
 * Turns a JSON template into a row of text views on the main thread, then lets callers change each
 * view's text and visibility by its component type. render posts build to the main looper, and
 * build fills the components map that every setter reads, so setters do nothing until a build has
 * run. Taps on a component that has an event go to whichever InteractionListener is set at tap
 * time. destroy stops a build that is still queued and cuts off later taps, but leaves views
 * already built in place.
 */
package com.bytedance.sdk.openadsdk.core.dynamic.render;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.core.dynamic.listener.InteractionListener;
import com.bytedance.sdk.openadsdk.core.dynamic.listener.RenderListener;
import com.bytedance.sdk.openadsdk.core.model.AdInteractionInfo;
import com.bytedance.sdk.openadsdk.core.model.AdSlotModel;
import com.bytedance.sdk.openadsdk.core.model.EndcardInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the top bar from the ad's template: one view per entry of {@code components},
 * left to right in one row, tagged with the entry's {@code type}; {@code data} gives a
 * component its text by type. An entry with an {@code event} is tappable.
 */
public final class DynamicTopBarRenderer {

    private final Context context;

    private final JSONObject template;

    private final JSONObject data;

    /**
     * Keyed by component type, so if two entries share a type, the later one replaces the earlier
     * one here: setters reach only the last view, though both stay in the row.
     */
    private final Map<String, TextView> components = new HashMap<String, TextView>();

    private InteractionListener interactionListener;

    /**
     * Volatile so that a destroy from any thread is seen by the build posted to the main thread.
     */
    private volatile boolean destroyed;

    public DynamicTopBarRenderer(Context context, AdSlotModel adData, JSONObject template,
            JSONObject data) {
        this.context = context;
        this.template = template;
        this.data = data;
    }

    public void setInteractionListener(InteractionListener listener) {
        this.interactionListener = listener;
    }

    // Builds on the main thread; a build that starts more than timeoutMillis late fails with 3006.
    public void render(final RenderListener listener, final int timeoutMillis) {
        // The start time is taken at the call, not when the task runs, so time spent waiting in
        // the main queue counts: with timeoutMillis 1000 and a 2000 ms queue delay, 2000 > 1000
        // gives 3006.
        final long start = SystemClock.uptimeMillis();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked before the timeout, so a destroyed renderer reports neither success nor
                // failure to its listener.
                if (destroyed) {
                    return;
                }
                // The test is strictly greater than, so a build exactly timeoutMillis late still
                // succeeds.
                if (SystemClock.uptimeMillis() - start > timeoutMillis) {
                    listener.onRenderFail(3006, "render timeout");
                    return;
                }
                listener.onRenderSuccess(build());
            }
        });
    }

    private View build() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setBackgroundColor(0x99000000);
        // A missing or non-array components value yields an empty bar, which still reports
        // success.
        JSONArray entries = template.optJSONArray("components");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            final String type = entry.optString("type");
            // A null fallback, so an entry without event gets no click listener and its view stays
            // untappable.
            final String event = entry.optString("event", null);
            final TextView view = new TextView(context);
            view.setTag(type);
            // Text comes from data under the type, else the type itself: data {"Skip":"Skip"}
            // shows "Skip", while a CountdownText with no data entry shows "CountdownText".
            view.setText(data == null ? type : data.optString(type, type));
            view.setTextColor(Color.WHITE);
            view.setPadding(16, 8, 16, 8);
            if (event != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the field when tapped rather than at build, so a listener set
                        // after build still gets taps and none arrive after destroy.
                        InteractionListener listener = interactionListener;
                        if (listener != null) {
                            // Each tap gets a new AdInteractionInfo carrying this entry's type and
                            // a fresh empty extra map.
                            listener.onInteraction(v, event, new AdInteractionInfo(type),
                                    new HashMap<String, Object>());
                        }
                    }
                });
            }
            components.put(type, view);
            root.addView(view);
        }
        return root;
    }

    public void setComponentVisibility(String type, String visibility) {
        TextView view = components.get(type);
        if (view != null) {
            // Any value other than exactly "visible", null included, gives GONE, which also gives
            // up the view's space in the row.
            view.setVisibility("visible".equals(visibility) ? View.VISIBLE : View.GONE);
        }
    }

    public void setIndicatorText(String text) {
        setText("IndicatorView", text);
    }

    // Shows the seconds left on the countdown.
    public void setProgress(int current, int total) {
        // total minus current, with no clamp: current 3 of total 15 shows "12", and a current
        // above total shows a negative number.
        setText("CountdownText", String.valueOf(total - current));
    }

    public void setEndcardInfo(EndcardInfo info) {
        if (info != null) {
            // A null info leaves the NextAd text as it was.
            setText("NextAd", info.getNextAdText());
        }
    }

    /**
     * Does nothing for an unknown type or before build has filled the map.
     */
    private void setText(String type, String text) {
        TextView view = components.get(type);
        if (view != null) {
            view.setText(text);
        }
    }

    public void destroy() {
        // Built views are not removed here; only a queued build and later taps are stopped.
        destroyed = true;
        interactionListener = null;
    }
}
