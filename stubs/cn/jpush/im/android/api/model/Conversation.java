// Stand-in for the JMessage IM SDK's one-to-one conversation: kept in memory, one per (owner,
// peer) pair for the life of the process, holding its messages oldest first.
package cn.jpush.im.android.api.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.MessageDirect;

public class Conversation {
    // Keyed by owner user name, then by peer user name.
    private static final Map<String, Map<String, Conversation>> conversations =
            new HashMap<String, Map<String, Conversation>>();

    private final UserInfo owner;
    private final String peer;
    private final String appKey;
    private final List<Message> messages = new ArrayList<Message>();

    private Conversation(UserInfo owner, String peer, String appKey) {
        this.owner = owner;
        this.peer = peer;
        this.appKey = appKey;
    }

    /**
     * The logged-in user's conversation with username, created when there is none yet. Null when
     * nobody is logged in.
     */
    public static Conversation createSingleConversation(String username, String appKey) {
        UserInfo me = JMessageClient.getMyInfo();
        if (me == null) {
            return null;
        }
        return get(me, username, appKey);
    }

    private static synchronized Conversation get(UserInfo owner, String peer, String appKey) {
        Map<String, Conversation> byPeer = conversations.get(owner.getUserName());
        if (byPeer == null) {
            byPeer = new HashMap<String, Conversation>();
            conversations.put(owner.getUserName(), byPeer);
        }
        Conversation conversation = byPeer.get(peer);
        if (conversation == null) {
            conversation = new Conversation(owner, peer, appKey);
            byPeer.put(peer, conversation);
        }
        return conversation;
    }

    /** A copy of the messages, oldest first. */
    public List<Message> getAllMessage() {
        synchronized (Conversation.class) {
            return new ArrayList<Message>(messages);
        }
    }

    /** A message from the owner to the peer; it joins the conversation when it is sent. */
    public Message createSendTextMessage(String text) {
        return new Message(owner, peer, appKey, new TextContent(text), MessageDirect.send);
    }

    /**
     * Stand-in plumbing for JMessageClient.sendMessage: keeps the message in the sender's
     * conversation with the recipient, and a received copy in the recipient's conversation with
     * the sender. Returns that copy.
     */
    public static synchronized Message deliver(Message message) {
        UserInfo from = message.getFromUser();
        get(from, message.getTargetID(), message.getTargetAppKey()).messages.add(message);
        Message received = new Message(from, message.getTargetID(), message.getTargetAppKey(),
                message.getContent(), MessageDirect.receive);
        get(UserInfo.get(message.getTargetID()), from.getUserName(), message.getTargetAppKey())
                .messages.add(received);
        return received;
    }
}
