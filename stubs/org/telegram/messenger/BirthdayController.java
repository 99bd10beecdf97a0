// Stand-in for the messenger core's BirthdayController: tells whose birthday (from the users' full info that MessagesController holds) falls on today's date (see README).
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;

import java.util.Calendar;

public class BirthdayController {

    private static final BirthdayController[] Instance = new BirthdayController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    public static BirthdayController getInstance(int num) {
        BirthdayController local = Instance[num];
        if (local == null) {
            synchronized (BirthdayController.class) {
                local = Instance[num];
                if (local == null) {
                    Instance[num] = local = new BirthdayController(num);
                }
            }
        }
        return local;
    }

    private BirthdayController(int num) {
        currentAccount = num;
    }

    /** Whether the user's birthday, as far as it is known, is today (local calendar). */
    public boolean isToday(long userId) {
        TLRPC.UserFull userFull = MessagesController.getInstance(currentAccount).getUserFull(userId);
        TL_account.TL_birthday birthday = userFull == null ? null : userFull.birthday;
        if (birthday == null) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        return birthday.day == now.get(Calendar.DAY_OF_MONTH) && birthday.month == now.get(Calendar.MONTH) + 1;
    }
}
