// Stand-in for the messenger core's DocumentObject: the outline placeholder of a document. The core draws the
// path from the document's "j" thumb with its SVG renderer; here a plain shape in the given colour stands in
// while the document has such a thumb (see README).
package org.telegram.messenger;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

public class DocumentObject {

    public static Drawable getSvgThumb(ArrayList<TLRPC.PhotoSize> sizes, int colorKey, float alpha) {
        if (sizes == null) {
            return null;
        }
        for (TLRPC.PhotoSize size : sizes) {
            if ("j".equals(size.type)) {
                ColorDrawable drawable = new ColorDrawable(Theme.getColor(colorKey));
                drawable.setAlpha((int) (255 * alpha));
                return drawable;
            }
        }
        return null;
    }
}
