// Stand-in for the messenger core's ContactsController: name formatting and the invite text (see README).
package org.telegram.messenger;

public class ContactsController {

    private static final ContactsController[] Instance = new ContactsController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;

    public static ContactsController getInstance(int num) {
        ContactsController localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (ContactsController.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new ContactsController(num);
                }
            }
        }
        return localInstance;
    }

    public ContactsController(int instance) {
        currentAccount = instance;
    }

    public static String formatName(String firstName, String lastName) {
        if (firstName != null) {
            firstName = firstName.trim();
        }
        if (lastName != null) {
            lastName = lastName.trim();
        }
        StringBuilder result = new StringBuilder((firstName != null ? firstName.length() : 0) + (lastName != null ? lastName.length() : 0) + 1);
        if (firstName != null && firstName.length() > 0) {
            result.append(firstName);
        }
        if (lastName != null && lastName.length() > 0) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(lastName);
        }
        return result.toString();
    }

    public String getInviteText(int contacts) {
        return "Let's talk in this app.\nAndroid: " + BuildVars.PLAYSTORE_APP_URL + "\niOS: https://apps.apple.com/app/dalsalix";
    }
}
