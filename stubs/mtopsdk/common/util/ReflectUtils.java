/* Stand-in for the mtopsdk reflection helpers: failures give null. */
package mtopsdk.common.util;

import java.lang.reflect.Field;

public class ReflectUtils {

    private static final String TAG = "ReflectUtils";

    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] types, Object[] args) {
        try {
            return Class.forName(className).getMethod(methodName, types).invoke(null, args);
        } catch (Exception e) {
            TBSdkLog.e(TAG, "invokeStaticMethod " + className + "." + methodName, e);
            return null;
        }
    }

    public static Object getField(Object obj, String name) {
        try {
            Field field = obj.getClass().getField(name);
            return field.get(obj);
        } catch (Exception e) {
            TBSdkLog.e(TAG, "getField " + name, e);
            return null;
        }
    }
}
