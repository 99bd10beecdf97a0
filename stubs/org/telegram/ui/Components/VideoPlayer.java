// Stand-in for the messenger core's VideoPlayer: here its description of the qualities a video offers (size and source URIs) (see README).
package org.telegram.ui.Components;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class VideoPlayer {

    /** One source of a quality: its URI and, when it was downloaded, the local file. */
    public static class VideoUri {
        public Uri uri;
        public File cachedFile;
        public int width;
        public int height;
        public long size;

        public boolean isCached() {
            return cachedFile != null && cachedFile.exists();
        }
    }

    /** A quality: its size and the URIs that serve it. */
    public static class Quality {
        public final ArrayList<VideoUri> uris = new ArrayList<>();
        public int width;
        public int height;

        /** The quality as the shorter side in pixels (720 for 1280x720). */
        public int p() {
            return Math.min(width, height);
        }
    }
}
