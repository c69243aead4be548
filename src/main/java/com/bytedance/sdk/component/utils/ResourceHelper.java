package com.bytedance.sdk.component.utils;

import android.content.Context;

public final class ResourceHelper {

    private ResourceHelper() {
    }

    /** The id of the string resource {@code name} in the app's package, 0 when there is none. */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
