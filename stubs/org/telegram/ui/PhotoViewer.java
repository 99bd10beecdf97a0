// Stand-in for the messenger core's PhotoViewer, its media viewer (a renderer and a video player are not
// rebuilt): a black full-screen page over the app's window that "plays" a video message. Playback is a
// timer of the video's length (nothing is decoded or shown); a button pauses and resumes it, another closes
// the viewer. As the core's viewer does, it drives the app's VideoOverlayAdController (the media on open,
// each change of the playback, the viewer's hiding on close), whose ad card shows in the viewer's container.
// Its provider types (how a viewer finds the views it opens from) are used by the project too (see README).
package org.telegram.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalsaLix.manager.ads.videooverlay.VideoOverlayAdController;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class PhotoViewer implements VideoOverlayAdController.Host {

    /** What a media viewer asks of the screen it opens from. */
    public interface PhotoViewerProvider {
    }

    /** A provider with no views to open from. */
    public static class EmptyPhotoViewerProvider implements PhotoViewerProvider {
    }

    private static PhotoViewer instance;

    public static PhotoViewer getInstance() {
        if (instance == null) {
            instance = new PhotoViewer();
        }
        return instance;
    }

    private final VideoOverlayAdController overlayAds = new VideoOverlayAdController(this);
    private final Runnable playbackEnd = () -> setPlaying(false);
    private FrameLayout containerView;
    private TextView playButton;
    private MessageObject currentMessageObject;
    private boolean playing;
    /** Played time before the running stretch, and when that stretch began. */
    private long playedMs;
    private long playingSinceMs;

    /** Opens the viewer over the activity on the video message and starts playing it. */
    public void openVideo(Activity activity, MessageObject messageObject) {
        closePhoto();
        containerView = new FrameLayout(activity);
        containerView.setBackgroundColor(Color.BLACK);
        containerView.setClickable(true);
        TextView caption = new TextView(activity);
        caption.setText(messageObject.caption != null ? messageObject.caption : messageObject.messageText);
        caption.setTextColor(Color.WHITE);
        containerView.addView(caption, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        playButton = button(activity, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        playButton.setOnClickListener(v -> setPlaying(!playing));
        TextView close = button(activity, Gravity.TOP | Gravity.RIGHT);
        close.setText("Close");
        close.setOnClickListener(v -> closePhoto());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(containerView,
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        currentMessageObject = messageObject;
        playedMs = 0;
        overlayAds.onMediaChanged(messageObject);
        setPlaying(true);
    }

    private TextView button(Activity activity, int gravity) {
        TextView button = new TextView(activity);
        button.setTextColor(Color.WHITE);
        button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), 0xff3a6ea5));
        button.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        containerView.addView(button, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, gravity, 16, 16, 16, 16));
        return button;
    }

    /** Starts or pauses the playback timer; it stops by itself at the video's end. */
    private void setPlaying(boolean value) {
        if (currentMessageObject == null) {
            return;
        }
        long lengthMs = (long) (currentMessageObject.getDuration() * 1000);
        if (playing) {
            playedMs += SystemClock.elapsedRealtime() - playingSinceMs;
        }
        AndroidUtilities.cancelRunOnUIThread(playbackEnd);
        if (value && playedMs >= lengthMs) {
            playedMs = 0;
        }
        playing = value;
        if (playing) {
            playingSinceMs = SystemClock.elapsedRealtime();
            AndroidUtilities.runOnUIThread(playbackEnd, lengthMs - playedMs);
        }
        playButton.setText(playing ? "Pause" : "Play");
        overlayAds.onPlaybackChanged();
    }

    public boolean isVisible() {
        return containerView != null;
    }

    /** Closes the viewer: playback stops and the overlay ad's session ends with it. */
    public void closePhoto() {
        if (containerView == null) {
            return;
        }
        AndroidUtilities.cancelRunOnUIThread(playbackEnd);
        playing = false;
        overlayAds.onViewerHidden();
        ((ViewGroup) containerView.getParent()).removeView(containerView);
        containerView = null;
        currentMessageObject = null;
    }

    @Override
    public FrameLayout getContainerView() {
        return containerView;
    }

    @Override
    public Theme.ResourcesProvider getResourcesProvider() {
        return null;
    }

    @Override
    public boolean isFullscreenShown() {
        return containerView != null && containerView.isAttachedToWindow();
    }

    /** The stand-in has no picture-in-picture mode. */
    @Override
    public boolean isInPictureInPicture() {
        return false;
    }

    @Override
    public boolean isVideoPlaying() {
        return playing;
    }

    /** The messenger's own sponsored videos are not served here. */
    @Override
    public boolean isTelegramAdPresent() {
        return false;
    }

    @Override
    public boolean pauseVideoForMenu() {
        if (!playing) {
            return false;
        }
        setPlaying(false);
        return true;
    }

    @Override
    public void resumeVideoAfterMenu() {
        setPlaying(true);
    }

    @Override
    public void closeViewer() {
        closePhoto();
    }
}
