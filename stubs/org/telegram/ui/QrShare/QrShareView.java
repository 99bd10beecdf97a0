package org.telegram.ui.QrShare;

import android.view.View;
import android.view.WindowInsets;

import org.telegram.messenger.AndroidUtilities;

/**
 * Stand-in for the QR share screen: only its top inset helper is called here.
 */
public class QrShareView {

    /** The status bar inset over {@code view}, or the messenger's status bar height before insets arrive. */
    public static int insetTop(View view) {
        final WindowInsets insets = view.getRootWindowInsets();
        return insets != null ? insets.getSystemWindowInsetTop() : AndroidUtilities.statusBarHeight;
    }
}
