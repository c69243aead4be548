/*
 * Splits a template-info JSON object into its template and data objects. Only the template decides
 * validity, since data may be absent. fromJson returns null for null input, so callers test both
 * null and isValid, as the prerender session does.
 */
package com.bytedance.sdk.openadsdk.core.model;

import org.json.JSONObject;

public final class TemplateInfo {

    private final JSONObject template;

    private final JSONObject data;

    private TemplateInfo(JSONObject template, JSONObject data) {
        this.template = template;
        this.data = data;
    }

    public static TemplateInfo fromJson(JSONObject json) {
        return json == null ? null
                : new TemplateInfo(json.optJSONObject("template"), json.optJSONObject("data"));
    }

    public boolean isValid() {
        return template != null;
    }

    public JSONObject getTemplate() {
        return template;
    }

    public JSONObject getData() {
        return data;
    }
}
