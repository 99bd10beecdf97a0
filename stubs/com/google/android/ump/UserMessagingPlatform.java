// Stand-in for Google's UMP consent SDK's entry point. The consent form, when a test requires
// one, is answered at once as accepted.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.INSTANCE;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ConsentInformation.formRequired) ConsentInformation.INSTANCE.consentGiven = true;
            listener.onConsentFormDismissed(null);
        });
    }
}
