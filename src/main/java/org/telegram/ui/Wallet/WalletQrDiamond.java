/*
 * Shows a diamond mark that spins on a GL texture surface, with a static image underneath until
 * the surface has drawn and as a permanent fallback if rendering fails. The surface pulls its pose
 * through the updatePose callback: a time-based resting yaw when idle, or the yaw and pitch set by
 * touch. A press grabs the diamond and springs the view's scale up to 3, dragging adds rotation,
 * and releasing stores a yaw offset so the spin resumes where the drag left it, eases pitch back
 * to zero, and springs the scale back to 1.
 */
package org.telegram.ui.Wallet;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LiteMode;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Premium.GLIcon.WalletDiamondTextureView;

/**
 * A spinning diamond mark rendered live on a GL surface, with a static image as
 * fallback. Dragging rotates it and scales it up; on release it eases back to
 * the resting spin.
 */
final class WalletQrDiamond extends FrameLayout {

    private final WalletDiamondTextureView surface;
    private final ImageView fallback;

    // --- idle rotation + drag ---
    private float yaw, pitch;
    private boolean returning;
    private ValueAnimator returnAnimator;
    private SpringAnimation scaleSpring;
    private float scale = 1f;     // visual scale; > 1.001 means stretched
    private int pointer = -1;
    private float lastX, lastY;

    // Last-grab yaw trim so the resting motion stays continuous across grabs.
    private float spinOffset;

    /** True when the dynamic diamond should not be drawn: performance class 0,
     * power saver applied, or the device reports a GL ES version below 3. */
    static boolean isStatic(Context context) {
        if (SharedConfig.getDevicePerformanceClass() == 0 || LiteMode.isPowerSaverApplied()) {
            return true;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am == null || am.getDeviceConfigurationInfo().reqGlEsVersion < 0x00030000;
    }

    WalletQrDiamond(Context context) {
        super(context);
        setClipChildren(false);
        // placeholder mark shown until the surface is ready / if rendering fails
        fallback = new ImageView(context);
        fallback.setImageResource(R.drawable.mini_gram_72);
        // Shrinks the static image to 40/54, about 0.74, of the frame it fills.
        fallback.setScaleX(40f / 54f);
        fallback.setScaleY(40f / 54f);
        addView(fallback, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The surface is added after the fallback, so it draws on top of it.
        surface = new WalletDiamondTextureView(context, this::updatePose, 0) {
            @Override
            protected void onRenderError() {
                // Once the surface is gone, onTouchEvent ignores touches because the surface is no
                // longer visible.
                setPaused(true);
                setVisibility(GONE);
                fallback.setVisibility(VISIBLE);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                super.onSurfaceTextureUpdated(surfaceTexture);
                // INVISIBLE rather than GONE keeps the image in layout; the check stops this from
                // repeating on every later frame.
                if (isReady() && fallback.getVisibility() == VISIBLE) {
                    fallback.setVisibility(INVISIBLE);
                }
            }
        };
        addView(surface, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        surface.setPaused(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Also drops any grab, return and scale spring, so a reattached view starts unscaled with
        // a freshly built spring.
        surface.setPaused(true);
        if (returnAnimator != null) {
            returnAnimator.cancel();
        }
        returning = false;
        if (scaleSpring != null) {
            scaleSpring.cancel();
            scaleSpring = null;
        }
        scale = 1f;
        setScaleX(1f);
        setScaleY(1f);
        super.onDetachedFromWindow();
    }

    /** Time-based resting rotation in wrapped radians, shifted by the last grab's offset. */
    private float restingYaw() {
        // Uptime in seconds times a fixed rate, wrapped to [0, 2π), then shifted by spinOffset, so
        // the sum can fall outside that range.
        return (float) ((SystemClock.uptimeMillis() / 1000.0 * 0.5961171984672546) % (2 * Math.PI)) + spinOffset;
    }

    private void updatePose() {
        boolean dragging = pointer != -1;
        // Only the idle state follows the clock; during a drag the touch handler owns yaw and
        // pitch, and during a return the animator sets them.
        if (!dragging && !returning) {
            yaw = restingYaw();
            pitch = 0f;
        }
        // This stays true after the return animation ends, until the scale spring settles within
        // 0.001 of 1.
        boolean stretched = dragging || returning || scale > 1.001f;
        surface.setPose(yaw, pitch, stretched, stretched);
    }

    // --- touch: drag rotates, press scales up ---

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false while the fallback is showing, so the touch falls through to the parent.
        if (!surface.isReady() || surface.getVisibility() != VISIBLE) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Starts the drag from the angle shown now; mid-return or while still scaled, the
                // current pose is kept so it does not jump.
                if (!returning && scale <= 1.001f) {
                    yaw = restingYaw();
                    pitch = 0f;
                }
                if (returnAnimator != null) {
                    returnAnimator.cancel();
                    returnAnimator = null;
                }
                returning = false;
                final int downIndex = event.getActionIndex();
                pointer = event.getPointerId(downIndex);
                lastX = event.getX(downIndex);
                lastY = event.getY(downIndex);
                if (getParent() != null) {
                    // Stops the parent from taking the drag as a scroll; release() lifts this.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                animateScale(3f);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pointer == -1) {
                    break;
                }
                final int moveIndex = event.findPointerIndex(pointer);
                // A missing index means the tracked pointer is gone, so the grab ends as on a
                // normal release.
                if (moveIndex < 0) {
                    release();
                    return true;
                }
                // 0.8 degrees per dp: at density 3, a 30 px move is 10 dp, giving about 0.14
                // radians.
                final float sensitivity = (float) Math.toRadians(0.8f) / AndroidUtilities.density;
                yaw += (event.getX(moveIndex) - lastX) * sensitivity;
                pitch += (event.getY(moveIndex) - lastY) * sensitivity;
                lastX = event.getX(moveIndex);
                lastY = event.getY(moveIndex);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == pointer) {
                    // Tracking moves to index 0, or to index 1 if index 0 is the one lifting, with
                    // lastX and lastY reset so the hand-off adds no jump.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    pointer = event.getPointerId(remaining);
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pointer != -1) {
                    release();
                }
                return true;
        }
        // Any other action counts as handled only while a pointer is tracked.
        return pointer != -1;
    }

    private void release() {
        pointer = -1;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Keep the yaw continuous with the resting spin and ease the wrapped pitch back to 0.
        spinOffset = (float) Math.IEEEremainder(spinOffset + yaw - restingYaw(), 2 * Math.PI);
        // A pitch of 7.0 wraps to about 0.717, so the return covers under a turn and does not
        // unwind whole spins.
        float dragPitch = (float) Math.IEEEremainder(pitch, 2 * Math.PI);
        returning = true;
        returnAnimator = ValueAnimator.ofFloat(0f, 1f);
        returnAnimator.setDuration(350);
        returnAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        returnAnimator.addUpdateListener(a -> {
            // The factor runs from 1 to 0, so pitch shrinks to zero while yaw already follows the
            // resting spin. Clearing returning at the end hands the pose back to updatePose.
            float a2 = 1f - (Float) a.getAnimatedValue();
            yaw = restingYaw();
            pitch = dragPitch * a2;
            returning = a2 > 0f;
        });
        returnAnimator.start();
        animateScale(1f);
    }

    private void animateScale(float to) {
        if (scaleSpring == null) {
            // Built once from the current scale and then only retargeted, so a press during the
            // return reverses the spring without a jump.
            scaleSpring = new SpringAnimation(new FloatValueHolder(scale));
            scaleSpring.setSpring(new SpringForce(to).setDampingRatio(0.55f).setStiffness(280f));
            scaleSpring.setMinimumVisibleChange(0.001f);
            scaleSpring.addUpdateListener((a, value, velocity) -> {
                scale = value;
                setScaleX(value);
                setScaleY(value);
            });
        }
        scaleSpring.animateToFinalPosition(to);
    }
}
