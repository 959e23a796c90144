package app.util;

// Tabs of the main screen; the id is the one saved as "last_tab_key"
public enum TabType {
    CHANNELS(0), CHAT(1), FRIENDS(2), CLASSES(3), EXTRA(4);

    public final int id;

    TabType(int id) {
        this.id = id;
    }

    /**
     * A null or unknown saved id falls back to CHANNELS, so this never returns null.
     */
    public static TabType fromId(Integer id) {
        for (TabType t : values()) {
            if (id != null && t.id == id) {
                return t;
            }
        }

        return CHANNELS;
    }
}
