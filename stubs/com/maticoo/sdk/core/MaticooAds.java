// Stand-in for the Maticoo ad SDK's public entry point: start and the user's privacy choices. The
// state lives in ZMaticooAds, which the ads read.
package com.maticoo.sdk.core;

import android.app.Activity;
import android.content.Context;

import com.maticoo.sdk.InitConfiguration;
import com.zmaticoo.sdk.base.common.ZMaticooAds;

public final class MaticooAds {
    private MaticooAds() {}

    /** Starts the SDK with [configuration]; [activity] may be null. */
    public static void init(Activity activity, InitConfiguration configuration, InitCallback callback) {
        ZMaticooAds.init(configuration, callback);
    }

    public static void setGDPRConsent(boolean consent) { ZMaticooAds.privacy.put("gdpr_consent", consent ? 1 : 0); }

    public static void setDoNotSell(boolean doNotSell) { ZMaticooAds.privacy.put("do_not_sell", doNotSell ? 1 : 0); }

    public static void setCoppa(Context context, int coppa) { ZMaticooAds.privacy.put("coppa", coppa); }
}
