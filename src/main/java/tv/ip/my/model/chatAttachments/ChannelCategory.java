/*
 * Describes a channel category with display flags and a priority. It resolves its label through an
 * Android string resource named after the category, and orders categories by descending priority
 * and then by name.
 */
package tv.ip.my.model.chatAttachments;

import android.content.Context;
import android.support.annotation.NonNull;

public class ChannelCategory implements Comparable<ChannelCategory> {

    private String id;
    private String name;
    private String iconId;
    private boolean primary;
    private int priority;
    private boolean featured;
    private boolean activity;

    private boolean selected = false;

    public ChannelCategory() {

    }

    public ChannelCategory(String id, String name) {
        // A null name becomes the empty string, so getResName and compareTo do not throw on this
        // object's name.
        this.name = name != null ? name : "";
        this.id = id;
        this.selected = false;
    }

    private String getResName() {
        // Resource names cannot contain hyphens, so "sports-news" maps to the identifier
        // sports_news.
        return name.replace("-", "_");
    }

    public String getLocalizedName(Context context) {
        try {

            // getIdentifier returns 0 when no such string exists, and getString(0) then throws, so
            // the catch falls back to the raw name.
            int idR = context.getResources()
                    .getIdentifier(getResName(), "string", context.getPackageName());
            return context.getString(idR);

        } catch (Exception ignored) {
            return name;
        }
    }

    public String getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isActivity() {
        return activity;
    }

    public void setActivity(boolean activity) {
        this.activity = activity;
    }

    @Override
    public int compareTo(@NonNull ChannelCategory another) {
        // Higher priority sorts first, so priority 5 against 2 returns -1. Equal priorities fall
        // back to case-sensitive name order.
        if(getPriority() > another.getPriority())
            return -1;
        else if(getPriority() < another.getPriority())
            return 1;

        return this.name.compareTo(another.name);
    }
}
