/*
 * Describes one entry of a channel or user list with display and state flags. Items sort by key
 * and are equal when their keys match regardless of case, and isDeletable decides whether the
 * entry may be removed.
 */
package app.model;

import app.call.audio.AppController;

public class ChannelListItem implements Comparable {
    public int count;
    public String displayName;
    public boolean expanded;
    public boolean hidden;
    public String key;
    public boolean loading;
    public boolean locked;
    public boolean muted;
    public int order;
    public int level;
    public boolean selected;
    public String subtitle;
    public boolean visible;
    public boolean unread;
    public boolean starred;
    public long timestamp;
    public String tag = "";
    public String avatarUrl;
    // online, as the server last told
    public boolean status;
    public int priority;
    public boolean subscriber;

    public ChannelListItem(String str) {
        this.key = str;
    }

    @Override
    public int compareTo(Object obj) {
        return this.key.compareTo(((ChannelListItem) obj).key);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ChannelListItem) && this.key.equalsIgnoreCase(((ChannelListItem) obj).key);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    /**
     * Deletable only when the entry is not locked, settings.isTvTuner is false, and displayName or
     * subtitle is null or empty. An entry with both a non-empty displayName and a non-empty
     * subtitle is kept.
     */
    public boolean isDeletable() {
        if (this.locked) {
            return false;
        }
        if (AppController.instance.settings.isTvTuner) {
            return false;
        }
        String str = this.displayName;
        if (str != null && !str.isEmpty()) {
            String str2 = this.subtitle;
            if (str2 != null && !str2.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
