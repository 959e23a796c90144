package tv.ip.myheart.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in for the device under Robolectric: the "checkcpu" native library is not here, so this
// reports the CPU family that the JVM runs on (Android NDK cpu-features numbering: 2 x86, 4 arm64).
// tv.ip.myheart is instrumented (robolectric.properties), so System.loadLibrary is a no-op there and
// MyEngine's natives return their default values: a plain engine stand-in that does nothing.
@Implements(CheckCpu.class)
public class ShadowCheckCpu {

    @Implementation
    protected int getcpufamily() {
        return System.getProperty("os.arch").contains("aarch64") ? 4 : 2;
    }

    @Implementation
    protected int getcpufeatures() {
        return 0;
    }
}
