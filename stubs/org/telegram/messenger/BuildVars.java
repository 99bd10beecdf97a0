// Stand-in for the messenger core's BuildVars: the build's flags and version (see README).
package org.telegram.messenger;

import com.dalsaLix.fork.enums.AppEdition;
import com.dalsaLix.fork.enums.BuildType;

public class BuildVars {

    public static boolean DEBUG_VERSION = false;
    public static boolean LOGS_ENABLED = DEBUG_VERSION;
    public static String BUILD_VERSION_STRING = "1.0.0"; // semantic, as the update check reads it
    public static int BUILD_VERSION = 1;
    public static String PLAYSTORE_APP_URL = "https://play.google.com/store/apps/details?id=com.dalsaLix.android";

    public static BuildType getBuildType() {
        return DEBUG_VERSION ? BuildType.DEBUG : BuildType.RELEASE;
    }

    public static AppEdition getAppEdition() {
        return AppEdition.GOOGLE_PLAY;
    }
}
