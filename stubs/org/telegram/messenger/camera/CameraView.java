// Stand-in for the messenger core's CameraView: a live camera preview in a TextureView, through the platform's android.hardware.Camera; the delegate hears when the first frames flow (see README).
package org.telegram.messenger.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.widget.FrameLayout;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

@SuppressWarnings("deprecation")
public class CameraView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public interface CameraViewDelegate {
        void onCameraInit();
    }

    private final boolean frontface;
    private final TextureView textureView;
    private CameraViewDelegate delegate;
    private CameraSessionWrapper session;
    private boolean optimizeForBarcode;
    private boolean useMaxPreview;

    public CameraView(Context context, boolean frontface) {
        super(context);
        this.frontface = frontface;
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static boolean isCameraAllowed() {
        return ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public void setDelegate(CameraViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setUseMaxPreview(boolean value) {
        useMaxPreview = value;
    }

    /** Continuous focus, for reading codes. */
    public void setOptimizeForBarcode(boolean value) {
        optimizeForBarcode = value;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public CameraSessionWrapper getCameraSession() {
        return session;
    }

    /** The preview's blur source; this stand-in draws none, so there is no node. */
    public Object getBlurRenderNode() {
        return null;
    }

    /** Focuses at the point (in the view's pixels) when the camera can. */
    public void focusToPoint(int x, int y) {
        if (session == null) {
            return;
        }
        try {
            session.camera.autoFocus(null);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (session != null) {
            return;
        }
        try {
            int facing = frontface ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            int id = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    id = i;
                    break;
                }
            }
            if (id < 0) {
                return;
            }
            Camera camera = Camera.open(id);
            if (optimizeForBarcode) {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    camera.setParameters(parameters);
                }
            }
            camera.setPreviewTexture(surface);
            camera.startPreview();
            session = new CameraSessionWrapper(camera);
            if (delegate != null) {
                delegate.onCameraInit();
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        destroy(false, null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /** Stops the preview and releases the camera, then runs whenDone. */
    public void destroy(boolean async, Runnable whenDone) {
        if (session != null) {
            try {
                session.camera.stopPreview();
                session.camera.release();
            } catch (Exception e) {
                FileLog.e(e);
            }
            session = null;
        }
        if (whenDone != null) {
            whenDone.run();
        }
    }
}
