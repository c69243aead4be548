// Stand-in for outside instrumentation code that no registry serves: its JSON
// bridge only parses the string it is given into a JSONObject.
package com.safedk.android.internal.partials;

import org.json.JSONException;
import org.json.JSONObject;

public final class PangleNetworkBridge {

    private PangleNetworkBridge() {
    }

    public static JSONObject jsonObjectInit(String json) throws JSONException {
        return new JSONObject(json);
    }
}
