// Stand-in for the messenger core's ImageReceiver: draws one image into its parent view's canvas. The core's
// renderers are not here: images given as a local path or a document (its file, through FileLoader) are
// decoded, others stay empty (see README).
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;

import org.telegram.ui.Components.RLottieDrawable;

/**
 * Holds a current drawable and an optional thumb. setImage shows a local path at once. For a
 * document it uses the cached file, or it registers fileObserver for fileLoaded and fileLoadFailed
 * and asks FileLoader, then shows the file when a notification with its name arrives. show decodes
 * at most 1024 by 1024 and tells the delegate. draw paints the current drawable, else the thumb,
 * over the rect set by setImageCoords at the set alpha.
 */
public class ImageReceiver {

    public interface ImageReceiverDelegate {
        void didSetImage(ImageReceiver imageReceiver, boolean set, boolean thumb, boolean memCache);
    }

    private View parentView;
    private ImageReceiverDelegate delegate;
    private ImageLocation imageLocation;
    private String imageFilter;
    private Object parentObject;
    private Drawable currentDrawable;
    private Drawable thumbDrawable;
    private int currentAccount;
    private boolean allowStartLottieAnimation = true;
    private int autoRepeat = 1;
    private boolean attached;
    private final RectF imageRect = new RectF();
    private float alpha = 1f;
    private String loadingName;
    // The document's file, once FileLoader has it (or has given up), is the image.
    private final NotificationCenter.NotificationCenterDelegate fileObserver = (id, account, args) -> {
        if (!args[0].equals(loadingName)) {
            return;
        }
        NotificationCenter.getInstance(account).removeObserver(this.fileObserver, NotificationCenter.fileLoaded);
        NotificationCenter.getInstance(account).removeObserver(this.fileObserver, NotificationCenter.fileLoadFailed);
        loadingName = null;
        if (id == NotificationCenter.fileLoaded) {
            show(((File) args[1]).getPath());
        }
    };

    public ImageReceiver() {
        this(null);
    }

    public ImageReceiver(View view) {
        parentView = view;
        currentAccount = UserConfig.selectedAccount;
    }

    public void setParentView(View view) {
        parentView = view;
    }

    public void setDelegate(ImageReceiverDelegate delegate) {
        this.delegate = delegate;
    }

    public void setCurrentAccount(int value) {
        currentAccount = value;
    }

    public void setAllowStartLottieAnimation(boolean value) {
        allowStartLottieAnimation = value;
    }

    public void setAutoRepeat(int value) {
        autoRepeat = value;
    }

    public void setImage(ImageLocation location, String filter, Drawable thumb, String ext, Object parent, int cacheType) {
        imageLocation = location;
        // The filter is only stored in this stub and never changes how the image is decoded or
        // drawn.
        imageFilter = filter;
        thumbDrawable = thumb;
        parentObject = parent;
        loadingName = null;
        String path = location != null ? location.path : null;
        if (location != null && location.document != null) {
            File file = FileLoader.getInstance(currentAccount).getPathToAttach(location.document);
            if (file.exists()) {
                path = file.getPath();
            } else {
                loadingName = FileLoader.getAttachFileName(location.document);
                NotificationCenter.getInstance(currentAccount).addObserver(fileObserver, NotificationCenter.fileLoaded);
                NotificationCenter.getInstance(currentAccount).addObserver(fileObserver, NotificationCenter.fileLoadFailed);
                FileLoader.getInstance(currentAccount).loadFile(location, parent, ext, FileLoader.PRIORITY_NORMAL, cacheType);
            }
        }
        show(path);
    }

    private void show(String path) {
        Bitmap bitmap = path != null ? ImageLoader.loadBitmap(path, null, 1024, 1024, false) : null;
        currentDrawable = bitmap != null ? new BitmapDrawable(parentView != null ? parentView.getResources() : null, bitmap) : null;
        if (delegate != null && (currentDrawable != null || thumbDrawable != null)) {
            delegate.didSetImage(this, currentDrawable != null, currentDrawable == null, false);
        }
        invalidateParent();
    }

    /** A Lottie resource as the image (the stand-in drawable of RLottieDrawable), at w x h dp. */
    public void setAnimation(int rawRes, int w, int h) {
        float d = parentView != null ? parentView.getResources().getDisplayMetrics().density : 1f;
        setImageBitmap(new RLottieDrawable(rawRes, "" + rawRes, (int) (w * d), (int) (h * d)));
    }

    public void setVisible(boolean value, boolean invalidate) {
        alpha = value ? 1f : 0f;
        if (invalidate) {
            invalidateParent();
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap != null ? new BitmapDrawable(parentView != null ? parentView.getResources() : null, bitmap) : null);
    }

    public void setImageBitmap(Drawable drawable) {
        imageLocation = null;
        currentDrawable = drawable;
        if (delegate != null) {
            delegate.didSetImage(this, drawable != null, false, true);
        }
        invalidateParent();
    }

    public ImageLocation getImageLocation() {
        return imageLocation;
    }

    public Object getParentObject() {
        return parentObject;
    }

    public boolean hasBitmapImage() {
        return currentDrawable != null;
    }

    public boolean hasImageSet() {
        return currentDrawable != null || imageLocation != null;
    }

    public Bitmap getBitmap() {
        return currentDrawable instanceof BitmapDrawable ? ((BitmapDrawable) currentDrawable).getBitmap() : null;
    }

    public Drawable getDrawable() {
        return currentDrawable;
    }

    public RLottieDrawable getLottieAnimation() {
        return currentDrawable instanceof RLottieDrawable ? (RLottieDrawable) currentDrawable : null;
    }

    public boolean isLottieRunning() {
        RLottieDrawable lottie = getLottieAnimation();
        return lottie != null && lottie.isRunning();
    }

    public boolean isAnimationRunning() {
        return isLottieRunning();
    }

    public void startAnimation() {
        RLottieDrawable lottie = getLottieAnimation();
        if (lottie != null && allowStartLottieAnimation) {
            lottie.start();
        }
    }

    public void stopAnimation() {
        RLottieDrawable lottie = getLottieAnimation();
        if (lottie != null) {
            lottie.stop();
        }
    }

    public boolean onAttachedToWindow() {
        attached = true;
        if (allowStartLottieAnimation) {
            startAnimation();
        }
        return currentDrawable != null;
    }

    public void onDetachedFromWindow() {
        attached = false;
        stopAnimation();
    }

    public void setImageCoords(float x, float y, float width, float height) {
        imageRect.set(x, y, x + width, y + height);
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public float getImageX() {
        return imageRect.left;
    }

    public float getImageY() {
        return imageRect.top;
    }

    public float getImageWidth() {
        return imageRect.width();
    }

    public float getImageHeight() {
        return imageRect.height();
    }

    public boolean draw(Canvas canvas) {
        Drawable drawable = currentDrawable != null ? currentDrawable : thumbDrawable;
        if (drawable == null) {
            return false;
        }
        drawable.setBounds((int) imageRect.left, (int) imageRect.top, (int) imageRect.right, (int) imageRect.bottom);
        drawable.setAlpha((int) (alpha * 255));
        drawable.draw(canvas);
        return true;
    }

    public void invalidate() {
        invalidateParent();
    }

    private void invalidateParent() {
        if (parentView != null) {
            parentView.invalidate();
        }
    }
}
