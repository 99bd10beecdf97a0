// Stand-in for the messenger core's CameraSessionWrapper: the preview session's settings (see README).
package org.telegram.messenger.camera;

public class CameraSessionWrapper {

    private String currentFlashMode = "off";

    public void setCurrentFlashMode(String mode) {
        currentFlashMode = mode;
    }

    public String getCurrentFlashMode() {
        return currentFlashMode;
    }
}
