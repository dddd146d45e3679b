/*
 * Builds the launcher activity under Robolectric and runs it through setup, which creates, starts
 * and resumes it. The engine shadow records what the launcher hands the engine, and the test
 * prints those records. It then checks the callback and helper counts from passMethods, the
 * text-input listener and two configuration values. Finally it pauses, stops and destroys the
 * activity.
 */
package com.gartalin.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gartalin.engine.ShadowVireJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the launcher as the README does and prints what the engine stand-in received. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startHandsTheEngineItsWorld() {
        // The shadow keeps its records in static fields, so records left by an earlier test would
        // otherwise add to these counts.
        ShadowVireJNI.reset();
        ActivityController<VireLauncher> controller = Robolectric.buildActivity(VireLauncher.class).setup();
        System.out.println("callbacks registered: " + ShadowVireJNI.methods.length);
        System.out.println("helper instances: " + ShadowVireJNI.instances.size());
        System.out.println("listeners: " + ShadowVireJNI.listeners);
        System.out.println("events: " + ShadowVireJNI.events);
        System.out.println("configuration: " + ShadowVireJNI.config);
        // methods stays an empty array until passMethods runs, so this check fails if setup never
        // reached that call.
        assertEquals(53, ShadowVireJNI.methods.length);
        assertEquals(13, ShadowVireJNI.instances.size());
        for (Object helper : ShadowVireJNI.instances) assertNotNull(helper);
        assertTrue(ShadowVireJNI.listeners.contains("vire.text_input_dialog"));
        assertTrue(ShadowVireJNI.config.containsKey("language_region"));
        assertEquals("Default profile", ShadowVireJNI.config.get("profile_name"));
        controller.pause().stop().destroy();
    }
}
