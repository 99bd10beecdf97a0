// Stand-in for the messenger core's SimpleAvatarView: a round avatar of a user or chat (its initials on its colour) (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.telegram.tgnet.TLObject;

public class SimpleAvatarView extends View {

    private final AvatarDrawable avatarDrawable = new AvatarDrawable();

    public SimpleAvatarView(Context context) {
        this(context, null);
    }

    public SimpleAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAvatar(TLObject object) {
        avatarDrawable.setInfo(object);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        avatarDrawable.setBounds(0, 0, getWidth(), getHeight());
        avatarDrawable.draw(canvas);
    }
}
