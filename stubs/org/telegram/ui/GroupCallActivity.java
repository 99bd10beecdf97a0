// Stand-in for the messenger core's GroupCallActivity: group calls are not made here, so no instance is ever open (see README).
package org.telegram.ui;

public class GroupCallActivity {

    /** The open group call screen, if any. */
    public static GroupCallActivity groupCallInstance;
}
