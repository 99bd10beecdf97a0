// Stand-in for the messenger core's TranscribeButton: here its static state of which messages are being transcribed (see README).
package org.telegram.ui.Components;

import org.telegram.messenger.MessageObject;

import java.util.HashSet;

public class TranscribeButton {

    private static final HashSet<Long> transcribing = new HashSet<>();

    private static long key(MessageObject messageObject) {
        return messageObject.getDialogId() * 31 + messageObject.getId();
    }

    public static boolean isTranscribing(MessageObject messageObject) {
        return messageObject != null && transcribing.contains(key(messageObject));
    }

    /** Marks a round video's transcription as opened. */
    public static void openVideoTranscription(MessageObject messageObject) {
        if (messageObject != null) {
            transcribing.remove(key(messageObject));
        }
    }

    public static void setTranscribing(MessageObject messageObject, boolean value) {
        if (value) {
            transcribing.add(key(messageObject));
        } else {
            transcribing.remove(key(messageObject));
        }
    }
}
