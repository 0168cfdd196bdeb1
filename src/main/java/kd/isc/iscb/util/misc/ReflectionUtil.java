/*
 * Loads a class by name, trying two class loaders in turn and turning failure into
 * IscBizException. The context loader of the calling thread goes first, then the loader of
 * ReflectionUtil itself. A name the first loader cannot find falls through to the second.
 */
package kd.isc.iscb.util.misc;

import kd.isc.iscb.util.except.IscBizException;

/**
 * Reflection helpers.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * Loads a class by name, first through the thread's context class loader and then through the
     * loader of this class. A class that cannot be found raises IscBizException.
     */
    public static Class<?> getClass(String className) {
        // A null or blank name is rejected before any loader is asked.
        if (className == null || className.trim().isEmpty()) {
            throw new IscBizException("Class name is empty.");
        }
        String name = className.trim();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                // true initializes the class at once, running its static initializers; an error
                // they throw is not caught here.
                return Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                // tried again below with this class's loader
            }
        }
        try {
            // The one-argument form uses the loader of the calling class, here ReflectionUtil's.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IscBizException("Class not found: " + name, e);
        }
    }
}
