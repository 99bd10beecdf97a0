// Stand-in for the messenger core's ContactsController: name formatting, the invite text, and adding and deleting
// contacts on the messenger server stand-in, whose answer brings the users with their contact flag (see README).
package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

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

    public void addContact(TLRPC.User user, boolean exception) {
        TLRPC.TL_contacts_addContact req = new TLRPC.TL_contacts_addContact();
        req.id = MessagesController.getInstance(currentAccount).getInputUser(user);
        req.first_name = user.first_name;
        req.last_name = user.last_name;
        req.phone = user.phone != null ? user.phone : "";
        req.add_phone_privacy_exception = exception;
        send(req);
    }

    /**
     * showBulletin is ignored, while the real method uses it to show a notice; no local contact
     * list changes either, only the request goes out.
     */
    public void deleteContact(ArrayList<TLRPC.User> users, boolean showBulletin) {
        TLRPC.TL_contacts_deleteContacts req = new TLRPC.TL_contacts_deleteContacts();
        for (TLRPC.User user : users) {
            req.id.add(MessagesController.getInstance(currentAccount).getInputUser(user));
        }
        send(req);
    }

    private void send(TLObject req) {
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                MessagesController.getInstance(currentAccount).processUpdates((TLRPC.Updates) response, false);
            } else if (error != null) {
                FileLog.e("contacts: " + error.text);
            }
        });
    }

    /**
     * contacts is ignored and the text is fixed, whereas the real method builds localized text
     * from the contact count.
     */
    public String getInviteText(int contacts) {
        return "Let's talk in this app.\nAndroid: " + BuildVars.PLAYSTORE_APP_URL + "\niOS: https://apps.apple.com/app/dalsalix";
    }
}
