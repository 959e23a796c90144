package tv.ip.myheart.core;

// Reads the CPU family and features (Android NDK cpu-features) from the "checkcpu" native library,
// so that MyHeartJni can pick the build of the native engine that suits the device.
public class CheckCpu {

    static {
        // Loaded once, when the class is first used; a missing library throws
        // UnsatisfiedLinkError.
        System.loadLibrary("checkcpu");
    }

    public native int getcpufamily();

    public native int getcpufeatures();
}
