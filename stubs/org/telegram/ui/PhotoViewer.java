// Stand-in for the messenger core's PhotoViewer: only its provider types (how a media viewer finds the views it opens from) are used here (see README).
package org.telegram.ui;

public class PhotoViewer {

    /** What a media viewer asks of the screen it opens from. */
    public interface PhotoViewerProvider {
    }

    /** A provider with no views to open from. */
    public static class EmptyPhotoViewerProvider implements PhotoViewerProvider {
    }
}
