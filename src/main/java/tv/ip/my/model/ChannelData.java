/*
 * Tracks a channel's state as set by single-letter modes: flags, a key, an owner, operator and
 * voice user lists, ad timer settings and a self-voice number. addMode and removeMode take a mode
 * letter and an optional argument and turn the matching setting on or off. Letters with no case,
 * such as BAN, change nothing, and neither do PRIVATE and NOPRIVMSGS. clear resets everything
 * while keeping the two list objects, and the constructor runs it so the lists exist from the
 * start. Notification settings are tied to no letter and are set directly through public setters.
 */
package tv.ip.my.model;

import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class ChannelData
{
    /**
     * Source-only annotation with no members; it is dropped at compile time and carries no values
     * at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChMode
    {
    }

    /**
     * The switches below compare these letters case-sensitively, so MOBILE "M" and MODERATED "m"
     * are different modes.
     */
    public static final String NOPRIVMSGS = "n";
    public static final String AUDIOONLY = "z";
    public static final String AUTOVOICE = "A";
    public static final String OWNER = "w";
    public static final String CHANOP = "o";
    public static final String PRIVATE = "p";
    public static final String KEY = "k";
    public static final String SECRET = "s";
    public static final String MODERATED = "m";
    public static final String VOICE = "v";
    public static final String BAN = "b";
    public static final String BANMASK = "!*@*";
    public static final String VOICERX = "q";
    public static final String TEXTONLY = "T";
    public static final String SELFVOICE = "f";
    public static final String MOBILE = "M";
    public static final String ADS = "C";
    public static final String PERSISTENT = "P";
    public static final String SHOWUSERLIST = "U";
    public static final String CHATHISTORY = "G";

    /**
     * Ordered lists that never hold the same name twice, because the add helpers skip a name that
     * is already present.
     */
    private List<String> opUsers;
    private List<String> voiceUsers;
    private String owner;

    private boolean mobileEnabled;

    private boolean moderatedEnabled;

    private boolean audioOnlyEnabled;

    private boolean autoVoiceEnabled;

    private boolean keyEnabled;

    private String keyValue;

    private boolean secretEnabled;

    private boolean adsEnabled;
    /**
     * Both are filled from the ADS argument; see setAdsEnabled.
     */
    private int adsTimer;
    private String adsTimerName;

    private boolean persistentEnabled;

    private boolean notificationEnabled;
    /**
     * clear sets the period to -1; after that it changes only through its public setter.
     */
    private int notificationPeriod;

    private boolean textOnlyEnabled;
    private boolean selfVoiceEnabled;
    /**
     * Parsed from the SELFVOICE argument. It is 0 after clear or after the mode is removed.
     */
    private int selfVoiceValue;

    private boolean voiceRxEnabled;
    private boolean showUserList;

    private boolean chatHistoryEnabled;

    public ChannelData()
    {
        clear();
    }

    /**
     * Reuses the existing list objects and empties them. The lists are created only on the first
     * call, which comes from the constructor.
     */
    public void clear()
    {
        if(opUsers == null)
        {
            opUsers = new ArrayList<>();
        }
        else
        {
            opUsers.clear();
        }

        if(voiceUsers == null)
        {
            voiceUsers = new ArrayList<>();
        }
        else
        {
            voiceUsers.clear();
        }

        owner = null;

        mobileEnabled = false;

        moderatedEnabled = false;

        audioOnlyEnabled = false;
        autoVoiceEnabled = false;

        secretEnabled = false;

        keyEnabled = false;
        keyValue = null;

        adsTimer = 0;
        adsEnabled = false;
        adsTimerName = null;

        persistentEnabled = false;

        notificationEnabled = false;
        notificationPeriod = -1;

        textOnlyEnabled = false;
        selfVoiceEnabled = false;
        selfVoiceValue = 0;

        voiceRxEnabled = false;
        showUserList = false;
        chatHistoryEnabled = false;
    }

    /**
     * mode is one of the letters above. value is the argument for modes that take one: a user for
     * CHANOP, VOICE and OWNER, the key for KEY, a number for SELFVOICE, and "name-timer" or a bare
     * timer for ADS. The other modes ignore it. A null mode throws NullPointerException from the
     * switch.
     */
    public void addMode(final String mode, final String value)
    {
        switch(mode)
        {
            case AUDIOONLY:
            {
                setAudioOnlyEnabled(true);
                break;
            }
            case AUTOVOICE:
            {
                setAutoVoiceEnabled(true);
                break;
            }
            // Each CHANOP or VOICE mode adds one user, and repeating a name keeps it only once.
            case CHANOP:
            {
                addOperator(value);
                break;
            }
            case OWNER:
            {
                // One owner at a time: a new value replaces the old one.
                setOwner(value);
                break;
            }
            case VOICERX:
            {
                setVoiceRxEnabled(true);
                break;
            }
            case MOBILE:
            {
                setMobileEnabled(true);
                break;
            }
            case KEY:
            {
                // The key is stored exactly as it arrives with the mode, even when it is null.
                setKeyEnabled(true);
                setKeyValue(value);
                break;
            }
            case SECRET:
            {
                setSecretEnabled(true);
                break;
            }
            case MODERATED:
            {
                setModeratedEnabled(true);
                break;
            }
            case VOICE:
            {
                addVoiceUser(value);
                break;
            }
            case PRIVATE:
            {
                break;
            }
            case TEXTONLY:
            {
                setTextOnlyEnabled(true);
                break;
            }
            case SELFVOICE:
            {
                setSelfVoiceEnabled(true);
                setSelfVoiceValue(value);
                break;
            }
            case ADS:
            {
                setAdsEnabled(true, value);
                break;
            }
            case PERSISTENT:
            {
                setPersistentEnabled(true);
                break;
            }
            case NOPRIVMSGS:
            {
                break;
            }
            case SHOWUSERLIST:
            {
                setShowUserList(true);
                break;
            }
            case CHATHISTORY:
            {
                setChatHistoryEnabled(true);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Undoes addMode letter by letter. value matters only for CHANOP and VOICE, which remove that
     * one user.
     */
    public void removeMode(final String mode, String value)
    {
        switch(mode)
        {
            case AUDIOONLY:
            {
                setAudioOnlyEnabled(false);
                break;
            }
            case AUTOVOICE:
            {
                setAutoVoiceEnabled(false);
                break;
            }
            case CHANOP:
            {
                removeOperator(value);
                break;
            }
            case OWNER:
            {
                // Clears the owner whatever user value names.
                setOwner(null);
                break;
            }
            case VOICERX:
            {
                setVoiceRxEnabled(false);
                break;
            }
            case MOBILE:
            {
                setMobileEnabled(false);
                break;
            }
            case KEY:
            {
                setKeyEnabled(false);
                setKeyValue(null);
                break;
            }
            case SECRET:
            {
                setSecretEnabled(false);
                break;
            }
            case MODERATED:
            {
                setModeratedEnabled(false);
                break;
            }
            case VOICE:
            {
                removeVoiceUser(value);
                break;
            }
            case PRIVATE:
            {
                break;
            }
            case TEXTONLY:
            {
                setTextOnlyEnabled(false);
                break;
            }
            case SELFVOICE:
            {
                setSelfVoiceEnabled(false);
                // Passing "0" resets the number to 0, because a null or empty string would leave
                // the old value in place.
                setSelfVoiceValue("0");
                break;
            }
            case ADS:
            {
                // Only the flag goes off. With a null value, the timer and its name keep their
                // last values until clear runs.
                setAdsEnabled(false, null);
                break;
            }
            case PERSISTENT:
            {
                setPersistentEnabled(false);
                break;
            }
            case NOPRIVMSGS:
            {
                break;
            }
            case SHOWUSERLIST:
            {
                setShowUserList(false);
                break;
            }
            case CHATHISTORY:
            {
                setChatHistoryEnabled(false);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Returns true only when the list changed. The check uses String.equals, so names that differ
     * in case count as different users.
     */
    private boolean addOperator(final String user)
    {
        if(!opUsers.contains(user))
        {
            opUsers.add(user);
            return true;
        }

        return false;
    }

    private boolean removeOperator(final String user)
    {
        if(opUsers.contains(user))
        {
            // remove(Object) drops the first equal entry, and the add check ensures there is only
            // one.
            opUsers.remove(user);
            return true;
        }

        return false;
    }

    /**
     * True for a name added through CHANOP and not removed since; clear removes every name.
     */
    public boolean isOperator(final String user)
    {
        return opUsers.contains(user);
    }

    private boolean addVoiceUser(final String user)
    {
        if(!voiceUsers.contains(user))
        {
            voiceUsers.add(user);
            return true;
        }

        return false;
    }

    private boolean removeVoiceUser(final String user)
    {
        if(voiceUsers.contains(user))
        {
            voiceUsers.remove(user);
            return true;
        }

        return false;
    }

    public boolean isVoiceUser(final String user)
    {
        return voiceUsers.contains(user);
    }

    public boolean isAudioOnlyEnabled()
    {
        return audioOnlyEnabled;
    }

    private void setAudioOnlyEnabled(boolean enabled)
    {
        audioOnlyEnabled = enabled;
    }

    public boolean isAutoVoiceEnabled()
    {
        return autoVoiceEnabled;
    }

    private void setAutoVoiceEnabled(boolean enabled)
    {
        autoVoiceEnabled = enabled;
    }

    public boolean isKeyEnabled()
    {
        return keyEnabled;
    }

    private void setKeyEnabled(boolean enabled)
    {
        keyEnabled = enabled;
    }

    public String getKeyValue()
    {
        return keyValue;
    }

    private void setKeyValue(final String value)
    {
        keyValue = value;
    }

    public boolean isMobileEnabled()
    {
        return mobileEnabled;
    }

    private void setMobileEnabled(boolean enabled)
    {
        mobileEnabled = enabled;
    }

    public boolean isSecretEnabled()
    {
        return secretEnabled;
    }

    private void setSecretEnabled(boolean enabled)
    {
        secretEnabled = enabled;
    }

    public String getOwner()
    {
        return owner;
    }

    private void setOwner(final String value)
    {
        owner = value;
    }

    /**
     * Sets the flag, then parses value when it is non-empty. "promo-30" gives the name "promo" and
     * a timer of 30. "45" sets only the timer to 45 and keeps any earlier name. A bad number
     * leaves the timer unchanged.
     */
    private void setAdsEnabled(boolean enabled, final String value)
    {
        adsEnabled = enabled;

        if ((value != null) && !value.isEmpty())
        {
            if(value.contains("-"))
            {
                // split drops trailing empty pieces, so "promo-" yields one piece; reading
                // params[1] then throws, the exception is caught, and the timer is kept. "-30"
                // yields an empty name, and "a-5-9" uses only the first two pieces.
                String[] params = value.split("-");

                try
                {
                    adsTimerName = params[0];
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }

                try
                {
                    adsTimer = Integer.parseInt(params[1]);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                try
                {
                    adsTimer = Integer.parseInt(value);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    public boolean isModeratedEnabled()
    {
        return moderatedEnabled;
    }

    /**
     * Public, so moderation can also be changed directly without going through a mode letter.
     */
    public void setModeratedEnabled(boolean enabled)
    {
        this.moderatedEnabled = enabled;
    }

    public boolean isAdsEnabled()
    {
        return adsEnabled;
    }

    public int getAdsTimer()
    {
        return adsTimer;
    }

    public String getAdsTimerName()
    {
        return adsTimerName;
    }

    public boolean isPersistentEnabled()
    {
        return persistentEnabled;
    }

    public void setPersistentEnabled(boolean enabled)
    {
        this.persistentEnabled = enabled;
    }

    public boolean isVoiceRxEnabled()
    {
        return voiceRxEnabled;
    }

    private void setVoiceRxEnabled(boolean enabled)
    {
        this.voiceRxEnabled = enabled;
    }

    public boolean isTextOnlyEnabled()
    {
        return textOnlyEnabled;
    }

    private void setTextOnlyEnabled(boolean enabled)
    {
        this.textOnlyEnabled = enabled;
    }

    public boolean isSelfVoiceEnabled()
    {
        return selfVoiceEnabled;
    }

    private void setSelfVoiceEnabled(boolean enabled)
    {
        this.selfVoiceEnabled = enabled;
    }

    /**
     * 0 means either that no number was set or that the last parse failed.
     */
    public int getSelfVoiceValue()
    {
        return selfVoiceValue;
    }

    /**
     * Null or empty text keeps the current number. Text that is not an int sets it to 0, so "abc"
     * gives 0 and "7" gives 7.
     */
    private void setSelfVoiceValue(final String value)
    {
        if ((value != null) && !value.isEmpty())
        {
            try
            {
                selfVoiceValue = Integer.parseInt(value);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();

                selfVoiceValue = 0;
            }
        }
    }

    public boolean isNotificationEnabled()
    {
        return notificationEnabled;
    }

    public void setNotificationEnabled(boolean enabled)
    {
        notificationEnabled = enabled;
    }

    public int getNotificationPeriod()
    {
        return notificationPeriod;
    }

    /**
     * No range check is made; any int is stored as given.
     */
    public void setNotificationPeriod(int value)
    {
        notificationPeriod = value;
    }

    public boolean isShowUserList()
    {
        return showUserList;
    }

    public void setShowUserList(boolean showUserList)
    {
        this.showUserList = showUserList;
    }

    public boolean isChatHistoryEnabled()
    {
        return chatHistoryEnabled;
    }

    public void setChatHistoryEnabled(boolean enabled)
    {
        chatHistoryEnabled = enabled;
    }

    /**
     * Logs the lists and most flags at debug level under tag. For the key it writes only whether
     * one is set, never its value.
     */
    public void dump(final String tag)
    {
        Log.d(tag, "opUsers: " + opUsers.toString());
        Log.d(tag, "voiceUsers: " + voiceUsers.toString());
        Log.d(tag, "owner: " + owner);
        Log.d(tag, "mobileEnabled: " + mobileEnabled);
        Log.d(tag, "keyEnabled: " + keyEnabled);
        Log.d(tag, "keyValue: " + (keyValue != null ? "<redacted>" : null));
        Log.d(tag, "secretEnabled: " + secretEnabled);
        Log.d(tag, "audioOnlyEnabled: " + audioOnlyEnabled);
        Log.d(tag, "autoVoiceEnabled: " + autoVoiceEnabled);
        Log.d(tag, "persistentEnabled: " + persistentEnabled);
        Log.d(tag, "moderatedEnabled: " + moderatedEnabled);
        Log.d(tag, "notificationEnabled: " + notificationEnabled);
        Log.d(tag, "notificationPeriod: " + notificationPeriod);
        Log.d(tag, "textOnlyEnabled: " + textOnlyEnabled);
        Log.d(tag, "selfVoiceEnabled: " + selfVoiceEnabled);
        Log.d(tag, "selfVoiceValue: " + selfVoiceValue);
        Log.d(tag, "voiceRxEnabled: " + voiceRxEnabled);
        Log.d(tag, "showUserList: " + showUserList);
        Log.d(tag, "chatHistoryEnabled: " + chatHistoryEnabled);
    }
}
