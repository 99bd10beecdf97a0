// Stand-in for the messenger core's BackupImageView: an image view (optionally round) showing a resource, a drawable or a peer's avatar; no remote image loading (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.TLObject;

public class BackupImageView extends ImageView {

    private int roundRadius;
    private ImageReceiver imageReceiver;

    /** Inflated from a layout. */
    public BackupImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public BackupImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setRoundRadius(int radius) {
        roundRadius = radius;
        setClipToOutline(radius > 0);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), roundRadius);
            }
        });
        invalidateOutline();
    }

    public int getRoundRadius() {
        return roundRadius;
    }

    /** A remote image: the thumb (or nothing) shows, as nothing is fetched here. */
    public void setImage(Object imageLocation, String imageFilter, Drawable thumb, int size, Object parentObject) {
        setImageDrawable(thumb);
    }

    public void setImage(Object imageLocation, String imageFilter, Drawable thumb, Object parentObject) {
        setImageDrawable(thumb);
    }

    public void setForUserOrChat(TLObject object, AvatarDrawable avatarDrawable) {
        if (avatarDrawable != null) {
            avatarDrawable.setInfo(object);
        }
        setImageDrawable(avatarDrawable);
    }

    public void setImageColor(int color) {
        setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    /** The receiver that loads this view's image: what it is given shows here. */
    public ImageReceiver getImageReceiver() {
        if (imageReceiver == null) {
            imageReceiver = new ImageReceiver(this);
            imageReceiver.setDelegate((receiver, set, thumb, memCache) -> setImageDrawable(receiver.getDrawable()));
        }
        return imageReceiver;
    }

    public void clearImage() {
        setImageDrawable(null);
    }
}
