// Stand-in for the messenger core's AvatarDrawable: a coloured circle with a user's or chat's initials, the colour picked from the peer's id (see README).
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class AvatarDrawable extends Drawable {

    private static final int[] COLORS = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xfff2749a};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initials = "";

    public AvatarDrawable() {
        paint.setColor(COLORS[0]);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public AvatarDrawable(TLObject object) {
        this();
        setInfo(object);
    }

    /** The colour slot of a peer id. */
    public static int getColorIndex(long id) {
        if (id >= 0 && id < COLORS.length) {
            return (int) id;
        }
        return (int) Math.abs(id % COLORS.length);
    }

    public void setInfo(int currentAccount, TLObject object) {
        setInfo(object);
    }

    public void setInfo(TLObject object) {
        if (object instanceof TLRPC.User) {
            TLRPC.User user = (TLRPC.User) object;
            setInfo(user.id, user.first_name, user.last_name);
        } else if (object instanceof TLRPC.Chat) {
            TLRPC.Chat chat = (TLRPC.Chat) object;
            setInfo(chat.id, chat.title, null);
        }
    }

    public void setInfo(long id, String firstName, String lastName) {
        paint.setColor(COLORS[getColorIndex(id)]);
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            builder.appendCodePoint(firstName.codePointAt(0));
        }
        if (!TextUtils.isEmpty(lastName)) {
            builder.appendCodePoint(lastName.codePointAt(0));
        }
        initials = builder.toString().toUpperCase();
        invalidateSelf();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /**
     * color2 is dropped, so the circle is one flat colour, whereas the messenger's AvatarDrawable
     * paints a gradient between the two colours.
     */
    public void setColor(int color, int color2) {
        setColor(color);
    }

    public void setText(String text) {
        initials = text == null ? "" : text;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float r = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), r, paint);
        if (!initials.isEmpty()) {
            textPaint.setTextSize(r * 0.9f);
            canvas.drawText(initials, bounds.exactCenterX(), bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return 0;
    }

    @Override
    public int getIntrinsicHeight() {
        return 0;
    }
}
