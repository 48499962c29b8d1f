package com.fennovan;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's tabs: Robolectric's own shadows of TabHost and TabSpec put the tab views on the
 * TabHost rather than on its TabWidget, as a device does; these empty ones let the framework's
 * code run (robolectric.properties names them).
 */
public class FrameworkTabs {
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
