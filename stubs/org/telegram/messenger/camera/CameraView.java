// Stand-in for the messenger core's CameraView: the camera preview. The device camera is not rebuilt, so the
// preview is an empty TextureView that reports itself ready once it has a surface (see README).
package org.telegram.messenger.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.widget.FrameLayout;

import org.telegram.messenger.ApplicationLoader;

public class CameraView extends FrameLayout {

    public interface CameraViewDelegate {
        void onCameraInit();
    }

    private final TextureView textureView;
    private final CameraSessionWrapper cameraSession = new CameraSessionWrapper();
    private CameraViewDelegate delegate;
    private boolean useMaxPreview;
    private boolean optimizeForBarcode;
    private boolean initied;

    public CameraView(Context context, boolean frontface) {
        super(context);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                onInit();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static boolean isCameraAllowed() {
        return ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void onInit() {
        if (!initied) {
            initied = true;
            if (delegate != null) {
                delegate.onCameraInit();
            }
        }
    }

    public void setDelegate(CameraViewDelegate cameraViewDelegate) {
        delegate = cameraViewDelegate;
    }

    public void setUseMaxPreview(boolean value) {
        useMaxPreview = value;
    }

    public void setOptimizeForBarcode(boolean value) {
        optimizeForBarcode = value;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public CameraSessionWrapper getCameraSession() {
        return cameraSession;
    }

    // The core blurs the live preview through a render node; there is no live preview to blur.
    public Object getBlurRenderNode() {
        return null;
    }

    /**
     * Empty here, so nothing is focused, whereas the core's view focuses the camera on the tapped
     * point.
     */
    public void focusToPoint(int x, int y) {
    }

    /**
     * async is ignored and the runnable runs at once on the caller's thread, whereas the core can
     * close the camera session in the background.
     */
    public void destroy(boolean async, Runnable beforeDestroyRunnable) {
        if (beforeDestroyRunnable != null) {
            beforeDestroyRunnable.run();
        }
        initied = false;
        removeView(textureView);
    }
}
