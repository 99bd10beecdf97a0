// Stand-in for the messenger core's TranslateController: whether chat translation is offered. It is a premium
// feature of the account (see README).
package org.telegram.messenger;

public class TranslateController {

    private final MessagesController messagesController;

    public TranslateController(MessagesController messagesController) {
        this.messagesController = messagesController;
    }

    public boolean isFeatureAvailable() {
        return UserConfig.getInstance(messagesController.currentAccount).isPremium();
    }
}
