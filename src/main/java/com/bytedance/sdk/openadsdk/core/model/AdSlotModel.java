/*
 * Parses an ad's JSON into a model holding only its top-bar template info; a missing
 * topbar_tpl_info object yields null template info rather than an error.
 */
package com.bytedance.sdk.openadsdk.core.model;

import org.json.JSONObject;

public final class AdSlotModel {

    private final TemplateInfo topBarTemplateInfo;

    private AdSlotModel(TemplateInfo topBarTemplateInfo) {
        this.topBarTemplateInfo = topBarTemplateInfo;
    }

    public static AdSlotModel fromJson(JSONObject json) {
        return new AdSlotModel(TemplateInfo.fromJson(json.optJSONObject("topbar_tpl_info")));
    }

    public TemplateInfo getTopBarTemplateInfo() {
        return topBarTemplateInfo;
    }
}
