// Stand-in for the messenger core's push listener: where a push message and a new push token arrive (the push service itself is not here: no push provider reaches this machine); it hands them to the app's PushNotificationsManager (see README).
package org.telegram.messenger;

import com.dalsaLix.manager.notifications.PushNotificationsManager;
import com.dalsaLix.utils.debug.ProcessPhaseMarker;

import java.util.Map;

public class PushListenerController {

    /** One push message's data; the app shows its own pushes, the messenger's are not served here. */
    public static void processRemoteMessage(Map<String, String> data) {
        ProcessPhaseMarker.markPush();
        AndroidUtilities.runOnUIThread(() -> PushNotificationsManager.handlePushNotification(data));
    }

    public static void sendRegistrationToServer(String token) {
        AndroidUtilities.runOnUIThread(() -> PushNotificationsManager.onNewPushToken(token));
    }
}
