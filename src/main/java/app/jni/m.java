package app.jni;

// Class, package and method names are bound by the native library.
public class m {

    /**
     * Parameter names may change; native binding uses only the name and parameter types.
     */
    public static native Object a(
        int entityId, int componentId, long fieldId, String methodName, Object arguments);
}
