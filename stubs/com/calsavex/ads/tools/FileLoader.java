// Stand-in for the Display.io SDK's FileLoader: downloads one file (an ad's icon or media) into
// the app's cache and tells its listener on a background thread.
package com.calsavex.ads.tools;

import android.net.Uri;

import com.calsavex.ads.Controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileLoader {

    /** Told once the download has ended. */
    public abstract static class OnLoadedListener {
        public abstract void onLoaded();

        public abstract void onLoadError();
    }

    private final String url;
    private Uri uri;

    public FileLoader(String url) {
        this.url = url;
    }

    /** The downloaded file, once loaded. */
    public Uri getUri() {
        return uri;
    }

    public void load(OnLoadedListener listener) {
        new Thread(() -> {
            try {
                File dir = new File(Controller.getInstance().getContext().getCacheDir(), "dio");
                dir.mkdirs();
                File file = new File(dir, Integer.toHexString(url.hashCode()));
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
                uri = Uri.fromFile(file);
                listener.onLoaded();
            } catch (Exception e) {
                listener.onLoadError();
            }
        }).start();
    }
}
