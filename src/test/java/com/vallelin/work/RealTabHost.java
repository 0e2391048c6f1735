package com.vallelin.work;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code, so tab indicators go into its TabWidget as on a device
 * (Robolectric's default TabHost shadow adds them to the host itself). Both are named in
 * robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Lets TabSpec keep its own indicator and content, which TabHost's code reads. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
