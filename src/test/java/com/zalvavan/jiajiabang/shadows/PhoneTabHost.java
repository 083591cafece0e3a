package com.zalvavan.jiajiabang.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost's own code run, as on a phone: Robolectric's built-in shadow puts the tab indicators
 * into the TabHost instead of its TabWidget. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class PhoneTabHost extends ShadowViewGroup {
}
