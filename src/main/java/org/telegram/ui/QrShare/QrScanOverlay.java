/*
 * Shows a full-screen QR scanner that grows out of a header button and decodes camera frames, or a
 * picked image, into an accepted link. A single progress value, driven by animate(), feeds
 * stretch() and contentAlpha(). dispatchDraw uses these to morph the clip shape from the button
 * rectangle to the view bounds and to fade in the viewfinder, buttons and camera. When the opening
 * animation ends, a CameraView is added under the drawing. Once its delegate fires, a background
 * HandlerThread grabs its texture about every 150ms and runs decode(), which tries Mobile Vision
 * or else ZXing and filters results through the accept predicate. A hit is outlined briefly; then
 * close() snapshots the last frame, releases the camera, plays the shrink animation and calls
 * destroy() and the Listener.
 */
package org.telegram.ui.QrShare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.dalsaLix.manager.ads.appopen.AppOpenAdManager;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.LiteMode;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.messenger.camera.CameraController;
import org.telegram.messenger.camera.CameraSessionWrapper;
import org.telegram.messenger.camera.CameraView;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.PhotoAlbumPickerActivity;

/** "Scan QR" overlay that unfolds from a header button: the button's capsule shape
 *  morphs outward to the screen edges over the camera preview, with the viewfinder
 *  and its buttons drawn on top. */
public final class QrScanOverlay extends FrameLayout {

    /**
     * Callbacks for the host. onScanned receives the accepted, trimmed link after close() has
     * already begun. onClosed comes only when the shrink animation ends without being cancelled.
     */
    public interface Listener {
        void onScanned(String link);
        /** Called after the exit animation; the overlay should be removed. */
        void onClosed(QrScanOverlay overlay);
    }

    /**
     * Easing for the opening morph, used by stretch() only while not closing. Its control points
     * rise steeply, so the shape covers most of the distance early.
     */
    private static final CubicBezierInterpolator STRETCH = new CubicBezierInterpolator(0.05, 0.7, 0.1, 1.0);
    /**
     * Easing for the closing morph, applied in reverse: stretch() uses 1 - SHRINK(1 - progress).
     * That is 1 at progress 1 and 0 at progress 0, so switching curves when close() starts causes
     * no jump.
     */
    private static final CubicBezierInterpolator SHRINK = new CubicBezierInterpolator(0.3, 0.0, 0.1, 1.0);

    /** Decodes a still bitmap, retrying with a white border when the first pass finds nothing. */
    public static String readQr(Bitmap bitmap, Utilities.CallbackReturn<String, Boolean> accept) {
        // Builds a throwaway Vision detector for this call only. If building fails it stays null,
        // and decode() then relies on ZXing alone.
        BarcodeDetector visionReader = null;
        try {
            visionReader = new BarcodeDetector.Builder(ApplicationLoader.applicationContext)
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();
        } catch (Throwable e) {
            FileLog.e(e);
        }
        try {
            // A fresh QRCodeReader per call keeps this static path apart from any overlay's
            // scan-thread reader. The padded retry reuses the same detector, which the finally
            // block releases after both passes.
            Scanned scanned = decode(bitmap, visionReader, new QRCodeReader(), accept);
            return scanned != null ? scanned.link : readQrWithPadding(bitmap, visionReader, accept);
        } finally {
            if (visionReader != null)
                visionReader.release();
        }
    }

    /** Re-scans the bitmap with a 100px quiet white border around it. */
    private static String readQrWithPadding(Bitmap source, BarcodeDetector visionReader, Utilities.CallbackReturn<String, Boolean> accept) {
        Bitmap padded = null;
        try {
            // Adds 100px on each side: a 500x400 image becomes 700x600, with the source drawn at
            // (100,100) on white.
            padded = Bitmap.createBitmap(source.getWidth() + 200, source.getHeight() + 200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(padded);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(source, 100, 100, null);
            Scanned scanned = decode(padded, visionReader, new QRCodeReader(), accept);
            return scanned == null ? null : scanned.link;
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        } finally {
            // The padded copy is recycled on every exit path; the source bitmap is left for the
            // caller.
            if (padded != null)
                padded.recycle();
        }
    }

    /** Opens the scanner over the fragment's overlay container, unfolding from {@code view}. */
    public static QrScanOverlay open(BaseFragment fragment, View view, Utilities.CallbackReturn<String, Boolean> accept,
            Utilities.Callback<String> onScanned, Runnable onClosed) {
        INavigationLayout parentLayout = fragment.getParentLayout();
        FrameLayout container = parentLayout != null ? parentLayout.getOverlayContainerView() : null;
        // Without an overlay container or a live activity nothing is opened and null is returned,
        // so callers must handle a null overlay.
        if (container == null || fragment.getParentActivity() == null)
            return null;
        int[] containerLocation = new int[2];
        int[] viewLocation = new int[2];
        container.getLocationInWindow(containerLocation);
        view.getLocationInWindow(viewLocation);
        // The start rectangle is a square of the view's shorter side, centered on the view, in
        // container coordinates. Example: a 120x40 view at window (300,100) in a container at
        // (0,0) gives size 40, center (360,120) and rect (340,100,380,140).
        float size = Math.min(view.getWidth(), view.getHeight());
        float cx = viewLocation[0] - containerLocation[0] + view.getWidth() / 2f;
        float cy = viewLocation[1] - containerLocation[1] + view.getHeight() / 2f;
        RectF buttonRect = new RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        // An empty close rectangle makes onLayout place the close button itself, under the header.
        QrScanOverlay overlay = new QrScanOverlay(fragment.getParentActivity(), buttonRect, new RectF(), new Listener() {
            @Override
            public void onScanned(String link) {
                onScanned.run(link);
            }

            @Override
            public void onClosed(QrScanOverlay closedOverlay) {
                // The overlay removes itself from the container here, after the exit animation and
                // before the caller's onClosed runs.
                AndroidUtilities.removeFromParent(closedOverlay);
                if (onClosed != null)
                    onClosed.run();
            }
        });
        // Opened this way, the morph starts from a bare shape: the glass button and scan icon are
        // not drawn over it.
        overlay.setPlainButton(true);
        overlay.setAccept(accept);
        // Without permission, the request is issued and the overlay stays open, so the user has to
        // tap gallery again after granting. With permission, the overlay closes first and the
        // picker is pushed.
        overlay.setOnGallery(() -> {
            if (!checkGalleryPermission(fragment.getParentActivity()))
                return;
            overlay.close();
            pickFromGallery(fragment, accept, onScanned);
        });
        container.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return overlay;
    }

    /** Returns true when images can be read; otherwise requests the permission. */
    public static boolean checkGalleryPermission(Activity activity) {
        // A missing activity counts as no permission, and nothing is requested.
        if (activity == null)
            return false;
        // From API 33 storage access is split by media type, so images and videos are requested;
        // older releases use the single storage permission. Both branches use request code 4.
        if (Build.VERSION.SDK_INT >= 33) {
            if (activity.checkSelfPermission("android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{"android.permission.READ_MEDIA_IMAGES",
                        "android.permission.READ_MEDIA_VIDEO"}, 4);
                return false;
            }
        } else if (activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 4);
            return false;
        }
        return true;
    }

    /** Lets the user pick one photo and scans it for a QR code. */
    public static void pickFromGallery(BaseFragment fragment, Utilities.CallbackReturn<String, Boolean> accept,
            Utilities.Callback<String> onScanned) {
        // The picker allows a single photo with image search turned off.
        PhotoAlbumPickerActivity picker = new PhotoAlbumPickerActivity(PhotoAlbumPickerActivity.SELECT_TYPE_QR, false,
                false, null);
        picker.setMaxSelectedPhotos(1, false);
        picker.setAllowSearchImages(false);
        picker.setDelegate(new PhotoAlbumPickerActivity.PhotoAlbumPickerActivityDelegate() {
            @Override
            public void didSelectPhotos(ArrayList photos, boolean notify, int scheduleDate) {
                // Only the first selection's path is used. An empty list or a missing path ends
                // quietly, with no bulletin.
                String path = photos.isEmpty() ? null : ((SendMessagesHelper.SendingMediaInfo) photos.get(0)).path;
                if (path == null)
                    return;
                // Loading and decoding run on the global queue, away from the UI thread.
                Utilities.globalQueue.postRunnable(() -> {
                    String link = null;
                    try {
                        Point screenSize = AndroidUtilities.getRealScreenSize();
                        // The image is loaded bounded by the real screen size, then recycled here
                        // once readQr is done with it.
                        Bitmap bitmap = ImageLoader.loadBitmap(path, null, screenSize.x, screenSize.y, true);
                        if (bitmap != null) {
                            link = readQr(bitmap, accept);
                            bitmap.recycle();
                        }
                    } catch (Throwable e) {
                        FileLog.e(e);
                    }
                    String result = link;
                    // The result goes through whenOnTop so the callback or the error bulletin runs
                    // once the picker is gone and the fragment is back in front.
                    AndroidUtilities.runOnUIThread(() -> whenOnTop(fragment, 0, () -> {
                        if (result != null) {
                            onScanned.run(result);
                            return;
                        }
                        BulletinFactory.of(fragment)
                                .createSimpleBulletin(LocaleController.getString(R.string.ScanQrCode),
                                        LocaleController.getString(R.string.ErrorOccurred)).show();
                    }));
                });
            }

            @Override
            public void startPhotoSelectActivity() {
            }
        });
        fragment.presentFragment(picker);
    }

    /** Runs the action once the fragment is on top and not animating, retrying every 50ms up to 40 times. */
    private static void whenOnTop(BaseFragment fragment, int attempt, Runnable action) {
        // A finished fragment drops the action entirely.
        if (fragment.isFinished)
            return;
        INavigationLayout parentLayout = fragment.getParentLayout();
        // Retries while another fragment is on top or a transition is running. After 40 retries of
        // 50ms, about two seconds, or at once when there is no parent layout, the action runs
        // whatever the state.
        if (parentLayout != null
                && (parentLayout.getLastFragment() != fragment || parentLayout.isTransitionAnimationInProgress())
                && attempt < 40) {
            AndroidUtilities.runOnUIThread(() -> whenOnTop(fragment, attempt + 1, action), 50);
            return;
        }
        action.run();
    }

    private final Listener listener;
    /**
     * button is the fixed start rectangle of the morph; shape is recomputed from it on every draw
     * by updateShape().
     */
    private final RectF button = new RectF();
    private final RectF shape = new RectF();
    /**
     * Half-size last camera frame captured by close(), drawn while the overlay shrinks with no
     * camera.
     */
    private Bitmap snapshot;
    /**
     * Render node from the CameraView used for live glass blur. blurReady fetches it lazily, and
     * releaseCamera clears it.
     */
    private Object blurNode;

    private String buttonLabel;
    private boolean plainButton;
    /**
     * The default predicate accepts only what isTelegramLink allows; setAccept replaces it. It is
     * called from background threads: the scan thread or the global queue.
     */
    private Utilities.CallbackReturn<String, Boolean> accept = (Utilities.CallbackReturn<String, Boolean>) QrScanOverlay::isTelegramLink;
    @Nullable private Runnable onGallery;

    /**
     * Hit and draw rectangles, all in this view's coordinates, filled in by onLayout; closeRect
     * may come from the constructor instead.
     */
    private final RectF closeRect = new RectF();
    private final RectF flashRect = new RectF();
    private final RectF galleryRect = new RectF();
    private final RectF frameRect = new RectF();
    private final RectF textureRect = new RectF();
    private final RectF screenRect = new RectF();
    private final Path clip = new Path();
    /**
     * Shared scratch geometry for the dim mask, the found outline and the glass clip; each user
     * rewinds it first.
     */
    private final Path path = new Path();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RimPainter rim = new RimPainter();
    private final Drawable scanIcon;
    private final Drawable flashIcon;
    private final Drawable galleryIcon;
    private final BackDrawable closeIcon = new BackDrawable(true);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint buttonLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    @Nullable private StaticLayout titleLayout;
    /**
     * Final corner radius of the morph, taken once from QrRender.screenCornerRadius.
     */
    private final float cornerRadius;

    /**
     * torch is the requested flash state; torchK eases toward it to fade the white highlight on
     * the flash button.
     */
    private boolean torch;
    private int pressed = -1; // 0 close, 1 flash, 2 gallery

    /**
     * progress runs from 0 (button) to 1 (full screen) and is the only value driven by the
     * animator. The press and found values below are eased per frame by approach() instead.
     */
    private float progress;
    private float closePress = 1f;
    private float flashPress = 1f;
    private float galleryPress = 1f;
    private float torchK;
    @Nullable private ValueAnimator animator;
    /**
     * closing switches stretch() to the SHRINK curve and blocks touches. destroyed turns close(),
     * destroy() and late callbacks into no-ops.
     */
    private boolean closing;
    private boolean destroyed;

    private CameraView cameraView;
    /**
     * All frame decoding runs on this thread. visionReader, zxingReader and frameBitmap are
     * created, used and released only through scanHandler.
     */
    private final HandlerThread scanThread = new HandlerThread("QrScan");
    private final Handler scanHandler;
    private BarcodeDetector visionReader;
    private QRCodeReader zxingReader;
    private Bitmap frameBitmap;
    /**
     * Volatile because the UI thread clears it in close(), destroy() and onFound(), while the scan
     * thread checks it before each frame and before rescheduling.
     */
    private volatile boolean scanning;
    /**
     * Latches on the first accepted code and is never reset, so startScanning and onFound act at
     * most once.
     */
    private boolean found;
    private float foundK;
    /**
     * Corner points of the accepted code, normalized to 0..1. Set only when there are at least
     * three.
     */
    @Nullable private PointF[] foundPoints;

    QrScanOverlay(Context context, RectF buttonRect, RectF closeRect, Listener listener) {
        super(context);
        // Reports to AppOpenAdManager that the camera scan is showing; destroy() reports the
        // matching false.
        AppOpenAdManager.onCameraScanVisibleChanged(true);
        this.listener = listener;
        button.set(buttonRect);
        this.closeRect.set(closeRect);

        // Clears the no-draw flag FrameLayout sets by default, since this view paints its own
        // content.
        setWillNotDraw(false);

        scanIcon = tinted(context, R.drawable.msg_qr_scan);
        flashIcon = tinted(context, R.drawable.qr_flashlight);
        galleryIcon = tinted(context, R.drawable.qr_gallery);
        closeIcon.setColor(Color.WHITE);
        closeIcon.setRotatedColor(Color.WHITE);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextSize(AndroidUtilities.dp(22));
        titlePaint.setTypeface(AndroidUtilities.bold());

        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        cornerPaint.setStrokeJoin(Paint.Join.ROUND);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStrokeWidth(AndroidUtilities.dp(4));
        foundPaint.setStyle(Paint.Style.STROKE);
        foundPaint.setStrokeCap(Paint.Cap.ROUND);
        foundPaint.setStrokeJoin(Paint.Join.ROUND);
        foundPaint.setColor(0xFFFFDE07);
        foundPaint.setStrokeWidth(AndroidUtilities.dp(6));
        cornerRadius = screenCornerRadius();

        // The thread must be started before its looper can back the handler.
        scanThread.start();
        scanHandler = new Handler(scanThread.getLooper());
        /* The readers are built on the scan thread. */
        scanHandler.post(() -> {
            try {
                // If Vision can't be built, visionReader stays null and every frame is decoded by
                // ZXing.
                visionReader = new BarcodeDetector.Builder(ApplicationLoader.applicationContext)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();
            } catch (Throwable e) {
                FileLog.e(e);
            }
            zxingReader = new QRCodeReader();
        });

        // Starts the 390ms opening morph from progress 0. The camera is created only if that
        // animation finishes uncancelled.
        applyProgress();
        animate(1f, 390, this::startCamera);
    }

    /** Label drawn next to the scan icon on the collapsed button. */
    public void setButtonLabel(@Nullable String label) {
        buttonLabel = label;
        buttonLabelPaint.setTypeface(AndroidUtilities.bold());
        buttonLabelPaint.setColor(Color.WHITE);
        invalidate();
    }

    /** When set, the collapsed button itself isn't drawn over the morphing shape. */
    public void setPlainButton(boolean plain) {
        plainButton = plain;
        invalidate();
    }

    /** Filter for scanned values: only accepted values stop the scan. */
    public void setAccept(Utilities.CallbackReturn<String, Boolean> predicate) {
        accept = predicate;
    }

    /** Gallery button next to the flashlight; hides it when null. */
    public void setOnGallery(@Nullable Runnable onGallery) {
        this.onGallery = onGallery;
        // requestLayout is needed because onLayout places the flash button differently when a
        // gallery button exists.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = right - left, h = bottom - top;
        // The viewfinder is a square of 66% of the shorter side, centered horizontally and raised
        // 20dp. Example: 1080x1920 gives a 712.8px square.
        float size = Math.min(w, h) * .66f;
        float cy = h / 2f - AndroidUtilities.dp(20);
        frameRect.set(w / 2f - size / 2f, cy - size / 2f, w / 2f + size / 2f, cy + size / 2f);

        float buttonSize = AndroidUtilities.dp(56);
        // Buttons are 56dp squares placed 64dp below the frame.
        float buttonY = frameRect.bottom + AndroidUtilities.dp(64);
        /* Single button: center it. With the gallery button next to it the pair is
         * centered instead, with the flashlight drawn to the right of the gallery. */
        float cx = onGallery != null ? w / 2f + AndroidUtilities.dp(35) + buttonSize / 2f : w / 2f;
        // With a gallery button, the flash center sits dp(35)+dp(28) right of center and the
        // gallery center the same distance left, leaving a 70dp gap between the two.
        flashRect.set(cx - buttonSize / 2f, buttonY, cx + buttonSize / 2f, buttonY + buttonSize);
        // galleryRect is always computed, but drawn and hit-tested only while onGallery is set.
        float gx = w / 2f - AndroidUtilities.dp(35) - buttonSize / 2f;
        galleryRect.set(gx - buttonSize / 2f, buttonY, gx + buttonSize / 2f, buttonY + buttonSize);
        // The title wraps within the width minus 72dp of margins, kept at least 1px wide.
        titleLayout = new StaticLayout(
                LocaleController.getString(R.string.ScanQrCode),
                titlePaint, Math.max(1, w - AndroidUtilities.dp(72)),
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false
        );

        // When no close rectangle was given, a 40dp square goes at the left of the action bar row,
        // vertically centered below the top inset. Once set, it is not recomputed on later
        // layouts.
        if (closeRect.isEmpty()) {
            float headerCenterY = QrShareView.insetTop(this) + ActionBar.getCurrentActionBarHeight() / 2f;
            closeRect.set(
                    AndroidUtilities.dp(9f),
                    headerCenterY - AndroidUtilities.dp(20f),
                    AndroidUtilities.dp(49f),
                    headerCenterY + AndroidUtilities.dp(20f)
            );
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // shape must be refreshed before anything reads it, because it depends on the current
        // progress and view size.
        updateShape();

        float height = button.height() / 2f;
        // The corner radius goes from half the button height, a full capsule, to the screen corner
        // radius as stretch goes from 0 to 1.
        float radius = AndroidUtilities.lerp(height, cornerRadius, stretch());

        int saveCount = canvas.save();
        // At full progress the shape equals the view bounds, so the clip is skipped.
        if (progress < 1f) {
            clip.rewind();
            clip.addRoundRect(shape, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
        }

        // buttonFade is 1 at stretch 0 and 0 from stretch 0.35 on, for example 0.5 at 0.175.
        // backdrop reaches full black at stretch 0.3.
        float buttonFade = 1f - Utilities.clamp01(stretch() / 0.35f);
        float backdrop = Utilities.clamp01(stretch() / 0.3f);
        if (backdrop > 0f) {
            fill.setColor(0xFF000000);
            fill.setAlpha((int) (0xFF * backdrop));
            canvas.drawRect(shape, fill);
        }

        /* Scale the content to cover the morphing shape while it's smaller than the view. */
        int width = getWidth(), h = getHeight();
        if (progress < 1f && width > 0 && h > 0) {
            // The cover scale uses the larger ratio. A 200x100 shape in a 1000x2000 view gives
            // max(0.2, 0.05) = 0.2, so the full-size content is shrunk into the shape and centered
            // on it.
            float scale = Math.max(shape.width() / width, shape.height() / h);
            canvas.translate(shape.centerX(), shape.centerY());
            canvas.scale(scale, scale);
            canvas.translate(-width / 2f, -h / 2f);
        }

        // Children, meaning the CameraView at index 0, draw first, so the snapshot and the scanner
        // chrome land above the live preview.
        super.dispatchDraw(canvas);
        // While closing, the camera is gone, so the captured frame stands in at the texture's old
        // position and fades with contentAlpha.
        if (snapshot != null) {
            snapshotPaint_.setAlpha((int) (0xFF * contentAlpha()));
            canvas.drawBitmap(snapshot, null, snapshotRect_, snapshotPaint_);
        }

        float scannerAlpha = contentAlpha();
        if (scannerAlpha > 0f)
            drawScanner(canvas, scannerAlpha);

        // Restoring here removes the clip and the cover scale, so the collapsed button is drawn at
        // its true size.
        canvas.restoreToCount(saveCount);

        if (buttonFade > 0f && !plainButton) {
            drawGlassBody(canvas, shape, radius, buttonFade, false);
            if (buttonLabel != null) {
                int iconSize = AndroidUtilities.dp(20);
                // With a label, the icon is centered 22dp from the shape's left edge and the text
                // starts 38dp in, to the icon's right.
                float iconX = shape.left + (AndroidUtilities.dp(12) + AndroidUtilities.dp(10));
                scanIcon.setBounds(
                        (int) (iconX - iconSize / 2f), (int) (shape.centerY() - iconSize / 2f),
                        (int) (iconX + iconSize / 2f), (int) (shape.centerY() + iconSize / 2f)
                );
                scanIcon.setAlpha((int) (0xFF * buttonFade));
                scanIcon.draw(canvas);
                buttonLabelPaint.setTextSize(AndroidUtilities.dp(14));
                buttonLabelPaint.setAlpha((int) (0xFF * buttonFade));
                Paint.FontMetrics metrics = buttonLabelPaint.getFontMetrics();
                float textX = shape.left + (AndroidUtilities.dp(12) + AndroidUtilities.dp(20) + AndroidUtilities.dp(6));
                // Subtracting half of ascent plus descent centers the glyphs vertically on the
                // shape's middle.
                canvas.drawText(buttonLabel, textX, shape.centerY() - (metrics.ascent + metrics.descent) / 2f, buttonLabelPaint);
            } else {
                int iconSize = AndroidUtilities.dp(22);
                scanIcon.setBounds(
                        (int) (shape.centerX() - iconSize / 2f), (int) (shape.centerY() - iconSize / 2f),
                        (int) (shape.centerX() + iconSize / 2f), (int) (shape.centerY() + iconSize / 2f)
                );
                scanIcon.setAlpha((int) (0xFF * buttonFade));
                scanIcon.draw(canvas);
            }
        }
    }

    /**
     * Moves each edge of the button rectangle linearly toward the view bounds by stretch(). At 0
     * the shape is the button and at 1 the whole view; a left edge of 340 at stretch 0.5 becomes
     * 170.
     */
    private void updateShape() {
        float stretch = stretch();
        float halfWidth = button.width() / 2f;
        float halfHeight = button.height() / 2f;
        float cx = button.centerX();
        float cy = button.centerY();
        shape.set(
                AndroidUtilities.lerp(cx - halfWidth, 0f, stretch),
                AndroidUtilities.lerp(cy - halfHeight, 0f, stretch),
                AndroidUtilities.lerp(cx + halfWidth, getWidth(), stretch),
                AndroidUtilities.lerp(cy + halfHeight, getHeight(), stretch)
        );
    }

    private void drawScanner(Canvas canvas, float alpha) {
        float frameRadius = AndroidUtilities.dp(14f);
        fill.setColor(0x40000000);
        fill.setAlpha((int) (0x40 * alpha));
        // Dims everything outside the viewfinder with black at 0x40 alpha, scaled by alpha. API 29
        // and later draw the ring with drawDoubleRoundRect; earlier releases use an even-odd path,
        // whose fill type is reset because path is shared.
        if (Build.VERSION.SDK_INT >= 29) {
            screenRect.set(0, 0, getWidth(), getHeight());
            canvas.drawDoubleRoundRect(screenRect, 0f, 0f, frameRect, frameRadius, frameRadius, fill);
        } else {
            path.rewind();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addRoundRect(frameRect, frameRadius, frameRadius, Path.Direction.CW);
            canvas.drawPath(path, fill);
            path.setFillType(Path.FillType.WINDING);
        }

        // Corner brackets fade out as foundK rises, handing over to the found outline.
        drawCorners(canvas, frameRadius, alpha * (1f - foundK));
        if (titleLayout != null) {
            canvas.save();
            // The title sits 36dp above the frame, centered horizontally.
            canvas.translate(
                    getWidth() / 2f - titleLayout.getWidth() / 2f,
                    frameRect.top - AndroidUtilities.dp(36) - titleLayout.getHeight()
            );
            titlePaint.setAlpha((int) (0xFF * alpha));
            titleLayout.draw(canvas);
            canvas.restore();
        }
        drawFound(canvas, alpha);

        // Press scales ease toward 0.88 while their button is held and back to 1 afterwards;
        // approach() keeps invalidating until each one settles.
        closePress = approach(closePress, pressed == 0 ? .88f : 1f);
        flashPress = approach(flashPress, pressed == 1 ? .88f : 1f);
        galleryPress = approach(galleryPress, pressed == 2 ? .88f : 1f);
        torchK = approach(torchK, torch ? 1f : 0f);

        drawButton(canvas, closeRect, closePress, alpha, null);
        drawButton(canvas, flashRect, flashPress, alpha, flashIcon);
        if (onGallery != null)
            drawButton(canvas, galleryRect, galleryPress, alpha, galleryIcon);
    }

    /** Corner brackets are rasterized once into a bitmap and drawn mirrored at each
     *  corner of the viewfinder frame. */
    private void drawCorners(Canvas canvas, float radius, float alpha) {
        // Skips drawing when the alpha would round to zero; 0.004 is about 1/255.
        if (alpha <= .004f) return;
        float length = AndroidUtilities.dp(28);
        // pad keeps the round stroke caps inside the bitmap: half the stroke width rounded up,
        // plus one. For a 12px stroke that is 7px.
        int pad = (int) Math.ceil(cornerPaint.getStrokeWidth() / 2f) + 1;
        // Built once, on first use, with that call's radius; later calls reuse it.
        if (cornerBitmap == null) {
            int size = (int) Math.ceil(length) + pad * 2;
            cornerBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Path cornerPath = new Path();
            // One L-shaped bracket: up the left arm, a quadratic turn of the given radius, then
            // along the top arm, each arm 28dp from the corner.
            cornerPath.moveTo(pad, pad + length);
            cornerPath.lineTo(pad, pad + radius);
            cornerPath.quadTo(pad, pad, pad + radius, pad);
            cornerPath.lineTo(pad + length, pad);
            Paint paint = new Paint(cornerPaint);
            paint.setAlpha(255);
            new Canvas(cornerBitmap).drawPath(cornerPath, paint);
            cornerBitmap.prepareToDraw();
        }
        cornerBitmapPaint.setAlpha((int) (0xFF * alpha));
        // i=0 draws at the frame's top-left unflipped, i=1 at top-right mirrored horizontally, i=2
        // at bottom-right mirrored both ways, and i=3 at bottom-left mirrored vertically. Drawing
        // at -pad puts the stroke's corner on the frame corner.
        for (int i = 0; i < 4; i++) {
            boolean left = i == 1 || i == 2;
            boolean top = i >= 2;
            canvas.save();
            canvas.translate(left ? frameRect.right : frameRect.left, top ? frameRect.bottom : frameRect.top);
            canvas.scale(left ? -1f : 1f, top ? -1f : 1f);
            canvas.drawBitmap(cornerBitmap, -pad, -pad, cornerBitmapPaint);
            canvas.restore();
        }
    }

    /**
     * Cached bracket image built by drawCorners, and the paint used to fade it.
     */
    @Nullable private Bitmap cornerBitmap;
    private final Paint cornerBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private void drawFound(Canvas canvas, float alpha) {
        // foundK eases up once points arrive. Nothing is drawn without at least three points and a
        // camera view.
        foundK = approach(foundK, foundPoints != null ? 1f : 0f);
        if (foundPoints == null || foundPoints.length < 3 || cameraView == null || foundK <= 0f)
            return;
        View v = cameraView.getTextureView();
        /* Found points are normalized to the texture view's size. */
        textureRect.set(
                cameraView.getLeft() + v.getLeft(),
                cameraView.getTop() + v.getTop(),
                cameraView.getLeft() + v.getRight(),
                cameraView.getTop() + v.getBottom()
        );
        // At most four points are used. Their centroid becomes the pivot of the pop-in scale, and
        // each point maps from 0..1 into the texture rect: x 0.5 on a 1080px-wide texture at left
        // 0 lands at 540.
        int n = Math.min(4, foundPoints.length);
        float cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            cx += foundPoints[i].x;
            cy += foundPoints[i].y;
        }
        cx = textureRect.left + cx / n * textureRect.width();
        cy = textureRect.top + cy / n * textureRect.height();
        path.rewind();
        for (int i = 0; i < n; i++) {
            // Neighbours wrap around, so with three points the first corner's previous neighbour
            // is the last point.
            PointF prev = foundPoints[(i + n - 1) % n];
            PointF cur = foundPoints[i];
            PointF next = foundPoints[(i + 1) % n];
            float x = textureRect.left + cur.x * textureRect.width();
            float y = textureRect.top + cur.y * textureRect.height();
            float px = textureRect.left + prev.x * textureRect.width();
            float py = textureRect.top + prev.y * textureRect.height();
            float nx = textureRect.left + next.x * textureRect.width();
            float ny = textureRect.top + next.y * textureRect.height();
            /* Each corner is drawn as a short bracket along its two adjacent edges. */
            path.moveTo(x + (px - x) * .18f, y + (py - y) * .18f);
            // Each arm runs 18% of the way toward the neighbouring corner.
            path.lineTo(x, y);
            path.lineTo(x + (nx - x) * .18f, y + (ny - y) * .18f);
        }
        canvas.save();
        // The outline grows from half size to 110% around the centroid as foundK goes from 0 to 1.
        float scale = AndroidUtilities.lerp(.5f, 1.1f, foundK);
        canvas.scale(scale, scale, cx, cy);
        foundPaint.setAlpha((int) (0xFF * foundK * alpha));
        canvas.drawPath(path, foundPaint);
        canvas.restore();
    }

    /**
     * Moves 30% of the remaining distance per draw and snaps when within 0.005, so the speed
     * follows the frame rate. Invalidating while still moving keeps frames coming until every
     * eased value settles. Example: from 1 toward 0.88 gives 0.964, then 0.939.
     */
    private float approach(float value, float target) {
        if (Math.abs(value - target) < .005f) return target;
        invalidate();
        return value + (target - value) * .3f;
    }

    /**
     * Scales the whole button around its center by press, then draws a circular glass body (radius
     * is half the height). It adds a 28dp icon on top, or the back arrow when icon is null.
     */
    private void drawButton(Canvas canvas, RectF rect, float press, float alpha, Drawable icon) {
        canvas.save();
        canvas.scale(press, press, rect.centerX(), rect.centerY());
        float r = rect.height() / 2f;
        drawGlassBody(canvas, rect, r, alpha, true);
        // A white wash of up to 0x66 alpha marks the torch as on.
        if (icon == flashIcon && torchK > 0f) {
            fill.setColor(0xFFFFFFFF);
            fill.setAlpha((int) (0x66 * torchK * alpha));
            canvas.drawRoundRect(rect, r, r, fill);
        }
        if (icon != null) {
            int size = AndroidUtilities.dp(28);
            icon.setBounds(
                    (int) (rect.centerX() - size / 2f), (int) (rect.centerY() - size / 2f),
                    (int) (rect.centerX() + size / 2f), (int) (rect.centerY() + size / 2f)
            );
            icon.setAlpha((int) (0xFF * alpha));
            icon.draw(canvas);
        } else {
            closeIcon.setAlpha((int) (0xFF * alpha));
            canvas.save();
            canvas.translate(
                    rect.centerX() - closeIcon.getIntrinsicWidth() / 2f,
                    rect.centerY() - closeIcon.getIntrinsicHeight() / 2f
            );
            closeIcon.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    /** Glass body with rim: live camera blur when available, else the blurred closing
     *  snapshot, else a plain tint fill. */
    private void drawGlassBody(Canvas c, RectF rect, float radius, float strength, boolean clip) {
        // strength scales every layer, so 0 draws nothing.
        if (strength <= 0f) return;
        // Tint alpha reads RimTune.v[3] as a 0..100 percentage, clamps it and maps it to 0..255.
        int tintAlpha = (int) (0xFF * Utilities.clamp01(RimTune.v[3] / 100f));
        // The live blur path needs clip set, which only drawButton passes, so the collapsed morph
        // button always takes the plain fill path.
        if (clip && blurReady(c)) {
            path.rewind();
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
            c.save();
            c.clipPath(path);
            c.save();
            // The node is drawn offset by the camera view's position within this overlay and
            // clipped to the button's round rect.
            c.translate(cameraView.getLeft(), cameraView.getTop());
            QrRender.setAlpha(blurNode, strength);
            QrRender.draw(c, blurNode);
            c.restore();
            fill.setColor((tintAlpha << 24) | 0xFFFFFF);
            fill.setAlpha((int) (tintAlpha * strength));
            c.drawRect(rect, fill);
            QrGlass.drawSheen(c, rect, false, strength);
            c.restore();
        } else if (clip && snapshotBlur != null) {
            snapshotGlassPaint_.setAlpha((int) (0xFF * strength));
            c.drawRoundRect(rect, radius, radius, snapshotGlassPaint_);
            fill.setColor((tintAlpha << 24) | 0xFFFFFF);
            fill.setAlpha((int) (tintAlpha * strength));
            c.drawRoundRect(rect, radius, radius, fill);
            QrGlass.drawSheenRound(c, rect, radius, false, strength);
        } else {
            // Fallback: a white tint composited over a dark base, then faded by strength. The base
            // is darker (0x80 black) when blur is not allowed than when it is (0x29).
            fill.setColor(ColorUtils.compositeColors((tintAlpha << 24) | 0xFFFFFF, blurAllowed() ? 0x29000000 : 0x80000000));
            fill.setAlpha((int) (Color.alpha(fill.getColor()) * strength));
            c.drawRoundRect(rect, radius, radius, fill);
            QrGlass.drawSheenRound(c, rect, radius, false, strength);
        }
        rim.draw(c, rect, radius, 0, strength);
    }

    /**
     * Live blur needs a camera view, a hardware canvas and blurAllowed. The node is fetched once
     * per camera, and invalidate schedules another frame. Until QrRender.hasDisplayList reports
     * content, the caller falls back to another path.
     */
    private boolean blurReady(Canvas c) {
        if (cameraView == null || !c.isHardwareAccelerated() || !blurAllowed())
            return false;
        if (blurNode == null) {
            blurNode = cameraView.getBlurRenderNode();
            invalidate();
        }
        return QrRender.hasDisplayList(blurNode);
    }

    /** Blur needs effect support and the blur lite-mode flag to be enabled. */
    private static boolean blurAllowed() {
        return QrRender.hasEffects() && LiteMode.isEnabled(256);
    }

    /**
     * Blurred 1/8-scale copy of the snapshot and its shader, set by takeSnapshot and used by the
     * glass buttons while closing.
     */
    @Nullable private Bitmap snapshotBlur;
    @Nullable private BitmapShader snapshotBlurShader;
    private final Paint snapshotGlassPaint_ = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Touches are handled only when fully open and not closing. The method returns true in
        // every state, so nothing under the overlay receives touch events.
        if (progress >= 1f && !closing) {
            float x = e.getX(), y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A down press takes the first hit, in the order close, flash, gallery
                    // (gallery only when set); -1 means no button.
                    pressed = hit(closeRect, x, y) ? 0 : hit(flashRect, x, y) ? 1 : onGallery != null && hit(galleryRect, x, y) ? 2 : -1;
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moving off the pressed button drops the press; the later release is then
                    // handled like a tap elsewhere.
                    if ((pressed == 0 && !hit(closeRect, x, y)) || (pressed == 1 && !hit(flashRect, x, y)) || (pressed == 2 && !hit(galleryRect, x, y))) {
                        pressed = -1;
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (pressed == 0) {
                        performHapticFeedback(3);
                        close();
                    } else if (pressed == 1) {
                        performHapticFeedback(3);
                        toggleTorch();
                    } else if (pressed == 2 && onGallery != null) {
                        performHapticFeedback(3);
                        onGallery.run();
                    } else if (cameraView != null) {
                        cameraView.focusToPoint((int) x, (int) y);
                    }
                    pressed = -1;
                    invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pressed = -1;
                    invalidate();
                    break;
            }
        }
        return true;
    }

    private static boolean hit(RectF rect, float x, float y) {
        // Hit areas extend 8dp beyond each rectangle on every side.
        return x >= rect.left - AndroidUtilities.dp(8) && x <= rect.right + AndroidUtilities.dp(8)
                && y >= rect.top - AndroidUtilities.dp(8) && y <= rect.bottom + AndroidUtilities.dp(8);
    }

    private void toggleTorch() {
        CameraSessionWrapper session = cameraView == null ? null : cameraView.getCameraSession();
        // Without a camera session the tap is ignored and torch stays unchanged.
        if (session == null) return;
        torch = !torch;
        session.setCurrentFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        invalidate();
    }

    /* State. The CameraView is created when the open animation ends and torn down
     * as soon as the overlay starts closing. */

    public void close() {
        // Order matters. closing stops touches and switches curves, and clearing scanning halts
        // the scan loop. The snapshot must be taken before releaseCamera removes the texture it
        // reads.
        if (closing || destroyed) return;
        closing = true;
        scanning = false;
        takeSnapshot();
        releaseCamera();
        // The shrink lasts up to 330ms, scaled by how far progress is from 0: closing at progress
        // 0.4 takes 132ms.
        animate(0f, 330, () -> {
            destroy();
            listener.onClosed(this);
        });
    }

    public void destroy() {
        // Runs once; later calls return at once.
        if (destroyed) return;
        destroyed = true;
        AppOpenAdManager.onCameraScanVisibleChanged(false);
        scanning = false;
        // Cancelling the animator stops a pending close() end action, so onClosed is not called
        // when destroy is invoked directly.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        releaseCamera();
        // Pending scan frames are dropped first. Reader release and bitmap recycling then run on
        // the scan thread itself, after any frame in progress, before the thread quits.
        scanHandler.removeCallbacksAndMessages(null);
        scanHandler.post(() -> {
            if (visionReader != null) {
                visionReader.release();
                visionReader = null;
            }
            if (frameBitmap != null) {
                frameBitmap.recycle();
                frameBitmap = null;
            }
            scanThread.quitSafely();
        });
    }

    /**
     * Always animates from the current progress, so a reversal mid-animation continues from where
     * it is. Cancelling the previous animator suppresses its onEnd.
     */
    private void animate(float to, long duration, Runnable onEnd) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(progress, to);
        animator.addUpdateListener(va -> {
            progress = (float) va.getAnimatedValue();
            applyProgress();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;
            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field only if it still points at this animator, so a newer one
                // started in the meantime is kept.
                if (QrScanOverlay.this.animator == animation)
                    QrScanOverlay.this.animator = null;
                if (!cancelled && onEnd != null)
                    onEnd.run();
            }
        });
        // Duration scales with distance: a full 0-to-1 open takes 390ms and a half-way one 195ms.
        // Timing is linear because stretch() applies the easing.
        animator.setDuration((long) (duration * Math.abs(to - progress)));
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    private float stretch() {
        return closing ? 1f - SHRINK.getInterpolation(1f - progress) : STRETCH.getInterpolation(Utilities.clamp01(progress));
    }

    private float contentAlpha() {
        // Chrome appears between stretch 0.15 and 0.6: stretch 0.3 gives 0.33, and 0.6 or above
        // gives 1.
        return Utilities.clamp01((stretch() - .15f) / .45f);
    }

    /**
     * Only invalidates; all geometry is derived from progress during drawing.
     */
    private void applyProgress() {
        invalidate();
    }

    private void startCamera() {
        // Skipped after close or destroy, when a camera already exists, or when
        // CameraView.isCameraAllowed() is false. In that last case the overlay stays open with no
        // preview.
        if (destroyed || closing || cameraView != null || !CameraView.isCameraAllowed()) return;
        CameraController.getInstance().initCamera(null);
        CameraView view = new CameraView(getContext(), false);
        view.setUseMaxPreview(true);
        view.setOptimizeForBarcode(true);
        // Starts invisible and fades in over 180ms when the view's delegate fires, which is also
        // when scanning begins.
        view.setAlpha(0f);
        view.setDelegate(() -> {
            view.animate().alpha(1f).setDuration(180).start();
            startScanning();
        });
        cameraView = view;
        // Index 0 puts the preview below every other child and below everything dispatchDraw
        // paints after super.
        addView(view, 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private void releaseCamera() {
        // The fields are cleared before teardown, so drawing and scanning see no camera from here
        // on. If the torch was on, the flash is switched off first.
        if (cameraView == null) return;
        CameraView view = cameraView;
        cameraView = null;
        blurNode = null;
        CameraSessionWrapper session = view.getCameraSession();
        if (torch && session != null)
            session.setCurrentFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        view.animate().cancel();
        view.destroy(true, null);
        removeView(view);
    }

    /** Keeps the camera's last frame as a bitmap (plus a blurred copy for the glass
     *  buttons) to draw while the overlay closes without the camera. */
    private void takeSnapshot() {
        // No snapshot is taken when the camera never became visible (alpha under 0.5) or the
        // texture has no content.
        if (cameraView == null || cameraView.getAlpha() < .5f) return;
        TextureView texture = cameraView.getTextureView();
        if (texture == null || !texture.isAvailable() || texture.getWidth() <= 0 || texture.getHeight() <= 0) return;
        try {
            // Captured at half the texture's size; drawing stretches it back over snapshotRect_.
            snapshot = texture.getBitmap(Math.max(1, texture.getWidth() / 2), Math.max(1, texture.getHeight() / 2));
        } catch (Throwable e) {
            FileLog.e(e);
            snapshot = null;
        }
        if (snapshot != null) {
            // snapshotRect_ is the texture's rect in overlay coordinates, where the snapshot is
            // drawn.
            snapshotRect_.set(
                    cameraView.getLeft() + texture.getLeft(),
                    cameraView.getTop() + texture.getTop(),
                    cameraView.getLeft() + texture.getRight(),
                    cameraView.getTop() + texture.getBottom()
            );
            // The blurred copy is made only under the same conditions blurAllowed checks.
            if (QrRender.hasEffects() && LiteMode.isEnabled(256)) {
                // Downscaled to 1/8 and then stack-blurred with radius 6; a 540x960 snapshot
                // becomes 67x120.
                snapshotBlur = Bitmap.createScaledBitmap(
                        snapshot,
                        Math.max(1, snapshot.getWidth() / 8),
                        Math.max(1, snapshot.getHeight() / 8),
                        true
                );
                Utilities.stackBlurBitmap(snapshotBlur, 6);
                snapshotBlurShader = new BitmapShader(snapshotBlur, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                // The shader matrix stretches the small blur back over snapshotRect_, so its
                // pixels line up with the drawn snapshot.
                snapshotMatrix_.setScale(
                        snapshotRect_.width() / snapshotBlur.getWidth(),
                        snapshotRect_.height() / snapshotBlur.getHeight()
                );
                snapshotMatrix_.postTranslate(snapshotRect_.left, snapshotRect_.top);
                snapshotBlurShader.setLocalMatrix(snapshotMatrix_);
                snapshotGlassPaint_.setShader(snapshotBlurShader);
            }
        }
    }

    private final Paint snapshotPaint_ = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF snapshotRect_ = new RectF();
    private final Matrix snapshotMatrix_ = new Matrix();

    /* Frame scanning. */

    private static final int SCAN_SIZE = 720;
    /**
     * Each attempt is scheduled 150ms after the previous one finished, so slow decodes lower the
     * rate instead of queuing up.
     */
    private static final int SCAN_INTERVAL_MS = 150;

    private void startScanning() {
        // Ignored once a code was found, so a late camera delegate call doesn't restart scanning.
        if (destroyed || scanning || found) return;
        scanning = true;
        scanHandler.postDelayed(scanFrame, SCAN_INTERVAL_MS);
    }

    private final Runnable scanFrame = new Runnable() {
        @Override
        public void run() {
            // Runs on the scan thread; the camera field is read once into a local and used for the
            // rest of this frame.
            CameraView camera = cameraView;
            if (!scanning || camera == null) return;
            TextureView texture = camera.getTextureView();
            int w = texture.getWidth(), h = texture.getHeight();
            if (w > 0 && h > 0) {
                /* Downscale the capture so neither side exceeds SCAN_SIZE. */
                if (w > SCAN_SIZE || h > SCAN_SIZE) {
                    // Example: a 1080x1920 texture gives scale min(0.667, 0.375) = 0.375 and a
                    // 405x720 capture.
                    float scale = Math.min(SCAN_SIZE / (float) w, SCAN_SIZE / (float) h);
                    w = Math.max(1, (int) (w * scale));
                    h = Math.max(1, (int) (h * scale));
                }
                // The capture bitmap is reused across frames and reallocated only when the target
                // size changes.
                if (frameBitmap == null || frameBitmap.getWidth() != w || frameBitmap.getHeight() != h)
                    frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                try {
                    // getBitmap(Bitmap) scales the current preview frame into the reused bitmap.
                    texture.getBitmap(frameBitmap);
                    Scanned scanned = decode(frameBitmap, visionReader, zxingReader, accept);
                    if (scanned != null) {
                        // The scan loop ends on a hit, and the UI thread takes over.
                        AndroidUtilities.runOnUIThread(() -> onFound(scanned));
                        return;
                    }
                } catch (Throwable e) {
                    FileLog.e(e);
                }
            }
            // Reschedules only while scanning, so close() or onFound stops the loop after the
            // current frame.
            if (scanning)
                scanHandler.postDelayed(this, SCAN_INTERVAL_MS);
        }
    };

    @Nullable
    private static Scanned decode(Bitmap bitmap, @Nullable BarcodeDetector visionReader, @Nullable QRCodeReader zxingReader, Utilities.CallbackReturn<String, Boolean> accept) {
        // Vision is used whenever it is operational, and ZXing only when it isn't. A Vision miss
        // returns null without a ZXing pass.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (visionReader != null && visionReader.isOperational()) {
            SparseArray<Barcode> barcodes = visionReader.detect(new Frame.Builder().setBitmap(bitmap).build());
            // The first barcode the predicate accepts wins; rejected ones are skipped.
            for (int i = 0; barcodes != null && i < barcodes.size(); ++i) {
                Barcode barcode = barcodes.valueAt(i);
                String link = barcode.rawValue != null ? barcode.rawValue.trim() : null;
                if (!accepts(accept, link)) continue;
                /* Corner points normalized to the bitmap's size. */
                Point[] corners = barcode.cornerPoints;
                // Vision corners are divided by the bitmap size: (360,180) in a 720x405 bitmap
                // gives (0.5, 0.444).
                PointF[] points = new PointF[corners == null ? 0 : corners.length];
                for (int k = 0; k < points.length; ++k)
                    points[k] = new PointF(corners[k].x / (float) w, corners[k].y / (float) h);
                return new Scanned(link, points);
            }
            return null;
        }
        if (zxingReader == null) return null;
        // ZXing reads an ARGB int array; one w*h array is allocated per call.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            Result result = zxingReader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
            String link = result != null && result.getText() != null ? result.getText().trim() : null;
            if (!accepts(accept, link)) return null;
            /* Result points are kept only when there are exactly four. */
            ResultPoint[] rs = result.getResultPoints();
            PointF[] points = new PointF[rs != null && rs.length == 4 ? 4 : 0];
            for (int k = 0; k < points.length; ++k)
                points[k] = new PointF(rs[k].getX() / w, rs[k].getY() / h);
            return new Scanned(link, points);
        } catch (Exception ignore) {
            return null;
        } finally {
            // reset() runs after every attempt, so the reused reader starts fresh on the next
            // frame.
            zxingReader.reset();
        }
    }

    private static boolean accepts(Utilities.CallbackReturn<String, Boolean> accept, @Nullable String link) {
        // Null or empty text is rejected without calling the predicate. A null result or a
        // throwing predicate also counts as rejection.
        if (TextUtils.isEmpty(link)) return false;
        try {
            return Boolean.TRUE.equals(accept.run(link));
        } catch (Throwable e) {
            FileLog.e(e);
            return false;
        }
    }

    static boolean isTelegramLink(String link) {
        // Accepts links starting with tg: or ones that Browser.isInternalUrl recognizes.
        return !TextUtils.isEmpty(link) && (link.startsWith("tg:") || Browser.isInternalUrl(link, null));
    }

    private void onFound(Scanned scanned) {
        // Ignores a result that arrives after close, destroy or an earlier hit.
        if (found || destroyed || closing) return;
        found = true;
        scanning = false;
        performHapticFeedback(3, 2);
        // With three or more points the outline is shown and closing waits 450ms so it stays
        // visible. Otherwise the close is posted with no delay.
        boolean outline = scanned.points.length >= 3;
        if (outline) {
            foundPoints = scanned.points;
            invalidate();
        }
        // close() starts before the listener gets the link; the delayed runnable checks only
        // destroyed.
        AndroidUtilities.runOnUIThread(() -> {
            if (destroyed) return;
            close();
            listener.onScanned(scanned.link);
        }, outline ? 450 : 0);
    }

    /**
     * Accepted text plus its corner points normalized to the decoded bitmap; the array may be
     * empty.
     */
    private static final class Scanned {
        final String link;
        final PointF[] points;

        Scanned(String link, PointF[] points) {
            this.link = link;
            this.points = points;
        }
    }

    private static Drawable tinted(Context context, int resId) {
        // mutate() gives this view its own drawable state, so the white SRC_IN filter and later
        // alpha changes don't reach other users of the resource.
        Drawable drawable = ContextCompat.getDrawable(context, resId).mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    private float screenCornerRadius() {
        // Uses the activity's decor view when an activity can be found from the context, and this
        // view otherwise.
        Activity activity = AndroidUtilities.findActivity(getContext());
        View view = activity != null ? activity.getWindow().getDecorView() : this;
        return QrRender.screenCornerRadius(view);
    }
}
