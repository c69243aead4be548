/*
 * Reads playback state from a wrapped JSON object, looking up each key on every getter call, so
 * later changes to that object show through. Missing keys read as 0 or false, and the two string
 * getters return null rather than an empty string.
 */
package com.bytedance.sdk.openadsdk.render.state;

import org.json.JSONObject;

public final class TopBarState {

    private final JSONObject json;

    private TopBarState(JSONObject json) {
        this.json = json;
    }

    public static TopBarState fromJson(JSONObject json) {
        return new TopBarState(json);
    }

    /** Seconds left to play. */
    public int getProgress() {
        return json.optInt("progress");
    }

    /** Seconds in all. */
    public int getDuration() {
        return json.optInt("duration");
    }

    public int getMode() {
        return json.optInt("mode");
    }

    public boolean isHidden() {
        return json.optBoolean("hidden");
    }

    public String getTemplateKey() {
        return json.optString("template_key", null);
    }

    public String getScene() {
        return json.optString("scene", null);
    }
}
