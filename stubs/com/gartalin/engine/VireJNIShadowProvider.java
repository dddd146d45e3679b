/*
 * STAND-IN helper (test only): resets ShadowVireJNI, the stand-in for the native engine behind
 * VireJNI, between Robolectric tests. Registered in
 * src/test/resources/META-INF/services/org.robolectric.internal.ShadowProvider; provides no shadows
 * of its own (robolectric.properties names ShadowVireJNI).
 */
package com.gartalin.engine;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Each reset call clears ShadowVireJNI state, and neither lookup method adds package names or
 * shadow mappings.
 */
public class VireJNIShadowProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker tracker) {
        ShadowVireJNI.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
