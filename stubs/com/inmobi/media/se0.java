// Stand-in for the InMobi SDK's event map builder.
package com.inmobi.media;

import java.util.HashMap;
import java.util.Map;

public final class se0 {
    private se0() {}

    /** A new mutable event map holding the parameters. */
    public static Map<String, Object> a(Map<String, Object> params) {
        return params == null ? new HashMap<>() : new HashMap<>(params);
    }
}
