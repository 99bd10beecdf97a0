// Stand-in for the Display.io SDK's AdEventListener: a shown ad's impression, click, completion,
// close and show failure.
package com.calsavex.ads.listeners;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.exceptions.DIOError;

public interface AdEventListener {
    void onShown(Ad ad);

    void onFailedToShow(Ad ad, DIOError reason);

    void onClicked(Ad ad);

    void onClosed(Ad ad);

    void onAdCompleted(Ad ad);
}
