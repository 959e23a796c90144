/*
 * Names network connection kinds; toString returns each kind's lowercase value string.
 */
package app.util;

public enum NetworkType {
    OTHER("other"),
    WIFI("wifi"),
    MOBILE("mobile"),
    OFFLINE("offline");

    public final String value;

    NetworkType(String value) {
        this.value = value;

    }

    @Override
    public String toString() {
        return value;
    }
}
