package com.zalvavan.jiajiabang.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets TabHost.TabSpec's own code run (see PhoneTabHost). Registered in robolectric.properties. */
@Implements(TabHost.TabSpec.class)
public class PhoneTabSpec {
}
