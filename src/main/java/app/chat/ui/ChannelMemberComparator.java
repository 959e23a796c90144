/*
 * Orders User objects for a channel member list: first by kind and the verified flag, then by
 * display name ignoring case. Because it is a raw Comparator, both arguments are cast to User.
 */
package app.chat.ui;

import java.util.Comparator;

import app.model.User;

/**
 * Compare function for sorting the channel members list.
 */
public class ChannelMemberComparator implements Comparator {
    // rank 1 first, then verified users, then rank 4; rank 3 goes last, then by display name
    @Override
    public int compare(final Object a, final Object b) {
        // Passing anything other than a User throws ClassCastException here.
        User user1 = (User) a;
        User user2 = (User) b;
        if (user1.kind == 1 &&
                user2.kind != 1) {
            return -1;
        } else if (user2.kind == 1 &&
                    user1.kind != 1) {
            return 1;
        } else if (user1.verified &&
                    !user2.verified) {
            return -1;
        } else if (user2.verified && !user1.verified) {
            return 1;
        } else if (user1.kind == 4 && user2.kind != 4) {
            return -1;
        } else if (user1.kind != 4 && user2.kind == 4) {
            return 1;
        } else if (user1.kind != 3 && user2.kind == 3) {
            return -1;
        } else if (user1.kind == 3 && user2.kind != 3) {
            return 1;
        } else if (user1.getDisplayName() == null) {
                return user2.getDisplayName() == null ? 0 : -1;
        } else if (user2.getDisplayName() == null) {
            return 1;
        } else {
            // Lowercasing makes the order ignore case, so "alice" sorts before "Bob".
            return user1.getDisplayName().toLowerCase().compareTo(user2.getDisplayName().toLowerCase());
        }
    }

    /**
     * The fragment argument is not used.
     */
    public ChannelMemberComparator(FriendsListFragment fragment) {}
}
