package app.vire;

import java.lang.reflect.Method;

/**
 * Task callback that drives the wrapped Runnable through static methods of a
 * helper class that are looked up by reflection.
 */
public final class ReflectiveRunnable implements TaskCallback {
    /** The wrapped Runnable. */
    private Runnable target;

    public ReflectiveRunnable(Runnable runnable) {
        this.target = runnable;
    }

    @Override
    public final void run(int dispatchType) throws Throwable {
        Runnable self = this.target;
        Object targetId;
        try {
            Method m1 = ReflectionHelper.loadClass("o.\u5ec5").getDeclaredMethod("\u9ded", ReflectionHelper.loadClass("o.\u5ec5"));
            targetId = m1.invoke(null, self);
        } catch (Throwable e) {
            // invoke wraps an exception thrown inside the called method in
            // InvocationTargetException; getCause unwraps it so the caller sees the original
            // exception. The same pattern repeats after every reflective call below.
            throw e.getCause();
        }
        try {
            Method m2 = ReflectionHelper.loadClass("o.\u5ec5").getDeclaredMethod("\u9ded", ReflectionHelper.loadClass("o.\u5ec5"), String.class);
            m2.invoke(null, self, targetId);
        } catch (Throwable e) {
            throw e.getCause();
        }
        try {
            Method m3 = ReflectionHelper.loadClass("o.\u5ec5").getDeclaredMethod("\u6aef", ReflectionHelper.loadClass("o.\u5ec5"));
            m3.invoke(null, self);
        } catch (Throwable e) {
            throw e.getCause();
        }
    }

    @Override
    public final void dispatch(int dispatchType) throws Throwable {
        // Dispatch type 291 makes this method a no-op; every other type takes the path below.
        if (dispatchType != 291) {
            Runnable self = this.target;
            Object firstToken;
            try {
                Method m1 = ReflectionHelper.loadClass("o.\u5ec5").getDeclaredMethod("\u02ee\u0348", ReflectionHelper.loadClass("o.\u5ec5"));
                firstToken = m1.invoke(null, self);
            } catch (Throwable e) {
                throw e.getCause();
            }
            // When the stored token already equals the marker, the comparison below is skipped and
            // control goes straight to the copy-and-finish steps.
            if (!"first_disallow".equals(firstToken)) {
                String currentMonitor;
                try {
                    Method m2 = ReflectionHelper.loadClass("o.\u5ec5").getDeclaredMethod("\u0203", ReflectionHelper.loadClass("o.\u5ec5"));
                    currentMonitor = (String) m2.invoke(null, self);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                Object activeToken;
                try {
                    // getMethod finds only public methods, unlike the getDeclaredMethod calls
                    // above, which find any method declared on the class itself.
                    Method m3 = ReflectionHelper.loadClass("o.\u5ec5").getMethod("\u02ee\u0348", ReflectionHelper.loadClass("o.\u5ec5"));
                    activeToken = m3.invoke(null, self);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                // If the two values differ, the marker and a long obtained from a no-argument
                // static method are recorded, and the method returns without the finishing call.
                if (!currentMonitor.equals(activeToken)) {
                    // Store the "first_disallow" marker and a long value, then stop
                    try {
                        Method m4 = ReflectionHelper.loadClass("o.\u5ec5").getMethod("\u9ded", ReflectionHelper.loadClass("o.\u5ec5"), String.class);
                        m4.invoke(null, self, "first_disallow");
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    long now;
                    try {
                        Method m5 = ReflectionHelper.loadClass("o.\u5ec5").getDeclaredMethod("\u02ee\u0348");
                        now = (Long) m5.invoke(null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    try {
                        Method m6 = ReflectionHelper.loadClass("o.\u5ec5").getDeclaredMethod("\u9ded", ReflectionHelper.loadClass("o.\u5ec5"), long.class);
                        m6.invoke(null, self, now);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    return;
                }
            }

            // Reached when the marker was already stored or the two values matched: the current
            // value is written through the String-taking method, then the finishing method runs.
            Object activeToken2;
            try {
                Method m7 = ReflectionHelper.loadClass("o.\u5ec5").getMethod("\u0203", ReflectionHelper.loadClass("o.\u5ec5"));
                activeToken2 = m7.invoke(null, self);
            } catch (Throwable e) {
                throw e.getCause();
            }
            try {
                Method m8 = ReflectionHelper.loadClass("o.\u5ec5").getMethod("\u9ded", ReflectionHelper.loadClass("o.\u5ec5"), String.class);
                m8.invoke(null, self, activeToken2);
            } catch (Throwable e) {
                throw e.getCause();
            }
            try {
                Method m9 = ReflectionHelper.loadClass("o.\u5ec5").getMethod("\u6aef", ReflectionHelper.loadClass("o.\u5ec5"));
                m9.invoke(null, self);
            } catch (Throwable e) {
                throw e.getCause();
            }
        }
    }

    /** Does nothing. */
    @Override
    public final void onCancel(int dispatchType) {
    }
}
