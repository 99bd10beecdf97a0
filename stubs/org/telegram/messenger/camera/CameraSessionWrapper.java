// Stand-in for the messenger core's CameraSessionWrapper: the open camera of a CameraView, through the platform's android.hardware.Camera (see README).
package org.telegram.messenger.camera;

import android.hardware.Camera;

import org.telegram.messenger.FileLog;

@SuppressWarnings("deprecation")
public class CameraSessionWrapper {

    final Camera camera;

    CameraSessionWrapper(Camera camera) {
        this.camera = camera;
    }

    /** One of Camera.Parameters.FLASH_MODE_*; ignored when the camera has no such mode. */
    public void setCurrentFlashMode(String mode) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }
}
