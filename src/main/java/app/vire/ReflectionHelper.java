/*
 * Both methods load through the loader that defined this class. forName also runs the class's
 * static initializers, while loadClass leaves the class uninitialized until it is first used.
 */
package app.vire;

/**
 * Loads the classes that are called by name.
 */
public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    /** Loads and initializes the named class. */
    public static Class<?> forName(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    /** Loads the named class through this class's loader. */
    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        return ReflectionHelper.class.getClassLoader().loadClass(name);
    }
}
