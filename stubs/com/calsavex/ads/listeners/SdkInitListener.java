// Stand-in for the Display.io SDK's SdkInitListener: told when Controller.init has finished.
package com.calsavex.ads.listeners;

import com.calsavex.ads.exceptions.DIOError;

public interface SdkInitListener {
    void onInit();

    void onInitError(DIOError error);
}
