package org.telegram.ui.QrShare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.PremiumPreviewFragment;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the core's QR share screen: the user's link as a QR code (ZXing, high error
 * correction) with the project's {@link QrEmojiPanel} below; the emoji picked there is drawn in
 * the code's centre (its emoji character: the emoji engine is not rebuilt).
 */
public class QrShareView extends LinearLayout {

    /** The status bar inset over {@code view}, or the messenger's status bar height before insets arrive. */
    public static int insetTop(View view) {
        final WindowInsets insets = view.getRootWindowInsets();
        return insets != null ? insets.getSystemWindowInsetTop() : AndroidUtilities.statusBarHeight;
    }

    /** Opens the screen over {@code from}, as the profile's and the settings' QR buttons do. */
    public static void open(BaseFragment from) {
        from.presentFragment(new BaseFragment() {
            @Override
            public View createView(Context context) {
                actionBar.setBackButtonImage(org.telegram.messenger.R.drawable.ic_ab_back);
                actionBar.setTitle("QR code");
                return fragmentView = new QrShareView(context, this);
            }
        });
    }

    public final String link;
    public final QrEmojiPanel panel;
    private final CodeView code;
    private TLRPC.Document centre;

    QrShareView(Context context, BaseFragment fragment) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, fragment.getResourceProvider()));
        final int account = fragment.getCurrentAccount();
        final TLRPC.User user = UserConfig.getInstance(account).getCurrentUser();
        final String username = UserObject.getPublicUsername(user);
        link = "https://" + MessagesController.getInstance(account).linkPrefix + "/" + (!TextUtils.isEmpty(username) ? username : "+" + (user == null ? "" : user.phone));
        code = new CodeView(context);
        addView(code, LayoutHelper.createLinear(240, 240, Gravity.CENTER_HORIZONTAL, 0, 16, 0, 8));
        final TextView linkView = new TextView(context);
        linkView.setText(link);
        linkView.setGravity(Gravity.CENTER);
        linkView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, fragment.getResourceProvider()));
        addView(linkView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 0, 16, 8));
        panel = new QrEmojiPanel(context, account, new QrEmojiPanel.Delegate() {
            @Override
            public void onEmojiPicked(long documentId, TLRPC.Document document) {
                centre = document;
                panel.addRecent(documentId);
                code.invalidate();
            }

            @Override
            public void onUnlock() {
                fragment.presentFragment(new PremiumPreviewFragment("qr_emoji"));
            }
        }) {};
        panel.setBackgroundColor(0xFF1C2733);
        addView(panel, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
    }

    /** The emoji document drawn in the code's centre, null for none. */
    public TLRPC.Document getCentreEmoji() {
        return centre;
    }

    private static String emojiOf(TLRPC.Document document) {
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute.alt != null) return attribute.alt;
        }
        return "";
    }

    private class CodeView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF rect = new RectF();
        private Bitmap bitmap;

        CodeView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int size = Math.min(getWidth(), getHeight());
            if (size <= 0) return;
            if (bitmap == null || bitmap.getWidth() != size) bitmap = qrBitmap(link, size);
            if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, paint);
            if (centre != null) {
                // High error correction leaves the code readable with its middle covered.
                final float half = size * 0.12f;
                rect.set(size / 2f - half, size / 2f - half, size / 2f + half, size / 2f + half);
                paint.setColor(Color.WHITE);
                canvas.drawRoundRect(rect, half / 3, half / 3, paint);
                paint.setTextSize(half * 1.3f);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(emojiOf(centre), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            }
        }
    }

    static Bitmap qrBitmap(String text, int size) {
        try {
            final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);
            final BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            final int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }
}
