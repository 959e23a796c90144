package tv.ip.myheart.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in for the device's "checkcpu" native library, which is not here: this reports the CPU family
// that the JVM runs on (Android NDK cpu-features numbering: 2 x86, 4 arm64). tv.ip.myheart is
// instrumented (robolectric.properties), so System.loadLibrary is a no-op there.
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
