/*
 * Holds an outgoing command type with a prefix and a JSON payload. getPayload joins them as the
 * prefix followed by the JSON text, or returns an empty string when either is null. isValid
 * rejects SIP_MESSAGE_NONE, a null payload, and a payload with no keys.
 */
package tv.ip.myheart;

import org.json.JSONObject;

public class SipMessage {
    private RemoteMessageParams.SipMessageType mCmdType;
    private String mMsgPrefix;
    private JSONObject mPayload;

    public SipMessage(RemoteMessageParams.SipMessageType cmd, String prefix, JSONObject payload) {
        mCmdType = cmd;
        mMsgPrefix = prefix;
        mPayload = payload;
    }

    public RemoteMessageParams.SipMessageType getCmdType() {
        return mCmdType;
    }

    public String getPayload()
    {
        String response = "";
        if(mMsgPrefix !=null && mPayload != null)
            response = mMsgPrefix + mPayload.toString();
        return response;
    }

    public boolean isValid()
    {
        return !(mCmdType == RemoteMessageParams.SipMessageType.SIP_MESSAGE_NONE || mPayload == null || mPayload.length() < 1);
    }
}
