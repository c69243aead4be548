package com.bytedance.sdk.openadsdk.core.model;

/** What was tapped on a rendered bar: the type of the component that took the tap. */
public final class AdInteractionInfo {

    private final String componentType;

    public AdInteractionInfo(String componentType) {
        this.componentType = componentType;
    }

    public String getComponentType() {
        return componentType;
    }
}
