/*
 * Immutable pair of a failure code and message for a top bar that failed to render.
 */
package com.bytedance.sdk.openadsdk.render.topbar;

public final class RenderError {

    private final int code;

    private final String message;

    public RenderError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
