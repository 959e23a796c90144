package app.model;

import app.call.audio.AppController;

/**
 * Represents a contact, which can be either a 1:1 conversation, a topic, a
 * user, or a multi-user group.
 */
public class Contact {

    /** The nickname or identifier of the contact. */
    public String nick;

    /** The display name of the contact. */
    public String name;

    /** The identifier of the avatar used by the contact. */
    public String avatarId;

    /** Whether the contact is a group. */
    public boolean isGroup;

    public boolean pinned;

    /** The kind of the contact. */
    public int kind;

    /** The last time the contact was updated. */
    public long lastUpdate;

    /**
     * Returns the display name for the contact. For a non-group contact the
     * nickname is returned while the user list is shown, the name otherwise.
     *
     * @return The display name for the contact.
     */
    public String getDisplayName() {
        // Groups always show name. A user shows nick while showUserList is on, and name otherwise,
        // which may be null.
        return (isGroup|| !AppController.instance.settings.showUserList) ? name: nick;
    }

    /**
     * Returns the last update time shifted by the configured time offset.
     *
     * @return The sort order of the contact.
     */
    public long getSortKey() {
        // Uses the same adjusted clock as CallRequest.getServerTime, e.g. lastUpdate 1000 with
        // serverTimeDiff -200 gives 800.
        return lastUpdate + AppController.instance.settings.serverTimeDiff;
    }
}
