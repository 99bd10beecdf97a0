// Stand-in for the messenger core's StoryRecorder: stories are not recorded here, so the recorder is never on screen (see README).
package org.telegram.ui.Stories.recorder;

public class StoryRecorder {

    public static boolean isVisible() {
        return false;
    }
}
