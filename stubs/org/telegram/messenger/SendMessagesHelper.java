// Stand-in for the messenger core's SendMessagesHelper: sends text messages of one account through
// ConnectionsManager, hands the server's updates to MessagesController and posts messageReceivedByServer
// (local id, server id, message, dialog id) (see README).
package org.telegram.messenger;

import android.net.Uri;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.Arrays;

public class SendMessagesHelper {

    private static final SendMessagesHelper[] Instance = new SendMessagesHelper[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;

    public static class SendingMediaInfo {
        public Uri uri;
        public String path;
        public String caption;
        public int ttl;
        public boolean isVideo;
        public boolean canDeleteAfter;
    }

    public static class SendMessageParams {
        public String message;
        public long peer;
        public MessageObject replyToMsg;
        public MessageObject replyToTopMsg;
        public boolean notify = true;
        public int scheduleDate;
        public TLRPC.TL_document document;
        public String path;
        public ArrayList<TLRPC.MessageEntity> entities;
        public long randomId;

        public static SendMessageParams of(String string, long dialogId) {
            SendMessageParams params = new SendMessageParams();
            params.message = string;
            params.peer = dialogId;
            return params;
        }

        /** A document: the file at path is uploaded first; with no path, the document's link (file_name) is sent. */
        public static SendMessageParams of(TLRPC.TL_document document, String path, long dialogId) {
            SendMessageParams params = of("", dialogId);
            params.document = document;
            params.path = path;
            return params;
        }
    }

    public static SendMessagesHelper getInstance(int num) {
        SendMessagesHelper localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (SendMessagesHelper.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new SendMessagesHelper(num);
                }
            }
        }
        return localInstance;
    }

    public SendMessagesHelper(int instance) {
        currentAccount = instance;
    }

    public void sendMessage(SendMessageParams params) {
        if (params != null && params.document != null) {
            sendDocument(params);
            return;
        }
        if (params == null || params.message == null || params.message.trim().isEmpty()) {
            return;
        }
        // scheduleDate is never put on the request, so a scheduled text goes out at once. The core
        // sends it as the request's schedule date.
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(params.peer);
        req.message = params.message;
        req.silent = !params.notify;
        req.random_id = params.randomId != 0 ? params.randomId : Utilities.random.nextLong();
        if (params.entities != null) {
            req.entities.addAll(params.entities);
        }
        if (params.replyToTopMsg != null) {
            req.top_msg_id = params.replyToTopMsg.getId();
        }
        if (params.replyToMsg != null) {
            req.reply_to = new TLRPC.TL_inputReplyToMessage();
            req.reply_to.reply_to_msg_id = params.replyToMsg.getId();
        }
        send(req, req.random_id, params.peer);
    }

    // The file's bytes go up first (one part), then the message that names them; a document without a file sends its link.
    private void sendDocument(SendMessageParams params) {
        TLRPC.TL_messages_sendMedia req = new TLRPC.TL_messages_sendMedia();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(params.peer);
        req.message = params.message == null ? "" : params.message;
        req.silent = !params.notify;
        req.random_id = Utilities.random.nextLong();
        if (params.replyToTopMsg != null) {
            req.top_msg_id = params.replyToTopMsg.getId();
        }
        if (params.path == null) {
            req.media = new TLRPC.TL_inputMediaDocumentExternal();
            req.media.url = params.document.file_name;
        } else {
            req.media = new TLRPC.TL_inputMediaUploadedDocument();
            TLRPC.TL_upload_saveFilePart part = new TLRPC.TL_upload_saveFilePart();
            part.file_id = Utilities.random.nextLong();
            try {
                part.bytes = java.nio.file.Files.readAllBytes(new java.io.File(params.path).toPath());
            } catch (java.io.IOException e) {
                FileLog.e(e);
                return;
            }
            req.media.file = new TLRPC.TL_inputFile();
            req.media.file.id = part.file_id;
            req.media.file.parts = 1;
            req.media.file.name = new java.io.File(params.path).getName();
            ConnectionsManager.getInstance(currentAccount).sendRequest(part, (response, error) -> {
            });
        }
        req.media.mime_type = params.document.mime_type;
        req.media.attributes.addAll(params.document.attributes);
        req.media.video_thumbs.addAll(params.document.video_thumbs);
        send(req, req.random_id, params.peer);
    }

    /** Forwards the message to the dialog; the local id that it returns is the one messageReceivedByServer names. */
    public int forwardMessage(MessageObject message, long peer) {
        TLRPC.TL_messages_forwardMessages req = new TLRPC.TL_messages_forwardMessages();
        req.from_peer = MessagesController.getInstance(currentAccount).getInputPeer(message.getDialogId());
        req.to_peer = MessagesController.getInstance(currentAccount).getInputPeer(peer);
        req.id.add(message.getId());
        req.random_id.add(Utilities.random.nextLong());
        return send(req, req.random_id.get(0), peer);
    }

    private int send(TLObject req, long randomId, long peer) {
        final int localId = UserConfig.getInstance(currentAccount).getNewMessageId();
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                TLRPC.Updates updates = (TLRPC.Updates) response;
                MessagesController.getInstance(currentAccount).processUpdates(updates, false);
                for (TLRPC.Update update : updates.updates) {
                    if (update instanceof TLRPC.TL_updateNewMessage && ((TLRPC.TL_updateNewMessage) update).message.random_id == randomId) {
                        TLRPC.Message message = ((TLRPC.TL_updateNewMessage) update).message;
                        AndroidUtilities.runOnUIThread(() -> NotificationCenter.getInstance(currentAccount).postNotificationName(
                                NotificationCenter.messageReceivedByServer, localId, message.id, message, peer, 0L, 0, false));
                    }
                }
            } else if (error != null) {
                FileLog.e("sendMessage: " + error.text);
            }
        });
        return localId;
    }

    /**
     * Sends a file to the dialog as a document message of the given name: uploads it in parts (each reported as bytes sent of the
     * total), then sends the message; done gets the error text, null once the server holds it. cancelled stops it between parts.
     */
    public void sendDocument(java.io.File file, String name, String mime, long dialogId, Utilities.Callback2<Long, Long> onProgress,
                             java.util.concurrent.atomic.AtomicBoolean cancelled, Utilities.Callback<String> done) {
        long fileId = Utilities.random.nextLong();
        byte[] bytes;
        try {
            bytes = java.nio.file.Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            done.run(e.toString());
            return;
        }
        sendPart(name, mime, dialogId, fileId, bytes, 0, onProgress, cancelled, done);
    }

    private void sendPart(String name, String mime, long dialogId, long fileId, byte[] bytes, int part,
                          Utilities.Callback2<Long, Long> onProgress, java.util.concurrent.atomic.AtomicBoolean cancelled, Utilities.Callback<String> done) {
        final int partSize = 128 * 1024;
        int parts = Math.max(1, (bytes.length + partSize - 1) / partSize);
        if (cancelled.get()) {
            return;
        }
        if (part == parts) {
            TLRPC.TL_messages_sendMedia req = new TLRPC.TL_messages_sendMedia();
            req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
            req.media = new TLRPC.TL_inputMediaUploadedDocument();
            req.media.file = new TLRPC.TL_inputFile();
            req.media.file.id = fileId;
            req.media.file.parts = parts;
            req.media.file.name = name;
            req.media.mime_type = mime;
            TLRPC.TL_documentAttributeFilename attribute = new TLRPC.TL_documentAttributeFilename();
            attribute.file_name = name;
            req.media.attributes.add(attribute);
            req.random_id = Utilities.random.nextLong();
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
                if (response instanceof TLRPC.Updates) {
                    MessagesController.getInstance(currentAccount).processUpdates((TLRPC.Updates) response, false);
                }
                done.run(error != null ? error.text : null);
            });
            return;
        }
        TLRPC.TL_upload_saveFilePart req = new TLRPC.TL_upload_saveFilePart();
        req.file_id = fileId;
        req.file_part = part;
        req.bytes = Arrays.copyOfRange(bytes, part * partSize, Math.min(bytes.length, (part + 1) * partSize));
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (error != null) {
                done.run(error.text);
                return;
            }
            onProgress.run((long) Math.min(bytes.length, (part + 1) * partSize), (long) bytes.length);
            sendPart(name, mime, dialogId, fileId, bytes, part + 1, onProgress, cancelled, done);
        });
    }

    // Counts the user's vote in the poll's results and posts didUpdatePollResults (poll id, poll, results).
    // The messenger server stand-in keeps no polls, so the vote stays with this account's copy.
    public int sendVote(MessageObject messageObject, ArrayList<TLRPC.PollAnswer> answers, Runnable finishRunnable) {
        if (messageObject == null || !(messageObject.messageOwner.media instanceof TLRPC.TL_messageMediaPoll)) {
            return 0;
        }
        TLRPC.TL_messageMediaPoll media = (TLRPC.TL_messageMediaPoll) messageObject.messageOwner.media;
        if (media.results == null) {
            media.results = new TLRPC.TL_pollResults();
        }
        boolean voted = false;
        for (TLRPC.TL_pollAnswerVoters voters : media.results.results) {
            voted |= voters.chosen;
        }
        if (!voted && answers != null && !answers.isEmpty()) {
            for (TLRPC.PollAnswer answer : answers) {
                TLRPC.TL_pollAnswerVoters found = null;
                for (TLRPC.TL_pollAnswerVoters voters : media.results.results) {
                    if (Arrays.equals(voters.option, answer.option)) {
                        found = voters;
                    }
                }
                if (found == null) {
                    found = new TLRPC.TL_pollAnswerVoters();
                    found.option = answer.option;
                    media.results.results.add(found);
                }
                found.chosen = true;
                found.voters++;
            }
            media.results.total_voters++;
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.didUpdatePollResults,
                    media.poll != null ? media.poll.id : 0L, media.poll, media.results);
        }
        if (finishRunnable != null) {
            AndroidUtilities.runOnUIThread(finishRunnable);
        }
        // This always returns 0, unlike the core, which sends the vote to the server and returns
        // that request's id.
        return 0;
    }
}
