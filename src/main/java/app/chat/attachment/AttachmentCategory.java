package app.chat.attachment;

import android.content.Context;

/**
 * Attachment category. Sorted by descending sort order, then by name.
 *
 * @see #compareTo(Object) 
 */
public class AttachmentCategory implements Comparable {

    /**
     * Category name, used when no localized name exists.
     */
    public String name;
    /**
     * Category key, used to look up the localized name {@code cat_name_<key>}.
     */
    public String key;
    public String type;
    public boolean custom;
    public boolean system;
    public boolean locked;
    public boolean visible;

    /**
     * Sort order: higher values come first.
     */
    public int sortOrder;

    /**
     * Compare item category for sorting.
     * @param item comparison item
     * @return integer result operation.
     */
    @Override
    public int compareTo(Object item) {
        // Any argument that is not an AttachmentCategory throws ClassCastException.
        AttachmentCategory o = (AttachmentCategory) item;
        // Comparing with < and > instead of subtracting cannot overflow int. Example: sort orders
        // 5 and 2 give -1, so 5 comes first. Equal orders fall back to case-sensitive name order.
        return sortOrder > o.sortOrder? -1 : sortOrder < o.sortOrder? 1 : name.compareTo(o.name);
    }

    /**
     * Localized name of the category, or its name if no string resource exists.
     * @param ctx context providing resources access.
     */
    public String getLocalizedName(Context ctx) {

        try {
            // A null key makes concat throw; the catch below then returns name.
            String stringKey = "cat_name_".concat(key);
            int id = ctx.getResources().getIdentifier(stringKey, "string", ctx.getPackageName());
            // getIdentifier returns 0 when no such string exists.
            return id == 0? name : ctx.getString(id);
        } catch (Exception ignored) {
        }
        return name;
    }

    public AttachmentCategory() {
        this.locked = false;
    }

    /**
     * @param key key of the category to create.
     * @param name name of the category to create.
     */
    public AttachmentCategory(String key, String name) {
        // A null name is stored as "", so the name tie-break in compareTo works for this
        // constructor.
        this.name = name == null? "" : name;
        this.key = key;
        this.locked = false;
    }
}
