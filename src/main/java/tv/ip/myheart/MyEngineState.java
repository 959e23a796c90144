package tv.ip.myheart;

public enum MyEngineState {
    MY_ENGINE_STOPPED,         // not started or stopped
    MY_ENGINE_TERMINATED,      // engine has been terminated
    MY_ENGINE_CONNECTING,      // connecting in course
    MY_ENGINE_AUTHENTICATING,  // waiting login information
    MY_ENGINE_STARTED;			// engine is started and operational

    /**
     * Unknown codes fall back to MY_ENGINE_STOPPED. The codes follow declaration order, so
     * reordering the constants requires editing this switch.
     */
    public static MyEngineState fromInt(int x) {
        switch (x) {
            case 0:
                return MY_ENGINE_STOPPED;
            case 1:
                return MY_ENGINE_TERMINATED;
            case 2:
                return MY_ENGINE_CONNECTING;
            case 3:
                return MY_ENGINE_AUTHENTICATING;
            case 4:
                return MY_ENGINE_STARTED;
        }
        return MY_ENGINE_STOPPED;
    }

}
