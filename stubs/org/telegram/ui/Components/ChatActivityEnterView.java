// Stand-in for the messenger core's ChatActivityEnterView: the message compose bar (optional custom button at the start, the text field, a send button), telling its delegate what is sent or typed (see README).
package org.telegram.ui.Components;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ChatActivity;

public class ChatActivityEnterView extends FrameLayout {

    /** What the compose bar reports. */
    public interface ChatActivityEnterViewDelegate {
        default void onMessageSend(CharSequence message, boolean notify, int scheduleDate, int scheduleRepeatPeriod, long effectId) {
        }

        default void onTextChanged(CharSequence text, boolean bigChange, boolean fromDraft) {
        }

        default void onTextSelectionChanged(int start, int end) {
        }

        default void onTextSpansChanged(CharSequence text) {
        }

        default void needSendTyping() {
        }

        default void onWindowSizeChanged(int size) {
        }

        default void onAttachButtonPressed() {
        }

        // The fork's start button.
        default void onCustomStartButtonClick() {
        }
    }

    protected final Activity parentActivity;
    protected final ChatActivity parentFragment;
    protected final SizeNotifierFrameLayout sizeNotifierLayout;
    protected final Theme.ResourcesProvider resourcesProvider;
    public EditTextCaption messageEditText;
    public ImageView sendButtonInternal;
    /** The send button that setForceShowSendButton shows (the inputs that ask for it hide sendButtonInternal). */
    public ImageView sendButton;
    public ImageView customStartButton;
    public ImageView audioSendButton;
    public ImageView attachButton;
    public ImageView emojiButton;
    public android.widget.TextView templatesButton;
    public EmojiView emojiView;
    public com.dalsaLix.ui.formatting_panel.KeyboardFormattingPanel formattingPanel;
    private final boolean isChat;
    public boolean allowBlur = true;
    private final LinearLayout textFieldContainer;
    private final View customStartDot;
    private ChatActivityEnterViewDelegate delegate;
    private MessageObject replyingMessageObject;
    private boolean clearInputAfterSending = true;
    private boolean forceShowSendButton;
    private boolean aiChatLoading;
    private boolean isForkInput;
    private android.widget.ProgressBar loadingView;

    public ChatActivityEnterView(Activity context, SizeNotifierFrameLayout parent, ChatActivity fragment, boolean isChat) {
        this(context, parent, fragment, isChat, fragment != null ? fragment.getResourceProvider() : null);
    }

    public ChatActivityEnterView(Activity context, SizeNotifierFrameLayout parent, ChatActivity fragment, boolean isChat, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        parentActivity = context;
        parentFragment = fragment;
        this.isChat = isChat;
        sizeNotifierLayout = parent;
        this.resourcesProvider = resourcesProvider;
        setBackgroundColor(Theme.getColor(Theme.key_chat_messagePanelBackground, resourcesProvider));

        textFieldContainer = new LinearLayout(context);
        textFieldContainer.setOrientation(LinearLayout.HORIZONTAL);
        textFieldContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(textFieldContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));

        FrameLayout startFrame = new FrameLayout(context);
        customStartButton = new ImageView(context);
        customStartButton.setScaleType(ImageView.ScaleType.CENTER);
        customStartButton.setContentDescription("Options");
        customStartButton.setVisibility(GONE);
        customStartButton.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.onCustomStartButtonClick();
            }
        });
        startFrame.addView(customStartButton, LayoutHelper.createFrame(48, 48, Gravity.CENTER));
        customStartDot = new View(context);
        customStartDot.setBackground(Theme.createCircleDrawable(8, Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider)));
        customStartDot.setVisibility(GONE);
        startFrame.addView(customStartDot, LayoutHelper.createFrame(8, 8, Gravity.TOP | Gravity.RIGHT, 0, 10, 10, 0));
        textFieldContainer.addView(startFrame, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        messageEditText = new EditTextCaption(context, resourcesProvider) {
            @Override
            protected void onSelectionChanged(int selStart, int selEnd) {
                super.onSelectionChanged(selStart, selEnd);
                updateFormattingPanel();
            }
        };
        messageEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        messageEditText.setMaxLines(6);
        messageEditText.setTextColor(Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider));
        messageEditText.setHintTextColor(Theme.getColor(Theme.key_chat_messagePanelHint, resourcesProvider));
        messageEditText.setHint("Message");
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (delegate != null) {
                    delegate.onTextChanged(s, before > count + 1 || count - before > 2, false);
                }
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textFieldContainer.addView(messageEditText, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL, 12, 6, 0, 6));

        sendButtonInternal = createSendButton(context);
        textFieldContainer.addView(sendButtonInternal, LayoutHelper.createLinear(48, 48));
        if (isChat && fragment != null) {
            com.dalsaLix.fork.model.settings.templates.TemplatesSettings templates = (com.dalsaLix.fork.model.settings.templates.TemplatesSettings) templatesManager().getSettings();
            if (templates.getPanelType() == com.dalsaLix.fork.enums.TemplatesPanelType.OVAL) {
                templatesButton = new android.widget.TextView(context);
                templatesButton.setText(org.telegram.messenger.R.string.chat_templates);
                templatesButton.setTextColor(Theme.getColor(Theme.key_chat_messagePanelSend, resourcesProvider));
                templatesButton.setBackground(Theme.createRoundRectDrawable(dp(14), Theme.getColor(Theme.key_chat_messagePanelHint, resourcesProvider) & 0x33ffffff));
                templatesButton.setPadding(dp(10), dp(4), dp(10), dp(4));
                templatesButton.setOnClickListener(v -> showTemplates());
                textFieldContainer.addView(templatesButton, textFieldContainer.getChildCount() - 1, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 4, 0, 4, 0));
                org.telegram.messenger.NotificationCenter.getInstance(fragment.getCurrentAccount()).addObserver(templateObserver, org.telegram.messenger.NotificationCenter.messageReceivedByServer);
            }
            emojiButton = new ImageView(context);
            emojiButton.setScaleType(ImageView.ScaleType.CENTER);
            emojiButton.setImageResource(org.telegram.messenger.R.drawable.emoji_tabs_faves);
            emojiButton.setContentDescription("Emoji");
            emojiButton.setOnClickListener(v -> toggleEmojiView());
            textFieldContainer.addView(emojiButton, textFieldContainer.getChildCount() - 1, LayoutHelper.createLinear(48, 48));
            attachButton = new ImageView(context);
            attachButton.setScaleType(ImageView.ScaleType.CENTER);
            attachButton.setImageResource(org.telegram.messenger.R.drawable.attach_arrow_left);
            attachButton.setContentDescription("Attach");
            attachButton.setOnClickListener(v -> {
                if (delegate != null) {
                    delegate.onAttachButtonPressed();
                }
            });
            textFieldContainer.addView(attachButton, textFieldContainer.getChildCount() - 1, LayoutHelper.createLinear(48, 48));
            audioSendButton = new ImageView(context);
            audioSendButton.setScaleType(ImageView.ScaleType.CENTER);
            audioSendButton.setImageResource(org.telegram.messenger.R.drawable.fork_filter_icon_micro);
            audioSendButton.setContentDescription("Record voice");
            audioSendButton.setOnTouchListener(this::onAudioButtonTouch);
            textFieldContainer.addView(audioSendButton, textFieldContainer.getChildCount() - 1, LayoutHelper.createLinear(48, 48));
        }
        sendButton = createSendButton(context);
        sendButton.setVisibility(GONE);
        textFieldContainer.addView(sendButton, LayoutHelper.createLinear(48, 48));
        updateSendButton();
    }

    private com.dalsaLix.fork.manager.TemplatesManager templatesManager() {
        return com.dalsaLix.fork.extensions.ForkControllerExtKt.forkController(parentFragment.getCurrentAccount()).getTemplatesManager();
    }

    // The templates button lists the saved templates (a tap puts one in the field) and saves the field's text as one.
    private void showTemplates() {
        java.util.List<com.dalsaLix.fork.model.settings.templates.TemplateSettings> list = templatesManager().getTemplatesList();
        java.util.ArrayList<CharSequence> items = new java.util.ArrayList<>();
        for (com.dalsaLix.fork.model.settings.templates.TemplateSettings template : list) {
            items.add(template.getName());
        }
        if (hasText()) {
            items.add("Save as template");
        }
        new org.telegram.ui.ActionBar.AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(org.telegram.messenger.R.string.chat_templates))
                .setItems(items.toArray(new CharSequence[0]), (dialog, which) -> {
                    if (which < list.size()) {
                        insertTemplate(list.get(which));
                    } else {
                        saveTemplate(messageEditText.getText().toString());
                    }
                })
                .show();
    }

    // Templates are messages of their own channel: it is made on the first save, and a template is committed once the server has its message.
    private void saveTemplate(String text) {
        com.dalsaLix.fork.manager.TemplatesManager manager = templatesManager();
        com.dalsaLix.fork.model.settings.templates.TemplatesSettings settings = (com.dalsaLix.fork.model.settings.templates.TemplatesSettings) manager.getSettings();
        long channelId = settings.getChannelId();
        if (channelId == -1 || !manager.checkValidTemplatesChat(channelId)) {
            org.telegram.messenger.MessagesController.getInstance(parentFragment.getCurrentAccount()).createChat(getContext().getString(org.telegram.messenger.R.string.chat_templates), new java.util.ArrayList<>(), "", 2, false, null, null, 0, parentFragment, id -> {
                if (id > 0) {
                    manager.setSettings(((com.dalsaLix.fork.model.settings.templates.TemplatesSettings) manager.getSettings()).setChannelId(id));
                    saveTemplate(text);
                }
            });
            return;
        }
        org.telegram.messenger.SendMessagesHelper.SendMessageParams params = org.telegram.messenger.SendMessagesHelper.SendMessageParams.of(text, -channelId);
        params.randomId = org.telegram.messenger.Utilities.random.nextLong();
        String name = text.split("\n")[0];
        manager.addPendingTemplate(params.randomId, 0, name.length() > 24 ? name.substring(0, 24) : name);
        pendingTemplates.add(params.randomId);
        org.telegram.messenger.SendMessagesHelper.getInstance(parentFragment.getCurrentAccount()).sendMessage(params);
    }

    private void insertTemplate(com.dalsaLix.fork.model.settings.templates.TemplateSettings template) {
        long channelId = ((com.dalsaLix.fork.model.settings.templates.TemplatesSettings) templatesManager().getSettings()).getChannelId();
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.peer = org.telegram.messenger.MessagesController.getInstance(parentFragment.getCurrentAccount()).getInputPeer(-channelId);
        req.limit = 100;
        org.telegram.tgnet.ConnectionsManager.getInstance(parentFragment.getCurrentAccount()).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.messages_Messages) {
                for (TLRPC.Message message : ((TLRPC.messages_Messages) response).messages) {
                    if (message.id == template.getMessageId()) {
                        org.telegram.messenger.AndroidUtilities.runOnUIThread(() -> setFieldText(message.message));
                    }
                }
            }
        });
    }

    private final java.util.ArrayList<Long> pendingTemplates = new java.util.ArrayList<>();

    private final org.telegram.messenger.NotificationCenter.NotificationCenterDelegate templateObserver = (id, account, args) -> {
        TLRPC.Message message = (TLRPC.Message) args[2];
        if (pendingTemplates.remove(message.random_id)) {
            templatesManager().commitTemplate(message.random_id, message.id);
        }
    };

    // The emoji button opens the core's emoji panel (its GIF and clip tabs) over the field, or closes it.
    private void toggleEmojiView() {
        if (emojiView == null) {
            emojiView = new EmojiView(getContext(), new EmojiView.EmojiViewDelegate() {
                @Override
                public void onGifSelected(com.dalsaLix.storage.domain.model.klipy.IKlipyMeme meme, boolean clip) {
                    ChatActivityEnterView.this.onGifSelected(meme, clip);
                }

                @Override
                public void onStickerSelected(String emoji, String file, boolean premium) {
                    ChatActivityEnterView.this.onStickerSelected(emoji, file, premium);
                }
            });
            addView(emojiView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 0, 0, 0, 56));
        } else {
            emojiView.setVisibility(emojiView.getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
    }

    // A GIF or clip goes into the chat by its link; with the Confirmation page's GIF switch on, a GIF is sent once confirmed.
    private void onGifSelected(com.dalsaLix.storage.domain.model.klipy.IKlipyMeme meme, boolean clip) {
        int account = parentFragment.getCurrentAccount();
        Runnable send = () -> {
            TLRPC.TL_document document = new TLRPC.TL_document();
            document.mime_type = "gif".equals(meme.getFileExtension()) ? "image/gif" : "video/mp4";
            document.file_name = meme.getUrl();
            document.attributes.add(clip ? new TLRPC.TL_documentAttributeVideo() : new TLRPC.TL_documentAttributeAnimated());
            org.telegram.messenger.SendMessagesHelper.SendMessageParams params = org.telegram.messenger.SendMessagesHelper.SendMessageParams.of(document, null, parentFragment.getDialogId());
            org.telegram.messenger.SendMessagesHelper.getInstance(account).sendMessage(params);
            emojiView.onSent(meme, clip);
        };
        com.dalsaLix.fork.model.settings.OtherSettings other = (com.dalsaLix.fork.model.settings.OtherSettings) com.dalsaLix.fork.extensions.ForkControllerExtKt.forkController(account).getOtherManager().getSettings();
        if (!clip && other.isSendingGifConfirmationEnabled()) {
            new org.telegram.ui.ActionBar.AlertDialog.Builder(getContext())
                    .setTitle(meme.getMemeName())
                    .setMessage("Send this GIF?")
                    .setPositiveButton("Send", (dialog, which) -> send.run())
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            send.run();
        }
    }

    // A sticker goes into the chat by its link (a premium one with its effect); with the Confirmation page's sticker switch on, it is sent once confirmed.
    private void onStickerSelected(String emoji, String file, boolean premium) {
        int account = parentFragment.getCurrentAccount();
        Runnable send = () -> {
            TLRPC.TL_document document = new TLRPC.TL_document();
            document.mime_type = "image/webp";
            document.file_name = file;
            TLRPC.DocumentAttribute sticker = new TLRPC.TL_documentAttributeSticker();
            sticker.alt = emoji;
            document.attributes.add(sticker);
            if (premium) {
                TLRPC.VideoSize effect = new TLRPC.VideoSize();
                effect.type = "f";
                document.video_thumbs.add(effect);
            }
            org.telegram.messenger.SendMessagesHelper.getInstance(account).sendMessage(org.telegram.messenger.SendMessagesHelper.SendMessageParams.of(document, null, parentFragment.getDialogId()));
        };
        com.dalsaLix.fork.model.settings.OtherSettings other = (com.dalsaLix.fork.model.settings.OtherSettings) com.dalsaLix.fork.extensions.ForkControllerExtKt.forkController(account).getOtherManager().getSettings();
        if (other.isSendingStickerConfirmationEnabled()) {
            new org.telegram.ui.ActionBar.AlertDialog.Builder(getContext())
                    .setTitle(emoji)
                    .setMessage("Send this sticker?")
                    .setPositiveButton("Send", (dialog, which) -> send.run())
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            send.run();
        }
    }

    // While the Messages formatting page has the panel on, a selection in the chat's field shows it, with its buttons for the selected words.
    private void updateFormattingPanel() {
        if (!isChat || parentFragment == null || messageEditText == null) {
            return;
        }
        com.dalsaLix.fork.manager.TextFormattingManager manager = com.dalsaLix.fork.extensions.ForkControllerExtKt.forkController(parentFragment.getCurrentAccount()).getTextFormattingManager();
        boolean on = ((com.dalsaLix.fork.model.settings.text_formatting.TextFormattingSettings) manager.getSettings()).getPanelType() != com.dalsaLix.fork.enums.FormattingPanelType.DEFAULT;
        if (on && getSelectionLength() > 0) {
            manager.updateAllSpans(messageEditText);
        }
        if (on && getSelectionLength() > 0 && !manager.getSpanFlags().isEmpty()) {
            if (formattingPanel == null) {
                formattingPanel = new com.dalsaLix.ui.formatting_panel.KeyboardFormattingPanel(getContext(), this, manager, translationY -> {
                });
                manager.setFormattingPanel(formattingPanel);
                addView(formattingPanel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 0, 0, 0, 56));
            } else {
                formattingPanel.updateItems();
            }
            formattingPanel.setVisibility(VISIBLE);
        } else if (formattingPanel != null) {
            formattingPanel.setVisibility(GONE);
        }
    }

    // Hold the mic to record, release to send, slide left (or lose the touch) to cancel.
    private boolean onAudioButtonTouch(View v, android.view.MotionEvent event) {
        org.telegram.messenger.MediaController controller = org.telegram.messenger.MediaController.getInstance();
        int action = event.getActionMasked();
        if (action == android.view.MotionEvent.ACTION_DOWN) {
            org.telegram.messenger.NotificationCenter.getInstance(parentFragment.getCurrentAccount()).addObserver(recordObserver, org.telegram.messenger.NotificationCenter.recordStopped);
            controller.startRecording(parentFragment.getCurrentAccount(), parentFragment.getDialogId(), parentFragment.getClassGuid());
        } else if (action == android.view.MotionEvent.ACTION_UP) {
            controller.stopRecording(event.getX() < -dp(80) ? 0 : 1, true, 0, false);
        } else if (action == android.view.MotionEvent.ACTION_CANCEL) {
            controller.stopRecording(0, true, 0, false);
        }
        return true;
    }

    private final org.telegram.messenger.NotificationCenter.NotificationCenterDelegate recordObserver = new org.telegram.messenger.NotificationCenter.NotificationCenterDelegate() {
        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            if (!Integer.valueOf(parentFragment.getClassGuid()).equals(args[0])) {
                return;
            }
            org.telegram.messenger.NotificationCenter.getInstance(account).removeObserver(this, id);
            if (Integer.valueOf(2).equals(args[1])) {
                android.widget.Toast.makeText(getContext(), org.telegram.messenger.R.string.chat_input_hold_to_record, android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    };

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setDelegate(ChatActivityEnterViewDelegate delegate) {
        this.delegate = delegate;
    }

    /** Sends the typed text (when there is some) to the delegate. */
    public void sendMessage() {
        CharSequence text = messageEditText.getText();
        if (aiChatLoading) {
            if (delegate != null) {
                delegate.onMessageSend(null, true, 0, 0, 0);
            }
            return;
        }
        if (TextUtils.isEmpty(text == null ? null : text.toString().trim())) {
            return;
        }
        CharSequence message = new android.text.SpannableStringBuilder(text);
        if (clearInputAfterSending) {
            messageEditText.setText("");
        }
        // the Sending page's silent sending: the chat's messages go without sound
        boolean notify = !isChat || parentFragment == null || !((com.dalsaLix.fork.model.settings.OtherSettings) com.dalsaLix.fork.extensions.ForkControllerExtKt.forkController(parentFragment.getCurrentAccount()).getOtherManager().getSettings()).isSilentSendingEnabled();
        // Scheduling and message effects are not handled in this stub: schedule date, repeat
        // period and effect id always go to the delegate as 0, where the core's send path can fill
        // them in.
        if (delegate != null) {
            delegate.onMessageSend(message, notify, 0, 0, 0);
        }
    }

    private void updateSendButton() {
        boolean hasText = messageEditText.length() > 0;
        sendButtonInternal.setEnabled(hasText || forceShowSendButton || aiChatLoading);
        sendButtonInternal.setAlpha(hasText || forceShowSendButton || aiChatLoading ? 1f : 0.5f);
        if (audioSendButton != null) {
            audioSendButton.setVisibility(hasText ? GONE : VISIBLE);
        }
    }

    public ChatActivity getParentFragment() {
        return parentFragment;
    }

    public EditTextCaption getEditField() {
        return messageEditText;
    }

    /** How many characters the input field's selection holds. */
    public int getSelectionLength() {
        return Math.abs(messageEditText.getSelectionEnd() - messageEditText.getSelectionStart());
    }

    /** Rich formatting (dates, formulas, inline buttons) is for the account's Telegram Premium only. */
    public boolean isRichFormattingAllowed() {
        return org.telegram.messenger.UserConfig.getInstance(org.telegram.messenger.UserConfig.selectedAccount).isPremium();
    }

    public CharSequence getFieldText() {
        return messageEditText.getText();
    }

    public void setFieldText(CharSequence text) {
        messageEditText.setText(text);
        messageEditText.setSelection(messageEditText.length());
    }

    public boolean hasText() {
        return messageEditText.length() > 0;
    }

    /**
     * animated is ignored; the hint changes at once.
     */
    public void setReplyingMessageObject(MessageObject messageObject, boolean animated) {
        replyingMessageObject = messageObject;
        // the field says what the message replies to
        messageEditText.setHint(messageObject == null ? "Message" : "Reply to: " + messageObject.messageText);
    }

    /** The message replied to, with the part of it quoted (null: the whole message). */
    public void setReplyingMessageObject(MessageObject messageObject, org.telegram.ui.ChatActivity.ReplyQuote quote) {
        // The quote is ignored in this stub and only the message is kept, while the core's view
        // also stores the quoted part so the reply it sends carries it.
        replyingMessageObject = messageObject;
    }

    public MessageObject getReplyingMessageObject() {
        return replyingMessageObject;
    }

    /**
     * Empty in this stub; the core uses these flags to choose which emoji, sticker and GIF tabs
     * its panel allows.
     */
    public void setAllowStickersAndGifs(boolean needAnimatedEmoji, boolean needStickers, boolean needGifs, boolean waitingForKeyboardOpen) {
    }

    public void setClearInputAfterSending(boolean value) {
        clearInputAfterSending = value;
    }

    /**
     * animated is ignored; sendButton appears or vanishes at once, where the core's view animates
     * the change.
     */
    public void setForceShowSendButton(boolean value, boolean animated) {
        forceShowSendButton = value;
        sendButton.setVisibility(value ? VISIBLE : GONE);
        updateSendButton();
    }

    public void setOverrideHint(CharSequence hint) {
        messageEditText.setHint(hint);
    }

    public void setNoDelayWhenSending(boolean value) {
    }

    /**
     * Empty in this stub; the core's updateRecordButton decides from the chat and the user whether
     * voice or round-video recording is offered, while here the mic button only ever records
     * voice.
     */
    public void updateRecordButton(TLRPC.Chat chat, TLRPC.UserFull userFull) {
    }

    public void markAsForkInput() {
        isForkInput = true;
    }

    public void setShowCustomStartButton(boolean show) {
        customStartButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowCustomStartDot(boolean show) {
        customStartDot.setVisibility(show ? VISIBLE : GONE);
    }

    public void setCustomStartButtonImageRes(int resId) {
        customStartButton.setImageResource(resId);
    }

    private ImageView createSendButton(Activity context) {
        ImageView button = new ImageView(context);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setImageDrawable(Theme.createCircleDrawable(dp(28), Theme.getColor(Theme.key_chat_messagePanelSend, resourcesProvider)));
        button.setContentDescription("Send");
        button.setOnClickListener(v -> sendMessage());
        return button;
    }

    public void setCustomStartButtonImageColor(int color) {
        customStartButton.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    /** While an answer loads, the send buttons interrupt it and show the given icon. */
    public void setAiChatLoading(boolean loading, int interruptIconRes) {
        aiChatLoading = loading;
        for (ImageView button : new ImageView[]{sendButtonInternal, sendButton}) {
            if (loading) {
                button.setImageResource(interruptIconRes);
            } else {
                button.setImageDrawable(Theme.createCircleDrawable(dp(28), Theme.getColor(Theme.key_chat_messagePanelSend, resourcesProvider)));
            }
        }
        updateSendButton();
    }

    /** While something is being sent, a spinner shows; the send button shows when asked. */
    public void showLoading(boolean loading, boolean sendVisible) {
        if (loadingView == null) {
            loadingView = new android.widget.ProgressBar(getContext());
            loadingView.setIndeterminate(true);
            loadingView.setVisibility(GONE);
            textFieldContainer.addView(loadingView, LayoutHelper.createLinear(32, 32, Gravity.CENTER_VERTICAL, 8, 0, 8, 0));
        }
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        sendButton.setVisibility(!loading && sendVisible ? VISIBLE : GONE);
    }

    /**
     * lineView is ignored here; only the view goes in, as the first child, hidden until
     * showTopView makes it visible.
     */
    public void addTopView(View view, View lineView, int height) {
        addView(view, 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, height, Gravity.TOP));
        view.setVisibility(GONE);
    }

    public void addTopView(View view, int height) {
        addTopView(view, null, height);
    }

    /**
     * Both flags are ignored and child 0 is simply made visible, so this only shows a strip that
     * addTopView put there; the core's view animates the strip in and can open the keyboard.
     */
    public void showTopView(boolean animated, boolean openKeyboard) {
        if (getChildCount() > 1) {
            getChildAt(0).setVisibility(VISIBLE);
        }
    }

    public void hideTopView(boolean animated) {
        if (getChildCount() > 1) {
            getChildAt(0).setVisibility(GONE);
        }
    }

    /**
     * Only the background and the field's text and hint colors are refreshed here; the buttons
     * keep the colors they were made with, whereas the core's updateColors recolors its buttons as
     * well.
     */
    public void updateColors() {
        setBackgroundColor(Theme.getColor(Theme.key_chat_messagePanelBackground, resourcesProvider));
        messageEditText.setTextColor(Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider));
        messageEditText.setHintTextColor(Theme.getColor(Theme.key_chat_messagePanelHint, resourcesProvider));
    }

    /**
     * Empty in this stub, as is onPause below; the core's view handles the keyboard and field
     * focus in them as the screen comes and goes.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        if (templatesButton != null) {
            // templates whose message never reached the server are dropped
            templatesManager().removePendingTemplates(new java.util.ArrayList<>(pendingTemplates));
            org.telegram.messenger.NotificationCenter.getInstance(parentFragment.getCurrentAccount()).removeObserver(templateObserver, org.telegram.messenger.NotificationCenter.messageReceivedByServer);
        }
        if (emojiView != null) {
            emojiView.onDestroy();
        }
        if (formattingPanel != null) {
            com.dalsaLix.fork.extensions.ForkControllerExtKt.forkController(parentFragment.getCurrentAccount()).getTextFormattingManager().resetFormattingPanel();
        }
    }

    /**
     * Empty in this stub, where the core's hidePopup closes the open emoji or sticker popup; here
     * emojiView is only hidden through the emoji button.
     */
    public void hidePopup(boolean byBackButton) {
    }

    public void closeKeyboard() {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
        }
    }
}
