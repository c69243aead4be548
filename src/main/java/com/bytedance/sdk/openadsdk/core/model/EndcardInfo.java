/*
 * Wraps an end-card JSON object and reads its next-ad text once, at construction. fromJson maps
 * null JSON to null, so callers check for null before use.
 */
package com.bytedance.sdk.openadsdk.core.model;

import org.json.JSONObject;

public final class EndcardInfo {

    private final JSONObject rawJson;

    private final String nextAdText;

    private EndcardInfo(JSONObject rawJson) {
        this.rawJson = rawJson;
        this.nextAdText = rawJson.optString("endcard_next_ad_text", null);
    }

    public static EndcardInfo fromJson(JSONObject json) {
        return json == null ? null : new EndcardInfo(json);
    }

    public String getNextAdText() {
        return nextAdText;
    }

    public JSONObject getRawJson() {
        return rawJson;
    }
}
