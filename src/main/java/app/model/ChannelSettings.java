/*
 * Mirrors one channel's mode flags, user lists and numeric limits as a mutable record driven by
 * single-letter mode codes. setFlag turns on the mode for a letter and, where that mode carries a
 * value, stores or parses its argument. clearFlag turns the mode off and resets that value, and
 * letters that match no case change nothing. reset and resetFields return fields to defaults and
 * reuse the three user lists in place. The constructor calls reset, so the lists are non-null from
 * then on, which isOpUser, isChatOp, the flag methods and logAll rely on.
 */
package app.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.call.audio.AppController;

public class ChannelSettings {
    public boolean audioOnlyEnabled;
    public boolean autoVoiceEnabled;
    public String channelName;
    public boolean chatHistoryEnabled;
    /**
     * Set from the "X" argument; it is 0 when unset, cleared or unparsable.
     */
    public int channelBitrate;
    public boolean closureEnabled;
    /**
     * Users added with "g" and removed with clearFlag "g"; setFlag adds each user at most once.
     */
    public List<String> chatOpUsers;
    public boolean freeChatEnabled;
    public boolean interactiveEnabled;
    public boolean keyEnabled;
    /**
     * Holds the "k" argument while keyEnabled is set; clearFlag "k" and resetFields set it back to
     * null.
     */
    public String keyValue;
    public boolean mediaVoiceRxEnabled;
    public boolean mobileEnabled;
    public boolean moderatedEnabled;
    public boolean multiVoiceEnabled;
    public boolean notificationEnabled;
    /**
     * Neither setFlag nor clearFlag changes it; resetFields sets it to -1, while the other counts
     * reset to 0.
     */
    public int notificationPeriod;
    /**
     * Users added and removed with the "o" code, following the same no-duplicate rule as
     * chatOpUsers.
     */
    public List<String> opUsers;
    public String owner;
    /**
     * Cleared to empty only when setPlaylist gets null data or on resetFields; disabling with
     * empty data keeps it.
     */
    public String playlistData;
    public boolean playlistEnabled;
    public boolean persistentEnabled;
    public int reservedCount;
    public int reservedLevel;
    public boolean reservedFlag;
    public boolean reservedToggle;
    public boolean secretEnabled;
    public boolean selfVoiceEnabled;
    /**
     * Set through setSelfVoiceValue from the "f" argument.
     */
    public int selfVoiceValue;
    public boolean showUserList;
    public boolean textOnlyEnabled;
    /**
     * Set from the "x" argument, with the same parsing rules as channelBitrate.
     */
    public int userTxBitrate;
    /**
     * Only resetFields writes it here, setting it to 0.
     */
    public long updatedAt;
    /**
     * Users added and removed with the "v" code.
     */
    public List<String> voiceUsers;
    public boolean voiceLimitEnabled;
    /**
     * Set through setVoiceLimitValue from the "u" argument.
     */
    public int voiceLimitValue;
    public boolean voiceRxEnabled;
    // the user's subscription to the channel's activity, as the server sent it (-1: none)
    public boolean subscriptionLoaded;
    /**
     * reset restores -1 and sets subscriptionLoaded to false, but resetFields leaves both alone,
     * so a call to resetFields alone keeps the subscription state.
     */
    public int subscriptionLevel = -1;

    /**
     * For a logged-in user the showUserList flag counts only when isSyncEnabled is true, and any
     * exception from that check gives false. A logged-out user gets the flag as it is.
     */
    public boolean canShowUserList() {
        if (AppController.instance.isLoggedIn()) {
            try {
                AppController appController = AppController.instance;
                if (!appController.isSyncEnabled()) {
                    return false;
                }
            } catch (Exception unused) {
                return false;
            }
        }
        return this.showUserList;
    }

    /**
     * Matching uses List.contains, so names must match exactly, case included.
     */
    public boolean isChatOp(String str) {
        return this.chatOpUsers.contains(str);
    }

    /**
     * Returns mobileEnabled unchanged.
     */
    public boolean isMobileEnabled() {
        boolean enabled;
        if (!this.mobileEnabled) {
            enabled = false;
        } else {
            enabled = true;
        }
        return enabled;
    }

    public boolean isOpUser(String str) {
        return this.opUsers.contains(str);
    }

    /**
     * Turns off the mode for code str. str2 only matters for the list codes g, o and v, where it
     * names the user to remove. Modes that carry a value are reset with them: X and x set the
     * bitrates to 0, f and u set their values to 0, k drops the key, w drops the owner, and C
     * clears the playlist entirely. A null str throws NullPointerException at the hashCode call.
     */
    public void clearFlag(String str, String str2) {
        str.hashCode();
        char c;
        // A one-character string's hashCode is its char code, e.g. "A" gives 65, so each case
        // number matches the letter tested inside it. The equals check sends any longer string
        // with the same hash to 0xFFFF. The letter becomes an index from 0 to 24 that the second
        // switch acts on.
        switch (str.hashCode()) {
            case 65:
                if (str.equals("A")) {
                    c = 0;
                    break;
                }
                c = '\uffff';
                break;
            case 67:
                if (str.equals("C")) {
                    c = 1;
                    break;
                }
                c = '\uffff';
                break;
            case 71:
                if (str.equals("G")) {
                    c = 2;
                    break;
                }
                c = '\uffff';
                break;
            case 72:
                if (str.equals("H")) {
                    c = 3;
                    break;
                }
                c = '\uffff';
                break;
            case 73:
                if (str.equals("I")) {
                    c = 4;
                    break;
                }
                c = '\uffff';
                break;
            case 77:
                if (str.equals("M")) {
                    c = 5;
                    break;
                }
                c = '\uffff';
                break;
            case 78:
                if (str.equals("N")) {
                    c = 6;
                    break;
                }
                c = '\uffff';
                break;
            case 80:
                if (str.equals("P")) {
                    c = 7;
                    break;
                }
                c = '\uffff';
                break;
            case 84:
                if (str.equals("T")) {
                    c = 8;
                    break;
                }
                c = '\uffff';
                break;
            case 85:
                if (str.equals("U")) {
                    c = 9;
                    break;
                }
                c = '\uffff';
                break;
            case 86:
                if (str.equals("V")) {
                    c = 10;
                    break;
                }
                c = '\uffff';
                break;
            case 88:
                if (str.equals("X")) {
                    c = 11;
                    break;
                }
                c = '\uffff';
                break;
            case 99:
                if (str.equals("c")) {
                    c = 12;
                    break;
                }
                c = '\uffff';
                break;
            case 102:
                if (str.equals("f")) {
                    c = 13;
                    break;
                }
                c = '\uffff';
                break;
            case 103:
                if (str.equals("g")) {
                    c = 14;
                    break;
                }
                c = '\uffff';
                break;
            case 107:
                if (str.equals("k")) {
                    c = 15;
                    break;
                }
                c = '\uffff';
                break;
            case 109:
                if (str.equals("m")) {
                    c = 16;
                    break;
                }
                c = '\uffff';
                break;
            case 111:
                if (str.equals("o")) {
                    c = 17;
                    break;
                }
                c = '\uffff';
                break;
            case 113:
                if (str.equals("q")) {
                    c = 18;
                    break;
                }
                c = '\uffff';
                break;
            case 115:
                if (str.equals("s")) {
                    c = 19;
                    break;
                }
                c = '\uffff';
                break;
            case 117:
                if (str.equals("u")) {
                    c = 20;
                    break;
                }
                c = '\uffff';
                break;
            case 118:
                if (str.equals("v")) {
                    c = 21;
                    break;
                }
                c = '\uffff';
                break;
            case 119:
                if (str.equals("w")) {
                    c = 22;
                    break;
                }
                c = '\uffff';
                break;
            case 120:
                if (str.equals("x")) {
                    c = 23;
                    break;
                }
                c = '\uffff';
                break;
            case 122:
                if (str.equals("z")) {
                    c = 24;
                    break;
                }
                c = '\uffff';
                break;
            // Any other string, including empty or multi-letter codes, maps to 0xFFFF and leaves
            // every field unchanged.
            default:
                c = '\uffff';
                break;
        }
        switch (c) {
            case 0:
                this.autoVoiceEnabled = false;
                return;
            case 1:
                // Passing null data makes setPlaylist disable the playlist and empty playlistData.
                setPlaylist(false, (String) null);
                return;
            case 2:
                this.chatHistoryEnabled = false;
                return;
            case 3:
                this.mediaVoiceRxEnabled = false;
                return;
            case 4:
                this.interactiveEnabled = false;
                return;
            case 5:
                this.mobileEnabled = false;
                return;
            case 6:
                this.freeChatEnabled = false;
                return;
            case 7:
                this.persistentEnabled = false;
                return;
            case 8:
                this.textOnlyEnabled = false;
                return;
            case 9:
                this.showUserList = false;
                return;
            case 10:
                this.multiVoiceEnabled = false;
                return;
            case 11:
                try {
                    // Parsing the constant "0" always succeeds, so the bitrate ends at 0.
                    this.channelBitrate = Integer.parseInt("0");
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    this.channelBitrate = 0;
                    return;
                }
            case 12:
                this.closureEnabled = false;
                return;
            case 13:
                this.selfVoiceEnabled = false;
                // "0" parses to 0, so the self-voice value is cleared along with its flag.
                setSelfVoiceValue("0");
                return;
            case 14:
                // ArrayList.remove drops the first matching entry, and since setFlag never adds
                // duplicates that removes the user entirely; a user not in the list is ignored.
                if (this.chatOpUsers.contains(str2)) {
                    this.chatOpUsers.remove(str2);
                    return;
                }
                return;
            case 15:
                this.keyEnabled = false;
                // The key value is dropped together with the flag.
                this.keyValue = null;
                return;
            case 16:
                this.moderatedEnabled = false;
                return;
            case 17:
                // Same removal rule as for "g", applied to opUsers.
                if (this.opUsers.contains(str2)) {
                    this.opUsers.remove(str2);
                    return;
                }
                return;
            case 18:
                this.voiceRxEnabled = false;
                return;
            case 19:
                this.secretEnabled = false;
                return;
            case 20:
                this.voiceLimitEnabled = false;
                // As with "f", the limit value is parsed from "0" and becomes 0.
                setVoiceLimitValue("0");
                return;
            case 21:
                // Same removal rule, applied to voiceUsers.
                if (this.voiceUsers.contains(str2)) {
                    this.voiceUsers.remove(str2);
                    return;
                }
                return;
            case 22:
                // str2 is ignored; the owner simply becomes null.
                this.owner = null;
                return;
            case 23:
                try {
                    this.userTxBitrate = Integer.parseInt("0");
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    this.userTxBitrate = 0;
                    return;
                }
            case 24:
                this.audioOnlyEnabled = false;
                return;
            default:
                return;
        }
    }

    /**
     * Turns on the mode for code str, using the same letter-to-index mapping as clearFlag. For C,
     * f, k, u, w, X and x the argument str2 supplies the value: playlist data, a number, the key
     * or the owner. For g, o and v, str2 is the user to add, at most once. A bitrate argument that
     * is not a number gives 0. For f and u, a null or empty argument keeps the previous number,
     * and non-numeric text gives 0.
     */
    public void setFlag(String str, String str2) {
        str.hashCode();
        char c;
        // Same hash-to-letter mapping as in clearFlag.
        switch (str.hashCode()) {
            case 65:
                if (str.equals("A")) {
                    c = 0;
                    break;
                }
                c = '\uffff';
                break;
            case 67:
                if (str.equals("C")) {
                    c = 1;
                    break;
                }
                c = '\uffff';
                break;
            case 71:
                if (str.equals("G")) {
                    c = 2;
                    break;
                }
                c = '\uffff';
                break;
            case 72:
                if (str.equals("H")) {
                    c = 3;
                    break;
                }
                c = '\uffff';
                break;
            case 73:
                if (str.equals("I")) {
                    c = 4;
                    break;
                }
                c = '\uffff';
                break;
            case 77:
                if (str.equals("M")) {
                    c = 5;
                    break;
                }
                c = '\uffff';
                break;
            case 78:
                if (str.equals("N")) {
                    c = 6;
                    break;
                }
                c = '\uffff';
                break;
            case 80:
                if (str.equals("P")) {
                    c = 7;
                    break;
                }
                c = '\uffff';
                break;
            case 84:
                if (str.equals("T")) {
                    c = 8;
                    break;
                }
                c = '\uffff';
                break;
            case 85:
                if (str.equals("U")) {
                    c = 9;
                    break;
                }
                c = '\uffff';
                break;
            case 86:
                if (str.equals("V")) {
                    c = 10;
                    break;
                }
                c = '\uffff';
                break;
            case 88:
                if (str.equals("X")) {
                    c = 11;
                    break;
                }
                c = '\uffff';
                break;
            case 99:
                if (str.equals("c")) {
                    c = 12;
                    break;
                }
                c = '\uffff';
                break;
            case 102:
                if (str.equals("f")) {
                    c = 13;
                    break;
                }
                c = '\uffff';
                break;
            case 103:
                if (str.equals("g")) {
                    c = 14;
                    break;
                }
                c = '\uffff';
                break;
            case 107:
                if (str.equals("k")) {
                    c = 15;
                    break;
                }
                c = '\uffff';
                break;
            case 109:
                if (str.equals("m")) {
                    c = 16;
                    break;
                }
                c = '\uffff';
                break;
            case 111:
                if (str.equals("o")) {
                    c = 17;
                    break;
                }
                c = '\uffff';
                break;
            case 113:
                if (str.equals("q")) {
                    c = 18;
                    break;
                }
                c = '\uffff';
                break;
            case 115:
                if (str.equals("s")) {
                    c = 19;
                    break;
                }
                c = '\uffff';
                break;
            case 117:
                if (str.equals("u")) {
                    c = 20;
                    break;
                }
                c = '\uffff';
                break;
            case 118:
                if (str.equals("v")) {
                    c = 21;
                    break;
                }
                c = '\uffff';
                break;
            case 119:
                if (str.equals("w")) {
                    c = 22;
                    break;
                }
                c = '\uffff';
                break;
            case 120:
                if (str.equals("x")) {
                    c = 23;
                    break;
                }
                c = '\uffff';
                break;
            case 122:
                if (str.equals("z")) {
                    c = 24;
                    break;
                }
                c = '\uffff';
                break;
            default:
                c = '\uffff';
                break;
        }
        switch (c) {
            case 0:
                // Simple modes set the same booleans that clearFlag clears, under the same
                // letters.
                this.autoVoiceEnabled = true;
                return;
            case 1:
                // A null str2 leaves the playlist disabled with empty data; an empty str2 enables
                // it but keeps the earlier playlistData.
                setPlaylist(true, str2);
                return;
            case 2:
                this.chatHistoryEnabled = true;
                return;
            case 3:
                this.mediaVoiceRxEnabled = true;
                return;
            case 4:
                this.interactiveEnabled = true;
                return;
            case 5:
                this.mobileEnabled = true;
                return;
            case 6:
                this.freeChatEnabled = true;
                return;
            case 7:
                this.persistentEnabled = true;
                return;
            case 8:
                this.textOnlyEnabled = true;
                return;
            case 9:
                this.showUserList = true;
                return;
            case 10:
                this.multiVoiceEnabled = true;
                return;
            case 11:
                try {
                    // Example: "128" gives 128. "abc", "" or null throw NumberFormatException, and
                    // the catch stores 0.
                    this.channelBitrate = Integer.parseInt(str2);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    this.channelBitrate = 0;
                    return;
                }
            case 12:
                this.closureEnabled = true;
                return;
            case 13:
                this.selfVoiceEnabled = true;
                // The flag goes on even when str2 is null or empty, in which case selfVoiceValue
                // keeps its previous number.
                setSelfVoiceValue(str2);
                return;
            case 14:
                // The contains check keeps each user in the list at most once.
                if (!this.chatOpUsers.contains(str2)) {
                    this.chatOpUsers.add(str2);
                    return;
                }
                return;
            case 15:
                this.keyEnabled = true;
                // Any str2, null included, becomes the key while keyEnabled is set to true.
                this.keyValue = str2;
                return;
            case 16:
                this.moderatedEnabled = true;
                return;
            case 17:
                if (!this.opUsers.contains(str2)) {
                    this.opUsers.add(str2);
                    return;
                }
                return;
            case 18:
                this.voiceRxEnabled = true;
                return;
            case 19:
                this.secretEnabled = true;
                return;
            case 20:
                this.voiceLimitEnabled = true;
                // As with "f", a null or empty argument leaves voiceLimitValue at its previous
                // number.
                setVoiceLimitValue(str2);
                return;
            case 21:
                if (!this.voiceUsers.contains(str2)) {
                    this.voiceUsers.add(str2);
                    return;
                }
                return;
            case 22:
                // The owner is replaced outright, even by null.
                this.owner = str2;
                return;
            case 23:
                try {
                    this.userTxBitrate = Integer.parseInt(str2);
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    this.userTxBitrate = 0;
                    return;
                }
            case 24:
                this.audioOnlyEnabled = true;
                return;
            default:
                return;
        }
    }

    /**
     * reset creates the three user lists, so every method that reads them works right after
     * construction.
     */
    public ChannelSettings() {
        reset();
    }

    /**
     * Clears everything resetFields does, plus the channel name and the subscription state.
     */
    public void reset() {
        resetFields();
        this.channelName = null;
        this.subscriptionLoaded = false;
        this.subscriptionLevel = -1;
    }

    /**
     * Existing lists are cleared in place rather than replaced, so anyone holding a reference to
     * opUsers, chatOpUsers or voiceUsers sees them empty. Lists that are still null, as on the
     * first call from the constructor, are created.
     */
    public void resetFields() {
        List<String> list = this.opUsers;
        if (list == null) {
            this.opUsers = new ArrayList();
        } else {
            list.clear();
        }
        List<String> list2 = this.chatOpUsers;
        if (list2 == null) {
            this.chatOpUsers = new ArrayList();
        } else {
            list2.clear();
        }
        List<String> list3 = this.voiceUsers;
        if (list3 == null) {
            this.voiceUsers = new ArrayList();
        } else {
            list3.clear();
        }
        this.owner = null;
        this.mobileEnabled = false;
        this.moderatedEnabled = false;
        this.audioOnlyEnabled = false;
        this.autoVoiceEnabled = false;
        this.secretEnabled = false;
        this.keyEnabled = false;
        this.keyValue = null;
        this.playlistEnabled = false;
        this.playlistData = "";
        this.persistentEnabled = false;
        this.notificationEnabled = false;
        this.notificationPeriod = -1;
        this.textOnlyEnabled = false;
        this.selfVoiceEnabled = false;
        this.selfVoiceValue = 0;
        this.voiceRxEnabled = false;
        this.showUserList = false;
        this.chatHistoryEnabled = false;
        this.reservedToggle = false;
        this.reservedLevel = 0;
        this.multiVoiceEnabled = false;
        this.voiceLimitEnabled = false;
        this.voiceLimitValue = 0;
        this.reservedFlag = false;
        this.updatedAt = 0;
        this.reservedCount = 0;
        this.mediaVoiceRxEnabled = false;
        this.interactiveEnabled = false;
        this.closureEnabled = false;
        this.freeChatEnabled = false;
        this.channelBitrate = 0;
        this.userTxBitrate = 0;
    }

    /**
     * Writes each field on its own debug line under tag str, and only when AppController.DEBUG is
     * set. A null channel name prints as empty, and the list lines need the non-null lists that
     * construction guarantees.
     */
    public void logAll(String str) {
        if (AppController.DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append("channel: ");
            String str2 = this.channelName;
            if (str2 == null) {
                str2 = "";
            }
            sb.append(str2);
            Log.d(str, sb.toString());
            Log.d(str, "opUsers: " + this.opUsers.toString());
            Log.d(str, "chatOpUsers: " + this.chatOpUsers.toString());
            Log.d(str, "voiceUsers: " + this.voiceUsers.toString());
            Log.d(str, "owner: " + this.owner);
            Log.d(str, "mobileEnabled: " + this.mobileEnabled);
            Log.d(str, "keyEnabled: " + this.keyEnabled);
            // the channel key itself is not written to the log
            Log.d(str, "keyValue: " + (this.keyValue == null ? null : "***"));
            Log.d(str, "secretEnabled: " + this.secretEnabled);
            Log.d(str, "audioOnlyEnabled: " + this.audioOnlyEnabled);
            Log.d(str, "autoVoiceEnabled: " + this.autoVoiceEnabled);
            Log.d(str, "persistentEnabled: " + this.persistentEnabled);
            Log.d(str, "moderatedEnabled: " + this.moderatedEnabled);
            Log.d(str, "notificationEnabled: " + this.notificationEnabled);
            Log.d(str, "notificationPeriod: " + this.notificationPeriod);
            Log.d(str, "textOnlyEnabled: " + this.textOnlyEnabled);
            Log.d(str, "selfVoiceEnabled: " + this.selfVoiceEnabled);
            Log.d(str, "selfVoiceValue: " + this.selfVoiceValue);
            Log.d(str, "voiceRxEnabled: " + this.voiceRxEnabled);
            Log.d(str, "showUserList: " + this.showUserList);
            Log.d(str, "chatHistoryEnabled: " + this.chatHistoryEnabled);
            Log.d(str, "multiVoiceEnabled: " + this.multiVoiceEnabled);
            Log.d(str, "voiceLimitEnabled: " + this.voiceLimitEnabled);
            Log.d(str, "voiceLimitValue: " + this.voiceLimitValue);
            Log.d(str, "mediaVoiceRxEnabled: " + this.mediaVoiceRxEnabled);
            Log.d(str, "interactiveEnabled: " + this.interactiveEnabled);
            Log.d(str, "freeChatEnabled: " + this.freeChatEnabled);
            Log.d(str, "closureEnabled: " + this.closureEnabled);
            Log.d(str, "channelBitrate: " + this.channelBitrate);
            Log.d(str, "userTxBitrate: " + this.userTxBitrate);
            Log.d(str, "playlistEnabled: " + this.playlistEnabled);
            Log.d(str, "playlistData: " + this.playlistData);
        }
    }

    /**
     * Leaves selfVoiceValue unchanged for null or empty input. Otherwise "3" gives 3, and text
     * that is not a number, such as "high", gives 0.
     */
    public final void setSelfVoiceValue(String str) {
        if (str != null && !str.isEmpty()) {
            try {
                this.selfVoiceValue = Integer.parseInt(str);
            } catch (Exception e) {
                e.printStackTrace();
                this.selfVoiceValue = 0;
            }
        }
    }

    /**
     * Same rules as setSelfVoiceValue, applied to voiceLimitValue.
     */
    public void setVoiceLimitValue(String str) {
        if (str != null && !str.isEmpty()) {
            try {
                this.voiceLimitValue = Integer.parseInt(str);
            } catch (Exception e) {
                e.printStackTrace();
                this.voiceLimitValue = 0;
            }
        }
    }

    /**
     * Null data means off: the flag is cleared and the data emptied whatever enabled says.
     * Otherwise the flag follows enabled, and only non-empty data replaces playlistData, so
     * setPlaylist(false, "") disables the playlist but keeps the old data.
     */
    public final void setPlaylist(boolean enabled, String data) {
        if (data == null) {
            this.playlistEnabled = false;
            this.playlistData = "";
            return;
        }
        this.playlistEnabled = enabled;
        if (!data.isEmpty()) {
            this.playlistData = data;
        }
    }
}
