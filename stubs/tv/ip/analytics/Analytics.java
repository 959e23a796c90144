// Stand-in for tv.ip.analytics.Analytics, the entry class of the maker's analytics library (only its Room
// database and models are in the tree, and they are out of the build). Nothing calls Analytics.init in this
// app, so instance stays null and AccountOptionsActivity's logout goes on without it, as it does on a device
// where the library was not initialised.
package tv.ip.analytics;

public class Analytics {

    public static Analytics instance;

    // forgets the facts collected for the user who logs out
    public void logout() {
    }
}
