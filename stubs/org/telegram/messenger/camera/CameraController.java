// Stand-in for the messenger core's CameraController: the app-wide camera state; a CameraView opens the device camera itself here, so init only reports back (see README).
package org.telegram.messenger.camera;

import org.telegram.messenger.AndroidUtilities;

public class CameraController {

    private static volatile CameraController instance;

    public static CameraController getInstance() {
        if (instance == null) {
            synchronized (CameraController.class) {
                if (instance == null) {
                    instance = new CameraController();
                }
            }
        }
        return instance;
    }

    /** Readies the camera list, then runs whenDone on the UI thread. */
    public void initCamera(Runnable whenDone) {
        if (whenDone != null) {
            AndroidUtilities.runOnUIThread(whenDone);
        }
    }
}
