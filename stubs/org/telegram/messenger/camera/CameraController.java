// Stand-in for the messenger core's CameraController. The device camera is not rebuilt: initialising only
// reports back, and CameraView shows an empty preview (see README).
package org.telegram.messenger.camera;

import org.telegram.messenger.AndroidUtilities;

public class CameraController {

    private static volatile CameraController Instance;

    public static CameraController getInstance() {
        CameraController localInstance = Instance;
        if (localInstance == null) {
            synchronized (CameraController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new CameraController();
                }
            }
        }
        return localInstance;
    }

    public void initCamera(Runnable onInitRunnable) {
        if (onInitRunnable != null) {
            AndroidUtilities.runOnUIThread(onInitRunnable);
        }
    }
}
