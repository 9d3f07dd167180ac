/*
 * Empty shadows for TabHost and its TabSpec that override nothing, so calls to them run Android's
 * real code.
 */
package org.torvovan.client;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run as Android has them. Robolectric's own shadows of them keep the
 * tabs in a list and never put a tab's content on screen.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
