package app.model;

/**
 * Represents a group.
 */
public class GroupInfo  {

    /** The name of the group. */
    public String name;

    /** The topic associated with the group. */
    public String topic;

    /** The description of the group. */
    public String description = null;

    /** The avatar URL of the group. */
    public String avatarUrl;

    /** Indicates if the current user is admin. */
    public boolean isAdmin;

    /** Indicates if the group is muted. */
    public boolean isMuted;

    /** Indicates if the group is locked. */
    public boolean isLocked;

    /** Indicates if the group is public. */
    public boolean isPublic;

    /** Indicates if the group is archived. */
    public boolean isArchived;

    /** Indicates if the group is hidden. */
    public boolean isHidden;

    /**
     * Returns the description of the group. If the description is not set, an
     * empty string is returned.
     *
     * @return The description of the group or `""`.
     */
    public String getDescription() {
        // Callers get "" rather than null, so the description can be displayed or compared without
        // a null check.
        return description == null ? "" : description;
    }
}
