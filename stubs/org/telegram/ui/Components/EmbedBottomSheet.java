// Stand-in for the messenger core's EmbedBottomSheet: no embedded web player here; it opens the embed's page in the browser (see README).
package org.telegram.ui.Components;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.telegram.messenger.MessageObject;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.PhotoViewer;

public class EmbedBottomSheet {

    public static void show(BaseFragment fragment, MessageObject message, PhotoViewer.PhotoViewerProvider photoViewerProvider, String title, String description,
                            String originalUrl, String url, int w, int h, boolean keyboardVisible) {
        show(fragment, message, photoViewerProvider, title, description, originalUrl, url, w, h, -1, keyboardVisible);
    }

    /**
     * Unlike the real sheet, which sizes its player by w and h and starts it at seekTime, this
     * ignores message, title, description, w, h and seekTime.
     */
    public static void show(BaseFragment fragment, MessageObject message, PhotoViewer.PhotoViewerProvider photoViewerProvider, String title, String description,
                            String originalUrl, String url, int w, int h, int seekTime, boolean keyboardVisible) {
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }
        String target = !TextUtils.isEmpty(originalUrl) ? originalUrl : url;
        if (TextUtils.isEmpty(target)) {
            return;
        }
        try {
            fragment.getParentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
