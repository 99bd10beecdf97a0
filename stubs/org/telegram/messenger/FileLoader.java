// Stand-in for the messenger core's FileLoader: names the account's media files and hands them out from the
// local cache, a document that is not cached from the server in one part (see README).
package org.telegram.messenger;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;

public class FileLoader {

    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_NORMAL_UP = 1;
    public static final int PRIORITY_NORMAL = 2;
    public static final int PRIORITY_HIGH = 3;

    private static final FileLoader[] Instance = new FileLoader[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;

    public static FileLoader getInstance(int num) {
        FileLoader localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (FileLoader.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new FileLoader(num);
                }
            }
        }
        return localInstance;
    }

    public FileLoader(int instance) {
        currentAccount = instance;
    }

    public static File getDirectory() {
        File dir = new File(ApplicationLoader.applicationContext.getFilesDir(), "media");
        dir.mkdirs();
        return dir;
    }

    public static String getAttachFileName(TLObject attach) {
        if (attach instanceof TLRPC.Document) {
            TLRPC.Document document = (TLRPC.Document) attach;
            String ext = document.file_name != null && document.file_name.lastIndexOf('.') >= 0
                    ? document.file_name.substring(document.file_name.lastIndexOf('.')) : "";
            return document.dc_id + "_" + document.id + ext;
        } else if (attach instanceof TLRPC.PhotoSize) {
            TLRPC.PhotoSize photoSize = (TLRPC.PhotoSize) attach;
            return "photo_" + photoSize.type + "_" + photoSize.w + "x" + photoSize.h + "_" + photoSize.size + ".jpg";
        }
        return "";
    }

    public File getPathToAttach(TLObject attach) {
        return new File(getDirectory(), getAttachFileName(attach));
    }

    /** The same file: this stand-in keeps every download in one cache folder. */
    public File getPathToAttach(TLObject attach, boolean forceCache) {
        return getPathToAttach(attach);
    }

    public void loadFile(TLRPC.Document document, Object parentObject, int priority, int cacheType) {
        load(document);
    }

    public void loadFile(ImageLocation imageLocation, Object parentObject, String ext, int priority, int cacheType) {
        if (imageLocation == null) {
            return;
        }
        load(imageLocation.document != null ? imageLocation.document : imageLocation.photoSize);
    }

    // Posts fileLoaded (name, file) for a cached file or a document that the server hands out whole, else fileLoadFailed (name, reason).
    private void load(TLObject attach) {
        if (attach == null) {
            return;
        }
        String name = getAttachFileName(attach);
        File file = getPathToAttach(attach);
        if (!file.exists() && attach instanceof TLRPC.Document) {
            TLRPC.TL_upload_getFile req = new TLRPC.TL_upload_getFile();
            req.location = new TLRPC.TL_inputDocumentFileLocation();
            req.location.id = ((TLRPC.Document) attach).id;
            req.location.access_hash = ((TLRPC.Document) attach).access_hash;
            req.limit = (int) ((TLRPC.Document) attach).size;
            org.telegram.tgnet.ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
                try {
                    // a second request for the same file (two images of one document) leaves the first's copy as it is
                    if (response instanceof TLRPC.TL_upload_file && !file.exists()) {
                        java.nio.file.Files.write(file.toPath(), ((TLRPC.TL_upload_file) response).bytes);
                    }
                } catch (java.io.IOException e) {
                    FileLog.e(e);
                }
                posted(name, file);
            });
            return;
        }
        posted(name, file);
    }

    private void posted(String name, File file) {
        AndroidUtilities.runOnUIThread(() -> {
            if (file.exists()) {
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileLoaded, name, file);
            } else {
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileLoadFailed, name, 0);
            }
        }, 1);
    }
}
