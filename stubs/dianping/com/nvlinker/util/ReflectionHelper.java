// Stand-in for the linker's ReflectionHelper (dianping.com.nvlinker.util): invokeStatic does its
// real work.
package dianping.com.nvlinker.util;

import java.lang.reflect.Method;

public final class ReflectionHelper {

    /**
     * Calls a static method by class and method name; null when the class or method is missing
     * or the call fails.
     */
    public static Object invokeStatic(String className, String methodName, Class[] parameterTypes, Object[] args) {
        try {
            Method method = Class.forName(className).getDeclaredMethod(methodName,
                    parameterTypes == null ? new Class[0] : parameterTypes);
            method.setAccessible(true);
            return method.invoke(null, args == null ? new Object[0] : args);
        } catch (Throwable e) {
            return null;
        }
    }
}
