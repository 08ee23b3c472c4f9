/*
 * Nests a subclass of m, so m's native static method can also be called as
 * NativeBridges.NativeHandle.a.
 */
package app.jni;

public class NativeBridges {

    public static class NativeHandle extends m {

    }
}
