// Stand-in for the messenger core's MediaController: plays voice, music and round messages from their cached
// files with the system's MediaPlayer, one at a time (see README).
package org.telegram.messenger;

import android.media.MediaPlayer;

import java.io.File;

import org.telegram.tgnet.TLRPC;

/**
 * Plays one cached voice, music or round file at a time with the platform MediaPlayer and records
 * voice messages that are sent once finished; unlike the real class, it posts no playback
 * notifications and runs no background music service.
 */
public class MediaController {

    private static volatile MediaController Instance;

    private MediaPlayer audioPlayer;
    private MessageObject playingMessageObject;
    private boolean isPaused;
    private final java.util.ArrayList<MessageObject> voicePlaylist = new java.util.ArrayList<>();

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

    private AudioRecorderV2Controller recorder;
    private int recordingAccount;
    private long recordingDialogId;
    private int recordingGuid;

    public boolean isRecordingAudio() {
        return recorder != null;
    }

    // Records a voice message through the app's recorder (it reads the noise suppression setting when made); posts recordStarted,
    // then recordStopped (guid, 0: cancelled, 1: sent, 2: too short) once stopRecording ends it.
    public void startRecording(int account, long dialogId, int guid) {
        if (recorder != null) {
            return;
        }
        recordingAccount = account;
        recordingDialogId = dialogId;
        recordingGuid = guid;
        File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "voice");
        dir.mkdirs();
        AudioRecorderV2Controller controller = new AudioRecorderV2Controller(ApplicationLoader.applicationContext, dir, new AudioRecorderV2Controller.Listener() {
            @Override
            public void onRecordingStarted() {
                NotificationCenter.getInstance(recordingAccount).postNotificationName(NotificationCenter.recordStarted, recordingGuid, true);
            }

            @Override
            public void onRecordingResumed() {
                NotificationCenter.getInstance(recordingAccount).postNotificationName(NotificationCenter.recordResumed);
            }

            @Override
            public void onRecordingProgress(long durationMs, double amplitude) {
            }

            @Override
            public void onOutputStarted(File outputFile) {
            }

            @Override
            public void onOutputInvalidated(File outputFile) {
            }

            @Override
            public void onPreviewReady(long durationMs, File previewFile, byte[] waveform) {
            }

            @Override
            public void onRecordingTooShort(long durationMs) {
                stopped(2);
            }

            @Override
            public void onCompleted(org.telegram.utils.recorder.audio.AudioRecordingSession.Result result) {
                TLRPC.TL_document document = new TLRPC.TL_document();
                document.mime_type = "audio/ogg";
                TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
                audio.voice = true;
                audio.duration = result.getDurationMs() / 1000.0;
                audio.waveform = result.getWaveform();
                document.attributes.add(audio);
                SendMessagesHelper.getInstance(recordingAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(document, result.getFile().getAbsolutePath(), recordingDialogId));
                stopped(1);
            }

            @Override
            public void onError(Exception exception) {
                FileLog.e(exception);
                NotificationCenter.getInstance(recordingAccount).postNotificationName(NotificationCenter.recordStartError, recordingGuid);
                stopped(0);
            }
        });
        recorder = controller;
        if (!controller.start()) {
            recorder = null;
            controller.release();
            NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.recordStartError, guid);
        }
    }

    /** send: 1 sends what was recorded (a recording too short is dropped), 0 cancels. */
    public void stopRecording(int send, boolean notify, int scheduleDate, boolean once) {
        if (recorder == null) {
            return;
        }
        if (send == 0) {
            recorder.cancel();
            stopped(0);
        } else {
            recorder.finishWhenReady();
        }
    }

    private void stopped(int reason) {
        if (recorder != null) {
            recorder.release();
            recorder = null;
            NotificationCenter.getInstance(recordingAccount).postNotificationName(NotificationCenter.recordStopped, recordingGuid, reason);
        }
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

    public boolean playMessage(MessageObject messageObject) {
        return playMessage(messageObject, false, true);
    }

    public boolean playMessage(MessageObject messageObject, boolean silent) {
        return playMessage(messageObject, silent, true);
    }

    // Resumes the paused message, or starts its spoken-text file or its cached file from the beginning.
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
        // silent is ignored here, and notify only reaches cleanupPlayer, which ignores it too; the
        // real class posts start and play-state notifications.
        cleanupPlayer(notify, false);
        File file = messageObject.speechFromTextFile != null ? messageObject.speechFromTextFile
                : messageObject.getDocument() != null ? FileLoader.getInstance(messageObject.currentAccount).getPathToAttach(messageObject.getDocument()) : null;
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(mp -> playNext(messageObject));
            player.prepare();
            if (messageObject.forceSeekTo >= 0) {
                player.seekTo((int) (player.getDuration() * messageObject.forceSeekTo));
                messageObject.forceSeekTo = -1;
            }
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

    private void playNext(MessageObject finished) {
        cleanupPlayer(true, true);
        int index = voicePlaylist.indexOf(finished);
        if (index >= 0 && index + 1 < voicePlaylist.size()) {
            playMessage(voicePlaylist.get(index + 1));
        }
    }

    /**
     * notify and stopService are ignored in this stub; the real class posts a playback-reset
     * notification and stops its music service when asked.
     */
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

    // The next voice messages to play after this one; this player plays one message at a time.
    public void setVoiceMessagesPlaylist(java.util.ArrayList<MessageObject> playlist, boolean unread) {
        voicePlaylist.clear();
        if (playlist != null) {
            voicePlaylist.addAll(playlist);
        }
    }

    // Plays current from the list; the list is what follows it.
    public boolean setPlaylist(java.util.ArrayList<MessageObject> messageObjects, MessageObject current, long mergeDialogId, boolean loadMusic, Object params) {
        // mergeDialogId, loadMusic and params are ignored here, as is unread; the real class uses
        // them to build and extend the playlist.
        setVoiceMessagesPlaylist(messageObjects, false);
        return playMessage(current);
    }

    public boolean seekToProgress(MessageObject messageObject, float progress) {
        if (audioPlayer == null || !isPlayingMessage(messageObject) && !isPaused) {
            return false;
        }
        try {
            audioPlayer.seekTo((int) (audioPlayer.getDuration() * progress));
            messageObject.audioProgress = progress;
            return true;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }
}
