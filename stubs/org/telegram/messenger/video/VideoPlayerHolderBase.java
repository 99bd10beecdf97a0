// Stand-in for the messenger core's VideoPlayerHolderBase: plays one video into a TextureView with the
// system's MediaPlayer and reports ExoPlayer-style states (1 idle, 2 buffering, 3 ready, 4 ended) (see README).
package org.telegram.messenger.video;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

public class VideoPlayerHolderBase {

    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    private MediaPlayer player;
    private TextureView textureView;
    private Surface surface;
    private boolean prepared;
    private boolean playRequested;
    private long pendingSeek = -1;
    private boolean released;

    public VideoPlayerHolderBase with(TextureView textureView) {
        this.textureView = textureView;
        return this;
    }

    public void onStateChanged(boolean playWhenReady, int playbackState) {
    }

    public void onRenderedFirstFrame() {
    }

    /**
     * playbackSpeed is never used here, so playback always runs at normal speed, unlike the
     * messenger core's holder, which applies the given speed to its player.
     */
    public void preparePlayer(Uri uri, boolean audioDisabled, float playbackSpeed, int currentAccount) {
        released = false;
        player = new MediaPlayer();
        try {
            player.setDataSource(ApplicationLoader.applicationContext, uri);
        } catch (Exception e) {
            FileLog.e(e);
            onStateChanged(playRequested, STATE_IDLE);
            return;
        }
        if (audioDisabled) {
            player.setVolume(0, 0);
        }
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (pendingSeek >= 0) {
                mp.seekTo((int) pendingSeek);
                pendingSeek = -1;
            }
            onStateChanged(playRequested, STATE_READY);
            if (playRequested) {
                mp.start();
            }
        });
        player.setOnCompletionListener(mp -> onStateChanged(playRequested, STATE_ENDED));
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                onRenderedFirstFrame();
            }
            return false;
        });
        player.setOnErrorListener((mp, what, extra) -> {
            prepared = false;
            onStateChanged(playRequested, STATE_IDLE);
            return true;
        });
        attachSurface();
        onStateChanged(playRequested, STATE_BUFFERING);
        player.prepareAsync();
    }

    private void attachSurface() {
        if (textureView == null) {
            return;
        }
        if (textureView.isAvailable()) {
            setSurface(textureView.getSurfaceTexture());
        }
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                setSurface(texture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (player != null) {
                    player.setSurface(null);
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    private void setSurface(SurfaceTexture texture) {
        if (player == null || texture == null) {
            return;
        }
        surface = new Surface(texture);
        player.setSurface(surface);
    }

    public void play() {
        playRequested = true;
        if (player != null && prepared && !player.isPlaying()) {
            player.start();
        }
    }

    public void pause() {
        playRequested = false;
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public void seekTo(long position) {
        if (player != null && prepared) {
            player.seekTo((int) position);
        } else {
            pendingSeek = position;
        }
    }

    public long getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public void release(Runnable whenReleased) {
        if (released) {
            return;
        }
        released = true;
        MediaPlayer p = player;
        player = null;
        prepared = false;
        if (p != null) {
            p.release();
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (whenReleased != null) {
            AndroidUtilities.runOnUIThread(whenReleased);
        }
    }
}
