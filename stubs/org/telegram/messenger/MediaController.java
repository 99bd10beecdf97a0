// Stand-in for the messenger core's MediaController: plays voice, music and round messages from their cached
// files with the system's MediaPlayer, one at a time (see README).
package org.telegram.messenger;

import android.media.MediaPlayer;

import java.io.File;

public class MediaController {

    private static volatile MediaController Instance;

    private MediaPlayer audioPlayer;
    private MessageObject playingMessageObject;
    private boolean isPaused;

    public static MediaController getInstance() {
        MediaController localInstance = Instance;
        if (localInstance == null) {
            synchronized (MediaController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MediaController();
                }
            }
        }
        return localInstance;
    }

    public MessageObject getPlayingMessageObject() {
        return playingMessageObject;
    }

    public boolean isMessagePaused() {
        return isPaused;
    }

    public boolean isPlayingMessage(MessageObject messageObject) {
        return messageObject != null && playingMessageObject != null && !isPaused
                && playingMessageObject.getId() == messageObject.getId()
                && playingMessageObject.getDialogId() == messageObject.getDialogId();
    }

    public boolean pauseMessage(MessageObject messageObject) {
        if (audioPlayer == null || messageObject == null || playingMessageObject == null || playingMessageObject.getId() != messageObject.getId()) {
            return false;
        }
        try {
            audioPlayer.pause();
            isPaused = true;
            return true;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    // Resumes the paused message, or starts the message's cached file from the beginning.
    public boolean playMessage(MessageObject messageObject, boolean silent, boolean notify) {
        if (messageObject == null) {
            return false;
        }
        if (audioPlayer != null && playingMessageObject != null && playingMessageObject.getId() == messageObject.getId()
                && playingMessageObject.getDialogId() == messageObject.getDialogId()) {
            if (isPaused) {
                audioPlayer.start();
                isPaused = false;
            }
            return true;
        }
        cleanupPlayer(notify, false);
        File file = messageObject.getDocument() != null ? FileLoader.getInstance(messageObject.currentAccount).getPathToAttach(messageObject.getDocument()) : null;
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(mp -> cleanupPlayer(true, true));
            player.prepare();
            player.start();
            audioPlayer = player;
            playingMessageObject = messageObject;
            isPaused = false;
            return true;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    public void cleanupPlayer(boolean notify, boolean stopService) {
        if (audioPlayer != null) {
            try {
                audioPlayer.stop();
                audioPlayer.release();
            } catch (Exception e) {
                FileLog.e(e);
            }
            audioPlayer = null;
        }
        playingMessageObject = null;
        isPaused = false;
    }
}
