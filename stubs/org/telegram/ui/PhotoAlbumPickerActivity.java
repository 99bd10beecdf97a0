// Stand-in for the messenger core's PhotoAlbumPickerActivity: picks photos through the system's image picker and hands them to its delegate as SendingMediaInfo (a file path each) (see README).
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.telegram.messenger.FileLog;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.ui.ActionBar.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PhotoAlbumPickerActivity extends BaseFragment {

    public static final int SELECT_TYPE_ALL = 0;
    /** One photo, to be scanned for a QR code. */
    public static final int SELECT_TYPE_QR = 10;

    private static final int REQUEST_PICK = 31;

    public interface PhotoAlbumPickerActivityDelegate {
        void didSelectPhotos(ArrayList<SendMessagesHelper.SendingMediaInfo> photos, boolean notify, int scheduleDate);

        void startPhotoSelectActivity();
    }

    private final int selectType;
    private int maxSelectedPhotos;
    private PhotoAlbumPickerActivityDelegate delegate;

    public PhotoAlbumPickerActivity(int selectType, boolean allowGifs, boolean allowCaption, ChatActivity chatActivity) {
        this.selectType = selectType;
    }

    public void setMaxSelectedPhotos(int maxSelectedPhotos, boolean orderedPhotos) {
        this.maxSelectedPhotos = maxSelectedPhotos;
    }

    public void setAllowSearchImages(boolean allowSearchImages) {
    }

    public void setDelegate(PhotoAlbumPickerActivityDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Choose a photo", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        StandInScreen.addRow(page.column, "Open gallery", v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectedPhotos != 1);
            startActivityForResult(intent, REQUEST_PICK);
        });
        fragmentView = page.root;
        return fragmentView;
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<SendMessagesHelper.SendingMediaInfo> photos = new ArrayList<>();
        for (Uri uri : uris) {
            if (maxSelectedPhotos > 0 && photos.size() >= maxSelectedPhotos) {
                break;
            }
            String path = copyToCache(uri);
            if (path != null) {
                SendMessagesHelper.SendingMediaInfo info = new SendMessagesHelper.SendingMediaInfo();
                info.path = path;
                photos.add(info);
            }
        }
        finishFragment();
        if (delegate != null && !photos.isEmpty()) {
            delegate.didSelectPhotos(photos, true, 0);
        }
    }

    private String copyToCache(Uri uri) {
        Activity activity = getParentActivity();
        if (activity == null) {
            return null;
        }
        File file = new File(activity.getCacheDir(), "picked_" + System.nanoTime() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }
}
