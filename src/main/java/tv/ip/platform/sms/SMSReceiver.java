/*
 * Receives incoming SMS broadcasts, decodes the first PDU into a message and looks for a
 * Portuguese or an English welcome text that carries a numeric code. On a match it stops further
 * delivery of the broadcast and hands the captured digits to the subclass through onSMSCode. Any
 * other message or malformed intent is ignored, and exceptions are printed, not rethrown.
 */
package tv.ip.platform.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SMSReceiver extends BroadcastReceiver
{
    /**
     * Group 1 captures the code digits; the name between the fixed words may hold letters, digits,
     * dots, hyphens and spaces.
     */
    private static Pattern patternBr = Pattern.compile("Bem-vindo ao [a-zA-Z0-9.\\- ]+\\. Digite ([0-9]+) para entrar.");
    private static Pattern patternEn = Pattern.compile("Welcome to [a-zA-Z0-9.\\- ]+\\. Enter ([0-9]+) to start.");

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        try
        {
            if (!extras.containsKey("pdus"))
                return;

            Object rawPdus[] = (Object[]) extras.get("pdus");
            if (rawPdus == null || rawPdus.length == 0)
                return;

            // Only the first PDU is decoded, so for a message split over several PDUs the body
            // holds just its first part.
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) rawPdus[0]);
            if (sms == null)
                return;

            String msg = sms.getMessageBody();
            if (msg == null || msg.isEmpty())
                return;
            // The Portuguese pattern is tried first, and find() lets the text sit anywhere in the
            // body; a body matching both is delivered once.
            Matcher matcher = patternBr.matcher(msg);
            if (matcher.find())
            {
                deliverSMSCode(matcher);
                return;
            }

            matcher = patternEn.matcher(msg);
            if (matcher.find())
            {
                deliverSMSCode(matcher);
                return;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void deliverSMSCode(Matcher matcher)
    {
        String securityCode;

        // Stops lower-priority receivers of the ordered broadcast from getting the message before
        // the code is handed on.
        abortBroadcast();
        securityCode = matcher.group(1);
        onSMSCode(securityCode);
    }

    /**
     * Receives group 1 only, e.g. "123456" for a body "Welcome to Foo. Enter 123456 to start."
     */
    protected abstract void onSMSCode(String code);
}
