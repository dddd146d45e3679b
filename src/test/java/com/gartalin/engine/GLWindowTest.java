/*
 * Tests of VireGLWindow embedded in a plain Activity through the vire_second_window layout. The
 * licence check is answered by LicenceServerStub, bound through the shadow package manager, and
 * its outcome is read back from the "vire_licence" preferences. They cover the window's attach and
 * detach cycle, counted through ShadowVireJNI, the parsing of its config string, and the case
 * where no licence service exists.
 */
package com.gartalin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import app.vire.EngineSurfaceView;
import app.vire.EventDispatcher;
import app.vire.MessengerClient;
import app.vire.EngineRenderThread;
import app.vire.ScreenLayout;
import app.vire.stub.LicenceServerStub;
import com.gartalin.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's embedding example: a screen holding vire_second_window, under the refusing licence stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GLWindowTest {

    /**
     * Removes listeners left by earlier tests.
     */
    @Before
    public void setUp() { EventDispatcher.clearAll(); }

    private static void bindRefusingServer() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, LicenceServerStub.class);
        // The stub is registered for ACTION_CHECK_LICENCE, and bindService to it returns the
        // stub's binder.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(MessengerClient.ACTION_CHECK_LICENCE));
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                Robolectric.buildService(LicenceServerStub.class).create().get().onBind(null));
    }

    private static Activity secondScreen() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(R.layout.vire_second_window);
        // Idling lets the work posted on attach run before the test looks at the window.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The layout's window; its XML constructor drops the attributes, id included. */
    private static VireGLWindow window(Activity screen) {
        // The window is found by its position as the content's first child.
        return (VireGLWindow) ((FrameLayout) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String verdict() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("vire_licence", Context.MODE_PRIVATE)
                .getString("verdict", null);
    }

    @Test
    public void embeddedWindowRunsWhileAttachedAndARepeatedRefusalClosesItsScreen() throws Exception {
        bindRefusingServer();
        Activity screen = secondScreen();
        VireGLWindow window = window(screen);
        assertNotNull(window.engine);
        // Attaching registers 13 engine instances; index 0 is the window's engineState and index 3
        // its engine.
        assertEquals(13, ShadowVireJNI.instances.size());
        assertEquals(window.engineState, ShadowVireJNI.instances.get(0));
        assertEquals(window.engine, ShadowVireJNI.instances.get(3));
        assertEquals(window.glSurface, window.getChildAt(0));
        assertEquals(1, ShadowVireJNI.onResumeCount);
        // The first refusal is recorded as first_disallow and leaves the screen open.
        assertEquals("first_disallow", verdict());
        assertFalse(screen.isFinishing());

        FrameLayout parent = (FrameLayout) window.getParent();
        EngineSurfaceView first = window.glSurface;
        // Removing the window destroys the engine once, drops its surface view and detaches that
        // view.
        parent.removeView(window);
        assertEquals(1, ShadowVireJNI.onDestroyCount);
        assertNull(window.glSurface);
        assertNull(first.getParent());
        // Adding it back resumes the engine a second time and builds a new surface view.
        parent.addView(window);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowVireJNI.onResumeCount);
        assertNotNull(window.glSurface);
        // one surface view, and a change of it is what the new render thread takes
        assertEquals(1, window.getChildCount());
        assertEquals(window.glSurface, window.getChildAt(0));
        // A size change on the new surface is handed to the new render thread as its
        // pendingSurface.
        window.glSurface.surfaceChanged(window.glSurface.getHolder(), 0, 10, 10);
        Field pending = EngineRenderThread.class.getDeclaredField("pendingSurface");
        pending.setAccessible(true);
        assertEquals(window.glSurface, pending.get(window.engine.renderThread));
        // A second refusal on the same screen finishes it.
        assertTrue(screen.isFinishing());   // this screen's second refusal
        parent.removeView(window);

        Activity another = secondScreen();
        // Once the verdict is disallow, a new screen is finished as soon as it opens.
        assertEquals("disallow", verdict());
        assertTrue(another.isFinishing());
    }

    @Test
    public void configPairsReachTheEngineAndAnOddTokenIsDropped() throws Throwable {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The config string is read as key and value pairs; the trailing "odd" has no value and is
        // dropped.
        VireGLWindow window = new VireGLWindow(screen, "gl_window_translucent false hud on odd", new ScreenLayout(screen), "hud");
        assertEquals("false", ShadowVireJNI.config.get("gl_window_translucent"));
        assertEquals("on", ShadowVireJNI.config.get("hud"));
        assertFalse(ShadowVireJNI.config.containsKey("odd"));
        assertNotNull(window.glSurface);
    }

    @Test
    public void withoutLicenceServiceNothingCrashesAndNothingIsGranted() {
        // With no service bound, no verdict is stored, on attach or on detach, and the screen
        // stays open.
        Activity screen = secondScreen();
        assertNull(verdict());
        assertFalse(screen.isFinishing());
        VireGLWindow window = window(screen);
        ((FrameLayout) window.getParent()).removeView(window);
        assertNull(verdict());
    }
}
