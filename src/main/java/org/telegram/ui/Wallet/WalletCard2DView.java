/*
 * Renders a wallet card as a flat 336×205 dp plane and warps it into perspective. Rotation comes
 * from a device motion sensor (fed through a tilt baseline), touch drags, an extra X tilt and a
 * sticker offset, all summed into applyRotation. That method decides which side faces the viewer,
 * projects the four card corners and maps the child layers onto them with one poly-to-poly matrix.
 * A shared material draws the depth, surface, stars, QR and rim. The material may be built on a
 * background queue; until it exists the projected card stays invisible and one pending action is
 * held back.
 */
package org.telegram.ui.Wallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ScaleStateListAnimator;

/**
 * A plane card made of view primitives. The child views are arranged in a dp-sized plane and a
 * single matrix transform moves them into perspective. Gesture, gyro and extra tilt are summed
 * before they reach the shared material renderer.
 */
public class WalletCard2DView extends FrameLayout implements SensorEventListener {
    /**
     * Identity sentinel used as a view tag: while the card shows its back, frontFace draws only
     * children whose tag is this exact object.
     */
    static final Object BACK_PATTERN = new Object();

    private final ProjectedCardLayout projectedCard;
    private final FaceLayout faceContent;
    private final GradientSurface gradientSurface;
    private final CardSurface cardSurface;
    private final FrameLayout frontFace;
    private final SensorManager sensorManager;
    private final Sensor motionSensor;
    private final boolean usesRotationVector;
    /**
     * Receives sensor-derived rotations in onSensorChanged and is polled once per frame by
     * transformUpdater, which reads its smoothed X and Y rotation.
     */
    private final WalletCardTiltBaseline tiltBaseline = new WalletCardTiltBaseline(15f);
    private final int touchSlop;
    private float sensorRotationX;
    private float sensorRotationY;
    /**
     * Four x,y pairs filled by faceProjection.project; setPolyToPoly pairs them in order with the
     * top-left, top-right, bottom-right and bottom-left source corners of the projected layout.
     */
    private final float[] projectedCorners = new float[8];
    private final WalletCardProjection faceProjection = new WalletCardProjection();
    private WalletCard2DMaterial material;
    /**
     * Holds a single pending action; a second whenMaterialReady call before loading finishes
     * replaces the first.
     */
    private Runnable onMaterialReady;

    boolean isBackFacing() {
        return backFacing;
    }

    /**
     * The style array is read by GradientSurface.onDraw and by ProjectedCardLayout.dispatchDraw
     * through drawDepth, so each of them is invalidated.
     */
    void setStickerStyle(float[] gradient) {
        gradientSurface.style = gradient;
        projectedCard.invalidate();
        gradientSurface.invalidate();
        cardSurface.invalidate();
    }

    /**
     * Runs the action at once if the material exists; otherwise it is stored and run on the UI
     * thread right after the background build is installed.
     */
    void whenMaterialReady(Runnable action) {
        if (material != null) {
            action.run();
        } else {
            onMaterialReady = action;
        }
    }

    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private float currentRotationX;
    private float currentRotationY;
    /**
     * Light direction is kept within ±0.82 and turned into tilt degrees in onSensorChanged. These
     * start values map to about 5.1° on X (0.28 / 0.82 × 15) and about −4.0° on Y.
     */
    private float lightDirectionX = -0.22f;
    private float lightDirectionY = -0.28f;
    /**
     * -1 means no pointer is driving the drag; ACTION_MOVE ignores events whose active pointer
     * cannot be found.
     */
    private int activeDragPointer = -1;
    private float touchDownX;
    private float touchDownY;
    private float dragStartRotationX;
    private float dragStartRotationY;
    private float dragRotationX;
    private float dragRotationY;
    private float additionalTilt;
    private float stickerKickX;
    private float stickerKickY;
    private boolean backFacing;
    private boolean touchMoved;
    private ValueAnimator dragReleaseAnimator;
    private final boolean externallyControlled;
    private int requestedCardIcon;
    private boolean trackingMotion;
    private boolean cardAttached;
    private long lastGyroscopeTimestamp;
    /**
     * NaN never compares equal, so the cache check in applyRotation cannot match until a real
     * rotation has been rendered. Writing NaN back forces a full re-projection.
     */
    private float renderedX = Float.NaN;
    private float renderedY = Float.NaN;

    /**
     * Public entry point; the card tracks sensors and touch itself.
     */
    public WalletCard2DView(Context context, int cardIcon, int variantIndex) {
        this(context, cardIcon, variantIndex, false);
    }

    /**
     * When controlRotationExternally is true, sensor tracking and touch handling are skipped, and
     * the caller drives the card through applyRotation.
     */
    WalletCard2DView(Context context, int cardIcon, int variantIndex, boolean controlRotationExternally) {
        super(context);
        externallyControlled = controlRotationExternally;
        requestedCardIcon = cardIcon;
        setClipChildren(false);
        setClipToPadding(false);
        setWillNotDraw(false);
        // A large camera distance keeps any 3D view-property rotation applied to this view from
        // distorting strongly.
        setCameraDistance(AndroidUtilities.dp(4800));
        ScaleStateListAnimator.apply(this, 0.02f, 1.2f);

        projectedCard = new ProjectedCardLayout(context);
        addView(projectedCard, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));

        faceContent = new FaceLayout(context);
        // The padding cancels the negative margins: child surfaces line up with projectedCard's
        // bounds, while the hardware layer extends 2 px past the clipped face on every side.
        faceContent.setPadding(2, 2, 2, 2);
        faceContent.setLayerType(LAYER_TYPE_HARDWARE, null);
        LayoutParams faceParams = new LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT);
        faceParams.setMargins(-2, -2, -2, -2);
        projectedCard.addView(faceContent, faceParams);

        gradientSurface = new GradientSurface(context);
        faceContent.addView(gradientSurface, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));

        cardSurface = new CardSurface(context, cardIcon, variantIndex);
        faceContent.addView(cardSurface, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));

        // When the card faces away, only children tagged as the back pattern are drawn.
        frontFace = new FrameLayout(context) {
            @Override
            protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
                if (backFacing && child.getTag() != BACK_PATTERN) {
                    return false;
                }
                return super.drawChild(canvas, child, drawingTime);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return backFacing || super.onInterceptTouchEvent(event);
            }
        };
        frontFace.setClipChildren(false);
        frontFace.setClipToPadding(false);
        frontFace.setLayerType(LAYER_TYPE_HARDWARE, null);
        // Children of frontFace are positioned in dp within a 336×205 plane. A top-left pivot lets
        // onSizeChanged scale that plane to the real card size without shifting it.
        frontFace.setPivotX(0f);
        frontFace.setPivotY(0f);
        faceContent.addView(frontFace, LayoutHelper.createFrame(336, 205, Gravity.TOP | Gravity.LEFT));

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Sensors are tried in this order: game rotation vector, rotation vector, then raw
        // gyroscope. Only the first two give absolute orientation, which is what
        // usesRotationVector records.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        motionSensor = sensor;
        usesRotationVector = motionSensor != null && motionSensor.getType() != Sensor.TYPE_GYROSCOPE;

        // Passed to the material as its repaint callback, and run once after an asynchronous load
        // so that all three layers redraw.
        Runnable repaint = () -> {
            gradientSurface.invalidate();
            cardSurface.invalidate();
            projectedCard.invalidate();
        };
        // A prepared material is built synchronously. Otherwise it is built on the asset queue and
        // installed later on the UI thread.
        if (WalletCard2DMaterial.isPrepared(requestedCardIcon)) {
            material = new WalletCard2DMaterial(context.getApplicationContext(), requestedCardIcon, variantIndex, repaint);
        } else {
            projectedCard.setVisibility(View.INVISIBLE);
            // The background build captures the constructor's icon. The UI-thread step then
            // applies requestedCardIcon, so a setCardIcon call made while loading is not lost.
            WalletCard2DMaterial.ASSET_QUEUE.postRunnable(() -> {
                WalletCard2DMaterial prepared = new WalletCard2DMaterial(
                    context.getApplicationContext(),
                    cardIcon,
                    variantIndex,
                    repaint
                );
                AndroidUtilities.runOnUIThread(() -> {
                    material = prepared;
                    material.setIcon(requestedCardIcon);
                    // Clears the render cache so the new material receives updateDepthProjection
                    // and setRotation even if the rotation and size did not change.
                    renderedX = Float.NaN;
                    applyRotation(currentRotationX, currentRotationY);
                    projectedCard.setVisibility(View.VISIBLE);
                    repaint.run();
                    // The pending action is cleared before it runs, so the action may call
                    // whenMaterialReady again; that call then runs immediately.
                    if (onMaterialReady != null) {
                        Runnable action = onMaterialReady;
                        onMaterialReady = null;
                        action.run();
                    }
                });
            });
        }
    }

    /**
     * The result maps faceContent-local points to projected positions in projectedCard's
     * coordinates. frontFace's own scale is not included.
     */
    void getFrontFaceProjection(Matrix out) {
        out.set(projectedCard.projection);
        out.preTranslate(faceContent.getLeft(), faceContent.getTop());
    }

    public FrameLayout getFrontFace() {
        return frontFace;
    }

    /**
     * Shifts the current X rotation by the change in extra tilt. Example: rotation 10° with old
     * tilt 0 and new tilt 5 gives 15°. The per-frame sum in transformUpdater also adds the tilt.
     */
    public void setAdditionalTilt(float degrees) {
        if (additionalTilt == degrees) {
            return;
        }
        float rotationX = currentRotationX + degrees - additionalTilt;
        additionalTilt = degrees;
        applyRotation(rotationX, currentRotationY);
    }

    private float gyroscopeTiltScale = 1f;

    /**
     * Scales the sensor contribution; 0 removes gyro tilt entirely. The composed rotation is
     * recomputed at once instead of waiting for the next frame.
     */
    public void setUseGyroscope(float tiltScale) {
        if (gyroscopeTiltScale == tiltScale) {
            return;
        }
        gyroscopeTiltScale = tiltScale;
        applyRotation(
            appliedSensorRotationX * tiltScale + dragRotationX + additionalTilt,
            appliedSensorRotationY * tiltScale + dragRotationY
        );
    }

    public float getCardRotationX() {
        return currentRotationX;
    }

    public float getCardRotationY() {
        return currentRotationY;
    }

    public void setHasCardNumber(boolean hasCardNumber) {
        cardSurface.setHasCardNumber(hasCardNumber);
    }

    public void setCardIcon(int cardIcon) {
        cardSurface.setCardIcon(cardIcon);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Keeps the 336:205 card aspect ratio: a 336 px width gives 336 / 1.64 ≈ 204.9, rounded to
        // 205.
        int height = Math.round(width / 1.64f);
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Stretches the dp plane to the measured size. If the width equals dp(336), the scale is
        // 1.
        frontFace.setScaleX((float) width / AndroidUtilities.dp(336));
        frontFace.setScaleY((float) height / AndroidUtilities.dp(205));
        applyRotation(currentRotationX, currentRotationY);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An externally controlled card never sets cardAttached, so updateMotionTracking never
        // starts tracking for it.
        if (externallyControlled) {
            return;
        }
        cardAttached = true;
        lastGyroscopeTimestamp = 0L;
        tiltBaseline.reset();
        sensorRotationX = 0f;
        sensorRotationY = 0f;
        appliedSensorRotationX = 0f;
        appliedSensorRotationY = 0f;
        updateMotionTracking();
    }

    @Override
    protected void onDetachedFromWindow() {
        cardAttached = false;
        updateMotionTracking();
        cancelDragRelease();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateMotionTracking();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateMotionTracking();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updateMotionTracking();
    }

    /**
     * Sensors and the frame loop run only while the card is attached, shown, in a visible window
     * and focused. The early return makes repeated lifecycle calls harmless.
     */
    private void updateMotionTracking() {
        if (sensorManager == null || externallyControlled) {
            return;
        }
        boolean shouldTrack = cardAttached && isShown() && getWindowVisibility() == VISIBLE && hasWindowFocus();
        if (trackingMotion == shouldTrack) {
            return;
        }
        trackingMotion = shouldTrack;
        // Removing first ensures that at most one transformUpdater is queued.
        removeCallbacks(transformUpdater);
        if (shouldTrack) {
            lastGyroscopeTimestamp = 0L;
            if (motionSensor != null) {
                sensorManager.registerListener(this, motionSensor, SensorManager.SENSOR_DELAY_GAME);
            }
            // The frame loop runs even without a sensor. It is the only place where drag rotation
            // reaches applyRotation, so drags have no visible effect while tracking is off.
            postOnAnimation(transformUpdater);
        } else {
            // Unregisters this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Per-frame composer: it reads the baseline, scales Y by 1.5 and clamps it to ±15°, then
     * applies sensor × scale + drag + extra tilt. It stops reposting once trackingMotion is false.
     */
    private final Runnable transformUpdater = new Runnable() {
        @Override
        public void run() {
            if (!trackingMotion) {
                return;
            }
            tiltBaseline.update(System.nanoTime());
            sensorRotationX = tiltBaseline.getRotationX();
            sensorRotationY = WalletCard2DView.clamp(
                tiltBaseline.getRotationY() * 1.5f,
                -15f,
                15f
            );
            // With a factor of 1 the applied value equals the target each frame.
            appliedSensorRotationX += (sensorRotationX - appliedSensorRotationX) * 1f;
            appliedSensorRotationY += (sensorRotationY - appliedSensorRotationY) * 1f;
            applyRotation(
                appliedSensorRotationX * gyroscopeTiltScale + dragRotationX + additionalTilt,
                appliedSensorRotationY * gyroscopeTiltScale + dragRotationY
            );
            postOnAnimation(this);
        }
    };

    private float appliedSensorRotationX;
    private float appliedSensorRotationY;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (usesRotationVector) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.getOrientation(rotationMatrix, orientation);
            if (Float.isNaN(orientation[1]) || Float.isNaN(orientation[2])) {
                return;
            }
            lightDirectionX = clamp((float) Math.sin(orientation[2]), -0.82f, 0.82f);
            lightDirectionY = clamp(-(float) Math.sin(orientation[1]), -0.82f, 0.82f);
        } else {
            updateFromRawGyroscope(event);
        }
        tiltBaseline.setSensorRotation(
            -lightDirectionY / 0.82f * 15f,
            lightDirectionX / 0.82f * 15f,
            event.timestamp
        );
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (externallyControlled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelDragRelease();
                // Keeps scrolling parents from taking the gesture while the card is being turned.
                getParent().requestDisallowInterceptTouchEvent(true);
                rebaseDrag(event, 0);
                touchMoved = false;
                setPressed(true);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger takes over the drag and cancels any pending tap.
                rebaseDrag(event, event.getActionIndex());
                touchMoved = true;
                setPressed(false);
                return true;
            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = event.findPointerIndex(activeDragPointer);
                if (pointerIndex < 0) {
                    return true;
                }
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                // Once either axis passes the touch slop, touchMoved stays set for the rest of the
                // gesture and the press state is dropped.
                if (Math.abs(x - touchDownX) > touchSlop || Math.abs(y - touchDownY) > touchSlop) {
                    touchMoved = true;
                    setPressed(false);
                }
                if (touchMoved) {
                    dragRotationY = clamp(dragStartRotationY - (x - touchDownX) * 0.03f, dragStartRotationY - 32f, dragStartRotationY + 32f);
                    dragRotationX = clamp(dragStartRotationX - (y - touchDownY) * 0.03f, dragStartRotationX - 22f, dragStartRotationX + 22f);
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // If the driving finger lifts, the drag rebases onto the first remaining pointer
                // so the rotation does not jump.
                if (event.getPointerId(event.getActionIndex()) == activeDragPointer) {
                    for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++) {
                        if (pointerIndex != event.getActionIndex()) {
                            rebaseDrag(event, pointerIndex);
                            break;
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                activeDragPointer = -1;
                getParent().requestDisallowInterceptTouchEvent(false);
                setPressed(false);
                if (touchMoved) {
                    animateBackFromDrag();
                } else {
                    // The click is delayed so that the press lasts at least 80 ms from down. A 30
                    // ms tap waits 50 ms more; a 120 ms tap clicks at once.
                    long tapDuration = event.getEventTime() - event.getDownTime();
                    postDelayed(this::performClick, Math.max(0L, 80L - tapDuration));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                activeDragPointer = -1;
                getParent().requestDisallowInterceptTouchEvent(false);
                setPressed(false);
                if (touchMoved) {
                    animateBackFromDrag();
                }
                return true;
        }
        return true;
    }

    /**
     * The current drag rotation becomes the new start, so a new or swapped pointer continues from
     * where the card is, including mid-release.
     */
    private void rebaseDrag(MotionEvent event, int pointerIndex) {
        activeDragPointer = event.getPointerId(pointerIndex);
        touchDownX = event.getX(pointerIndex);
        touchDownY = event.getY(pointerIndex);
        dragStartRotationX = dragRotationX;
        dragStartRotationY = dragRotationY;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * The sticker offset is added only at render time. It is not stored in currentRotation, so
     * getCardRotationX and getCardRotationY exclude it.
     */
    void setStickerKick(float x, float y) {
        if (stickerKickX == x && stickerKickY == y) {
            return;
        }
        stickerKickX = x;
        stickerKickY = y;
        applyRotation(currentRotationX, currentRotationY);
    }

    /**
     * Stores the raw rotation, adds the sticker offset and picks the visible side. cos X × cos Y <
     * 0 means the back faces the viewer. Example: X 0°, Y 120° gives −0.5, so the back shows; X
     * 120°, Y 120° gives 0.25, so the front shows.
     */
    void applyRotation(float rotationX, float rotationY) {
        currentRotationX = rotationX;
        currentRotationY = rotationY;

        float visibleRotationX = rotationX + stickerKickX;
        float visibleRotationY = rotationY + stickerKickY;
        boolean showingBack = Math.cos(Math.toRadians(visibleRotationX)) * Math.cos(Math.toRadians(visibleRotationY)) < 0.0;
        if (backFacing != showingBack) {
            backFacing = showingBack;
            frontFace.invalidate();
            cardSurface.invalidate();
        }

        int width = getWidth();
        int height = getHeight();
        // Skips projection and material updates when the visible rotation and size match the last
        // render.
        if (renderedX == visibleRotationX && renderedY == visibleRotationY && renderedWidth == width && renderedHeight == height) {
            return;
        }

        renderedX = visibleRotationX;
        renderedY = visibleRotationY;
        renderedWidth = width;
        renderedHeight = height;
        // At zero size the cache is still updated, but nothing is projected. A later size change
        // alters the width or height and so forces the work.
        if (width > 0 && height > 0) {
            faceProjection.project(width, height, visibleRotationX, visibleRotationY, showingBack, projectedCorners);
            if (material != null) {
                material.updateDepthProjection(faceProjection, width, height, showingBack);
            }
            projectedCard.setProjectedCorners(projectedCorners);
        }
        if (material != null) {
            material.setRotation(visibleRotationX, visibleRotationY);
        }
        gradientSurface.setTilt(visibleRotationX, visibleRotationY);
        cardSurface.setTilt(visibleRotationX, visibleRotationY);
    }

    /**
     * OvershootInterpolator passes 1, so the remaining factor briefly goes negative. A 10° drag
     * swings to about −1° near value 1.1 before settling; the end listener then sets exactly 0.
     */
    private void animateBackFromDrag() {
        cancelDragRelease();
        float startRotationX = dragRotationX;
        float startRotationY = dragRotationY;
        dragReleaseAnimator = ValueAnimator.ofFloat(0f, 1f);
        dragReleaseAnimator.setDuration(600);
        dragReleaseAnimator.setInterpolator(new OvershootInterpolator(1.2f));
        dragReleaseAnimator.addUpdateListener(animation -> {
            float remaining = 1f - (float) animation.getAnimatedValue();
            dragRotationX = startRotationX * remaining;
            dragRotationY = startRotationY * remaining;
        });
        dragReleaseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dragRotationX = 0f;
                dragRotationY = 0f;
                dragReleaseAnimator = null;
            }
        });
        dragReleaseAnimator.start();
    }

    /**
     * Listeners are removed before cancel, so the end callback does not zero the drag. The card
     * keeps its mid-animation rotation, which rebaseDrag then uses as the new start.
     */
    private void cancelDragRelease() {
        if (dragReleaseAnimator != null) {
            dragReleaseAnimator.removeAllListeners();
            dragReleaseAnimator.cancel();
            dragReleaseAnimator = null;
        }
    }

    /**
     * Integrates the gyroscope's angular rate into the light direction. The first event only sets
     * the timestamp, and gaps that are non-positive or at least 0.1 s are skipped. Example:
     * values[1] = 1 rad/s over 0.016 s raises lightDirectionX by 0.012.
     */
    private void updateFromRawGyroscope(SensorEvent event) {
        if (lastGyroscopeTimestamp != 0L) {
            float dt = (event.timestamp - lastGyroscopeTimestamp) * 0.000000001f;
            if (dt > 0f && dt < 0.1f) {
                float strength = 0.75f;
                lightDirectionX = clamp(lightDirectionX - event.values[1] * dt * -strength, -0.82f, 0.82f);
                lightDirectionY = clamp(lightDirectionY + event.values[0] * dt * -strength, -0.82f, 0.82f);
            }
        }
        lastGyroscopeTimestamp = event.timestamp;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private int renderedWidth;
    private int renderedHeight;

    /**
     * Draws stars, QR and rim in 336×205 units. The QR is drawn only on the front, and stars show
     * the number state only on the front.
     */
    private final class CardSurface extends View {
        private boolean hasCardNumber;

        CardSurface(Context context, int cardIcon, int variantIndex) {
            super(context);
        }

        void setCardIcon(int cardIcon) {
            // Writing requestedCardIcon on the outer view lets a material still loading pick up
            // the latest icon when it is installed.
            requestedCardIcon = cardIcon;
            if (material != null) {
                material.setIcon(cardIcon);
            }
            invalidate();
        }

        void setHasCardNumber(boolean hasCardNumber) {
            this.hasCardNumber = hasCardNumber;
            invalidate();
        }

        void setTilt(float rotationX, float rotationY) {
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int save = canvas.save();
            canvas.scale(getWidth() / 336f, getHeight() / 205f);
            if (material != null) {
                material.drawStars(canvas, !backFacing && hasCardNumber);
            }
            if (material != null && !backFacing) {
                material.drawQr(canvas);
            }
            if (material != null) {
                material.drawRim(canvas);
            }
            canvas.restoreToCount(save);
        }
    }

    /**
     * Paints the material surface for the current style, with a single edge tone until the
     * material exists.
     */
    private final class GradientSurface extends View {
        private float[] style;

        GradientSurface(Context context) {
            super(context);
        }

        void setTilt(float rotationX, float rotationY) {
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int save = canvas.save();
            canvas.scale(getWidth() / 336f, getHeight() / 205f);
            if (material != null) {
                material.drawSurface(canvas, style);
            } else {
                canvas.drawColor(WalletGiftPalette.card2DEdgeTone(0xFF088FEE, style));
            }
            canvas.restoreToCount(save);
        }
    }

    /**
     * Hosts the face layers and draws them through the projection matrix. The material's depth is
     * drawn first on the untransformed canvas, so it appears even when no valid projection exists.
     */
    private final class ProjectedCardLayout extends FrameLayout {
        private final Matrix projection = new Matrix();
        private final float[] sourceCorners = new float[8];
        private boolean validProjection;

        ProjectedCardLayout(Context context) {
            super(context);
            setClipChildren(false);
            setClipToPadding(false);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // During layout the outer view's onSizeChanged runs before this child is resized, so
            // its setProjectedCorners saw a zero size and returned. Resetting renderedWidth makes
            // this call bypass the cache and project again.
            renderedWidth = -1;
            applyRotation(currentRotationX, currentRotationY);
        }

        void setProjectedCorners(float[] corners) {
            int width = getWidth();
            int height = getHeight();
            if (width == 0 || height == 0) {
                return;
            }
            sourceCorners[0] = 0f;
            sourceCorners[1] = 0f;
            sourceCorners[2] = width;
            sourceCorners[3] = 0f;
            sourceCorners[4] = width;
            sourceCorners[5] = height;
            sourceCorners[6] = 0f;
            sourceCorners[7] = height;
            // setPolyToPoly returns false when the corners cannot be mapped; children are then not
            // drawn until a later valid projection.
            validProjection = projection.setPolyToPoly(sourceCorners, 0, corners, 0, 4);
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (material != null) {
                material.drawDepth(canvas, gradientSurface.style);
            }
            if (!validProjection) {
                return;
            }
            int save = canvas.save();
            canvas.concat(projection);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Clips all face layers to the card outline from WalletCardGeometry, built over the area
     * inside the padding.
     */
    private static final class FaceLayout extends FrameLayout {
        private final Path facePath = new Path();

        FaceLayout(Context context) {
            super(context);
            setClipChildren(false);
            setClipToPadding(false);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            WalletCardGeometry.setFacePath(
                facePath,
                width - getPaddingLeft() - getPaddingRight(),
                height - getPaddingTop() - getPaddingBottom()
            );
            facePath.offset(getPaddingLeft(), getPaddingTop());
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int save = canvas.save();
            canvas.clipPath(facePath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
