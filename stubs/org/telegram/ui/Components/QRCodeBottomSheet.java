// Stand-in for the messenger core's QRCodeBottomSheet: a sheet with a link's QR code (made with ZXing), a help text and share/copy buttons (see README).
package org.telegram.ui.Components;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

public class QRCodeBottomSheet extends BottomSheet {

    public static final int TYPE_DEFAULT = 0;

    private final String link;
    private Bitmap qrCode;

    public QRCodeBottomSheet(Context context, String title, String link, String helpMessage, boolean includeShareLink) {
        this(context, title, link, helpMessage, includeShareLink, null);
    }

    public QRCodeBottomSheet(Context context, String title, String link, String helpMessage, boolean includeShareLink, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        this.link = link;
        setTitle(title, true);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView imageView = new ImageView(context);
        qrCode = createQR(link, dp(220));
        imageView.setImageBitmap(qrCode);
        column.addView(imageView, LayoutHelper.createLinear(220, 220, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 8));
        TextView help = new TextView(context);
        help.setText(helpMessage);
        help.setGravity(Gravity.CENTER);
        help.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        help.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        column.addView(help, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 0, 24, 12));
        TextView share = new TextView(context);
        share.setText(includeShareLink ? "Share link" : "Share");
        share.setGravity(Gravity.CENTER);
        share.setTextColor(getThemedColor(Theme.key_featuredStickers_buttonText));
        share.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(8), getThemedColor(Theme.key_featuredStickers_addButton), getThemedColor(Theme.key_featuredStickers_addButtonPressed)));
        share.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, link);
            Intent chooser = Intent.createChooser(intent, title);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
        });
        column.addView(share, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 16, 0, 16, 16));
        setCustomView(column);
    }

    /** The sheet kind (the fork's share kinds override it). */
    public int getType() {
        return TYPE_DEFAULT;
    }

    /** An image for the code's centre; 0 for none. */
    public int getCustomQrCenterImageRes() {
        return 0;
    }

    public void copyLink() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("label", link));
        }
    }

    public static Bitmap createQR(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text == null ? "" : text, BarcodeFormat.QR_CODE, size, size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
                }
            }
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }
}
