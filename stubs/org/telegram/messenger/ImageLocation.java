// Stand-in for the messenger core's ImageLocation: where an image comes from (a document, a photo size,
// a web file or a local path) (see README).
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/**
 * Each factory fills one source and gives null for a null or empty input. getKey takes the first
 * source that is set, checking path, web file, document, then photo with size.
 */
public class ImageLocation {

    public TLRPC.Document document;
    public TLRPC.PhotoSize photoSize;
    public TLRPC.Photo photo;
    public WebFile webFile;
    public String path;
    public long photoId;

    public static ImageLocation getForDocument(TLRPC.Document document) {
        if (document == null || document instanceof TLRPC.TL_documentEmpty) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.document = document;
        return location;
    }

    public static ImageLocation getForPhoto(TLRPC.PhotoSize photoSize, TLRPC.Photo photo) {
        if (photoSize == null || photo == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.photoSize = photoSize;
        location.photo = photo;
        location.photoId = photo.id;
        return location;
    }

    public static ImageLocation getForWebFile(WebFile webFile) {
        if (webFile == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.webFile = webFile;
        return location;
    }

    public static ImageLocation getForPath(String path) {
        if (path == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.path = path;
        return location;
    }

    public String getKey(Object parentObject, Object fullObject, boolean url) {
        if (path != null) {
            return path;
        } else if (webFile != null) {
            return Utilities.MD5(webFile.url);
        } else if (document != null) {
            return document.dc_id + "_" + document.id;
        } else if (photo != null && photoSize != null) {
            return photo.id + "_" + photoSize.type;
        }
        return null;
    }
}
