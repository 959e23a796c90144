/*
 * Sorts users by display name, ignoring case, with null names first and two null names equal. Both
 * arguments are cast to User, so any other type throws ClassCastException. The constructor
 * argument is not used.
 */
package app.chat.ui;

import java.util.Comparator;

import app.model.Contact;
import app.model.User;

public class MemberNameComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        Contact u1 = (User) lhs;
        Contact u2 = (User) rhs;
        if(u1.getDisplayName() != null && u2.getDisplayName() != null) {
            return u1.getDisplayName().toLowerCase().compareTo
                    (u2.getDisplayName().toLowerCase());
        } else if(u1.getDisplayName() == null) {
            return u2.getDisplayName() == null ? 0 : -1;
        } else if(u2.getDisplayName() == null) {
            return 1;
        }
        return 0;
    }

    public MemberNameComparator(FriendsListFragment.ContactsLoadTask adapter) {}
}
