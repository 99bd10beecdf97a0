// Stand-in for the messenger core's LivePlayer: live streams are not recorded here, so there is never a recording (see README).
package org.telegram.ui.Stories;

public class LivePlayer {

    /** The live stream being recorded, if any. */
    public static LivePlayer recording;
}
