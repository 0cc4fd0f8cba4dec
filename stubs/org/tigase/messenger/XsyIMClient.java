/*
 * Stand-in for the IM client library, which can't be had here: conversations kept in memory.
 */
package org.tigase.messenger;

import org.tigase.messenger.chat.XsyMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class XsyIMClient {
    private static final XsyIMClient INSTANCE = new XsyIMClient();
    private final ChatManager mChatManager = new ChatManager();

    public static XsyIMClient getInstance() {
        return INSTANCE;
    }

    public ChatManager chatManager() {
        return mChatManager;
    }

    public static class ChatManager {
        private final Map<String, Conversation> mConversations = new HashMap<>();

        public Conversation getConversation(String bareJid) {
            return mConversations.computeIfAbsent(bareJid, jid -> new Conversation());
        }

        public void sendMessage(XsyMessage message, Consumer<XsyMessage> callback) {
            message.setStatus(XsyMessage.Status.SUCCESS);
            if (callback != null)
                callback.accept(message);
        }

        public void updateMessage(XsyMessage message) {
            for (Conversation conversation : mConversations.values())
                conversation.mMessages.replaceAll(stored -> stored.getId().equals(message.getId()) ? message : stored);
        }
    }

    public static class Conversation {
        private final List<XsyMessage> mMessages = new ArrayList<>();

        public void saveMessage(XsyMessage message) {
            mMessages.add(message);
        }

        public XsyMessage getMessage(String id, boolean markAsRead) {
            for (XsyMessage message : mMessages)
                if (message.getId().equals(id))
                    return message;
            return null;
        }

        public List<XsyMessage> getAllMessages() {
            return new ArrayList<>(mMessages);
        }
    }
}
