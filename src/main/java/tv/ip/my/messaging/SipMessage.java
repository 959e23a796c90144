/*
 * Pairs a SIP message type with a text prefix and a JSON body. The payload string is the prefix
 * followed by the JSON's string form, or an empty string if either part is null.
 */
package tv.ip.my.messaging;

import org.json.JSONObject;

import tv.ip.myheart.RemoteMessageParams;

public class SipMessage
{
    private RemoteMessageParams.SipMessageType mCmdType;
    private String mMsgPrefix;
    private JSONObject mPayload;

    public SipMessage(RemoteMessageParams.SipMessageType cmdType, String msgPrefix, JSONObject payload)
    {
        mCmdType = cmdType;
        mMsgPrefix = msgPrefix;
        mPayload = payload;
    }

    public RemoteMessageParams.SipMessageType getCmdType()
    {
        return mCmdType;
    }

    public String getPayload()
    {
        String payload = "";

        if (mMsgPrefix != null && mPayload != null)
        {
            payload = mMsgPrefix + mPayload.toString();
        }

        return payload;
    }

    public boolean isValid()
    {
        // Requires a type other than SIP_MESSAGE_NONE and a JSON object with at least one key. The
        // prefix is not checked here.
        return ((mCmdType != RemoteMessageParams.SipMessageType.SIP_MESSAGE_NONE) && (mPayload != null) && (mPayload.length() > 0));
    }
}
