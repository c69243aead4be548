/*
 * Reads top-bar settings from a wrapped JSON object, looking up each key on every getter call,
 * with missing keys read as false, 0 or null. Only the end-card info is parsed up front, at
 * construction, into an EndcardInfo that is null when endcard_info is absent.
 */
package com.bytedance.sdk.openadsdk.render.topbar;

import com.bytedance.sdk.openadsdk.core.model.EndcardInfo;

import org.json.JSONObject;

public final class TopBarConfig {

    private final JSONObject json;

    private final EndcardInfo endcardInfo;

    private TopBarConfig(JSONObject json) {
        this.json = json;
        this.endcardInfo = EndcardInfo.fromJson(json.optJSONObject("endcard_info"));
    }

    public static TopBarConfig fromJson(JSONObject json) {
        return new TopBarConfig(json);
    }

    public boolean isHidden() {
        return json.optBoolean("hidden");
    }

    public boolean isFullscreen() {
        return json.optBoolean("fullscreen");
    }

    public boolean hasNextAd() {
        return json.optBoolean("has_next_ad");
    }

    public boolean isNextAdPending() {
        return json.optBoolean("next_ad_pending");
    }

    public int getCurrentIndex() {
        return json.optInt("current_index");
    }

    public int getTotalCount() {
        return json.optInt("total_count");
    }

    public String getNextAdTips() {
        return json.optString("next_ad_tips", null);
    }

    public String getWaitTips() {
        // Read from playable_wait_tips; the test expects "Wait %1$ds" with a 5-second wait to show
        // as "Wait 5s".
        return json.optString("playable_wait_tips", null);
    }

    public EndcardInfo getEndcardInfo() {
        return endcardInfo;
    }
}
