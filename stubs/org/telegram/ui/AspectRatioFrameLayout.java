// Stand-in for the messenger core's AspectRatioFrameLayout: a frame that keeps a video's aspect ratio inside the space it is given (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.Surface;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {

    private float aspectRatio;
    private int rotation;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    /** width / height of the content; 0 lets the frame fill its space. */
    public void setAspectRatio(float ratio, int rotation) {
        if (aspectRatio != ratio || this.rotation != rotation) {
            aspectRatio = ratio;
            this.rotation = rotation;
            requestLayout();
        }
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    /** 0 fits the content inside the frame, the one mode this frame lays out. */
    public void setResizeMode(int mode) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float ratio = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ? (aspectRatio == 0 ? 0 : 1f / aspectRatio) : aspectRatio;
        if (ratio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (width > 0 && height > 0) {
                if (width / (float) height > ratio) {
                    width = (int) (height * ratio);
                } else {
                    height = (int) (width / ratio);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
