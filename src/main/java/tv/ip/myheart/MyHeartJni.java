/*
 * Picks and loads the native library that matches the device's CPU once, when the class is first
 * used, and records the outcome in static fields. CheckCpu reports a CPU family number and a
 * feature bit mask. The family picks a branch, and the mask is logged bit by bit; on 32-bit ARM
 * the mask also chooses between two builds. A failure sets nativeLoadFailed to 1 instead of
 * throwing, so the class still initializes. Each construction records the new object in instance,
 * and testjni is the only native entry point.
 */
package tv.ip.myheart;

import android.util.Log;

import tv.ip.myheart.core.CheckCpu;

public class MyHeartJni {
    private static final String TAG = "MyHeartJni";

    // last created instance
    public static MyHeartJni instance;

    /**
     * 0 means no failure was seen. It becomes 1 when CheckCpu or loadLibrary throws, or when the
     * family is 3, 5, 6 or matches no branch.
     */
    public static int nativeLoadFailed = 0;
    /**
     * Stays UNKNOWN when CheckCpu fails or the family is unknown. On family 1 it also stays
     * UNKNOWN when the ARMv7 bit is clear or the load throws.
     */
    public static String cpuAbi = "UNKNOWN";

    static {
        // Both start at 0, so if CheckCpu throws, family 0 matches no branch and the final else
        // marks the load as failed.
        int cpufamily = 0;
        int cpufeatures = 0;
        try {
            CheckCpu checker = new CheckCpu();
            cpufamily = checker.getcpufamily();
            cpufeatures = checker.getcpufeatures();
        } catch (UnsatisfiedLinkError ule) {
            nativeLoadFailed = 1;
            Log.e(TAG, "native library is missing // re-install the application...");
            ule.printStackTrace();
        } catch(Exception ex){
            nativeLoadFailed = 1;
            Log.e(TAG, "problem loading checkcpu.so?");
            ex.printStackTrace();
        }
        // x86
        if(2 == cpufamily) {
            Log.i(TAG, "CPU feature: " + cpufeatures);
            // Each feature is one bit of the mask. For example, cpufeatures 5 (binary 101) logs
            // SSSE3 and MOVBE but not POPCNT.
            if (1 == (cpufeatures & 1))
                Log.i(TAG, "CPU feature: ANDROID_CPU_X86_FEATURE_SSSE3");
            if (2 == (cpufeatures & 2))
                Log.i(TAG, "CPU feature: ANDROID_CPU_X86_FEATURE_POPCNT");
            if (4 == (cpufeatures & 4))
                Log.i(TAG, "CPU feature: ANDROID_CPU_X86_FEATURE_MOVBE");
            // cpuAbi is set before the load, so it reads X86 even if loadLibrary then fails. The
            // family 1 branch sets it only after a load succeeds.
            cpuAbi = "X86";
            try {
                System.loadLibrary("myheart-x86");
            } catch (UnsatisfiedLinkError ule) {
                Log.i("AmsipTask", "native library is missing // re-install the application...");
                ule.printStackTrace();
                nativeLoadFailed = 1;
            } catch (Exception ex) {
                Log.i("AmsipTask", "problem loading x86 myheart?");
                nativeLoadFailed = 1;
                ex.printStackTrace();
            }
        }
        // families without a bundled library are marked as failed
        else if(3 == cpufamily) {
            cpuAbi = "MIPS";
            nativeLoadFailed = 1;
        }
        // arm64
        else if(4 == cpufamily) {
            Log.i(TAG, "CPU feature: " + cpufeatures);
            if (1 == (cpufeatures & 1))
                Log.i(TAG, "CPU feature: ANDROID_CPU_ARM64_FEATURE_FP");
            if (2 == (cpufeatures & 2))
                Log.i(TAG, "CPU feature: ANDROID_CPU_ARM64_FEATURE_ASIMD");
            if (4 == (cpufeatures & 4))
                Log.i(TAG, "CPU feature: ANDROID_CPU_ARM64_FEATURE_AES");
            cpuAbi = "ARMv8a";
            try {
                System.loadLibrary("myheart-v8a");
                Log.d(TAG, "loadLibrary: myheart-v8a");
            } catch (UnsatisfiedLinkError ule) {
                Log.e(TAG, "native library is missing // re-install the application...");
                ule.printStackTrace();
                nativeLoadFailed = 1;
            } catch (Exception ex) {
                Log.e(TAG, "problem loading arm myheart?");
                nativeLoadFailed = 1;
                ex.printStackTrace();
            }
        }
        else if(5 == cpufamily) {
            cpuAbi = "X86_64";
            nativeLoadFailed = 1;
        }
        else if(6 == cpufamily) {
            cpuAbi = "MIPS64";
            nativeLoadFailed = 1;
        }
        // arm
        else if(1 == cpufamily) {
            Log.i(TAG, "CPU feature: " + cpufeatures);
            // Example: cpufeatures 5 sets bits 1 and 4, so armv7a and withneon are both true and
            // myheart-v7a-neon is loaded. A value of 1 loads myheart-v7a, and an even value loads
            // nothing.
            boolean armv7a = (1 == (cpufeatures & 1));
            if (armv7a)
                Log.i(TAG, "CPU feature: ANDROID_CPU_ARM_FEATURE_ARMv7");
            if (2 == (cpufeatures & 2))
                Log.i(TAG, "CPU feature: ANDROID_CPU_ARM_FEATURE_VFPv3");
            boolean withneon = (4 == (cpufeatures & 4));
            if (withneon)
                Log.i(TAG, "CPU feature: ANDROID_CPU_ARM_FEATURE_NEON");
            try {
                if (armv7a) {
                    if (withneon) {
                        System.loadLibrary("myheart-v7a-neon");
                        Log.d(TAG, "loadLibrary: myheart-v7a-neon");
                        cpuAbi = "ARMv7a-neon";
                    } else {
                        System.loadLibrary("myheart-v7a");
                        Log.d(TAG, "loadLibrary: myheart-v7a");
                        cpuAbi = "ARMv7a";
                    }
                } else {
                    Log.e(TAG, "Not armv7a");
                }
            } catch (UnsatisfiedLinkError ule) {
                Log.e(TAG, "native library is missing // re-install the application...");
                ule.printStackTrace();
                nativeLoadFailed = 1;
            } catch (Exception ex) {
                Log.e(TAG, "problem loading arm myheart?");
                nativeLoadFailed = 1;
                ex.printStackTrace();
            }
        }
        else {
            nativeLoadFailed = 1;
        }
    }

    /**
     * Each construction overwrites the static field, so instance always refers to the most
     * recently built object.
     */
    public MyHeartJni() {
        // keep an instance
        instance = this;
    }

    /**
     * Bound to whichever library the static block loaded. If none was loaded, calling it throws
     * UnsatisfiedLinkError.
     */
    public native String testjni(String cstuffstr);

}
