// Stand-in for the messenger core's VideoCapturerDevice, the call's camera and screen capturers. No call
// engine runs in this build, so nothing is ever capturing (see README).
package org.telegram.messenger.voip;

public class VideoCapturerDevice {

    public static int getCapturingCount(boolean screencast) {
        return 0;
    }
}
