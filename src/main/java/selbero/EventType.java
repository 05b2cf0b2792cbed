/*
 * Names four event kinds: conversation create and delete, draft, add friend.
 */
package selbero;

/**
 * 事件类型
 */
public enum EventType {
    createConversation, deleteConversation, draft, addFriend
}
