package app.model;

// The data network in use: mobile or not, whether its operator is known, and the operator (mcc/mnc)
public class NetworkState {
    public boolean isMobile;
    public boolean trustable;
    public int mcc;
    public int mnc;

    /**
     * All fields default to false and 0.
     */
    public NetworkState() {
    }

    public NetworkState(boolean isMobile, boolean trustable, int mcc, int mnc) {
        this.isMobile = isMobile;
        this.trustable = trustable;
        this.mcc = mcc;
        this.mnc = mnc;
    }
}
