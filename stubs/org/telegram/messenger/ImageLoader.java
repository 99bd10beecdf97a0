// Stand-in for the messenger core's ImageLoader: decodes local image files to bitmaps and names the
// cache files of web downloads (see README).
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

public class ImageLoader {

    private static volatile ImageLoader Instance;

    public static ImageLoader getInstance() {
        ImageLoader localInstance = Instance;
        if (localInstance == null) {
            synchronized (ImageLoader.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ImageLoader();
                }
            }
        }
        return localInstance;
    }

    public static File getHttpFilePath(String url, String defaultExt) {
        return new File(AndroidUtilities.getCacheDir(), Utilities.MD5(url) + "." + defaultExt);
    }

    // This stand-in starts no web downloads, so there is none to cancel.
    public void cancelLoadHttpFile(String url) {
    }

    // Decodes a file (by path or content uri), scaled down by powers of two to fit maxWidth x maxHeight.
    public static Bitmap loadBitmap(String path, Uri uri, float maxWidth, float maxHeight, boolean useMaxScale) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        try {
            decode(path, uri, bmOptions);
            float photoW = bmOptions.outWidth;
            float photoH = bmOptions.outHeight;
            if (photoW <= 0 || photoH <= 0) {
                return null;
            }
            float scaleFactor = useMaxScale ? Math.max(photoW / maxWidth, photoH / maxHeight) : Math.min(photoW / maxWidth, photoH / maxHeight);
            if (scaleFactor < 1) {
                scaleFactor = 1;
            }
            bmOptions.inJustDecodeBounds = false;
            int sample = 1;
            while (sample * 2 <= scaleFactor) {
                sample *= 2;
            }
            bmOptions.inSampleSize = sample;
            return decode(path, uri, bmOptions);
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    private static Bitmap decode(String path, Uri uri, BitmapFactory.Options options) throws Exception {
        if (path != null) {
            return BitmapFactory.decodeFile(path, options);
        }
        if (uri != null) {
            try (InputStream stream = ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(stream, null, options);
            }
        }
        return null;
    }
}
