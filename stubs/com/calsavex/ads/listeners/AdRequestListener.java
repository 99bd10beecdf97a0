// Stand-in for the Display.io SDK's AdRequestListener: the answer to a placement's ad request.
package com.calsavex.ads.listeners;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.exceptions.DIOError;

public interface AdRequestListener {
    void onAdReceived(Ad ad);

    void onNoAds(DIOError error);
}
