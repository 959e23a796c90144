/*
 * Lists the chat commands, each paired with its camelCase wire name, which toString returns so
 * Message2 can map an incoming action name back to a constant.
 */
package app.chat;

public enum ChatAction {
    HELLO("hello"),
    LOAD_MSGS("loadMsgs"),
    RENEW_MEDIA("renewMedia"),
    SEND_MSG("sendMsg"),
    NOTIFY_MSG_STATUS("notifyMsgStatus"),
    GET_CHAT_INFO("getChatInfo"),
    DELETE("delete"),
    FORWARD("forward"),
    PUSH_ACK("pushAck"),
    RESET("reset"),
    LOGOUT("logout"),
    SEND_MSG_STATUS("sendMsgStatus"),
    NOTIFICATION("notification"),
    CALL_ANSWER("callAnswer"),
    CALL_CANCEL("callCancel"),
    WAKE_UP("wakeUp");

    public final String name;

    ChatAction(String s) {
        name = s;
    }

    @Override
    public String toString() {
        return name;
    }
}
