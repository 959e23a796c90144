/*
 * Sorts users by display name, ignoring case.
 */
package app.ui.listeners;

import java.util.Comparator;

import app.model.Contact;
import app.model.User;
import tv.ip.my.activities.MyUserListActivity;

public class UserNameComparator implements Comparator {

    public UserNameComparator(MyUserListActivity activity) {
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // Both arguments must be User instances, or the cast throws ClassCastException.
        Contact o1 = (User) lhs;
        Contact o2 = (User) rhs;
        // Lowercases with the default locale; a null display name throws NullPointerException.
        return o1.getDisplayName().toLowerCase().compareTo(o2.getDisplayName().toLowerCase());
    }
}
