// Part of the stand-ins in stubs/: runs the @Resetter of each shadow set in robolectric.properties
// after every test (Robolectric resets only the shadows a ShadowProvider names), so no server
// or advertisement outlives its test.
package com.syvirio.stubs;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class StubsShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        ShadowAndroidlib.reset();
        ShadowMdnsNsdManager.reset();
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
