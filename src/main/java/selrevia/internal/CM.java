/*
 * Loads native library ncc at class load and declares one native method taking four strings.
 */
package selrevia.internal;

public abstract class CM {
    static {
        System.loadLibrary("ncc");
    }

    public static native String cs(String enc, String tech, String ks, String key);
}
