/*
 * A UserMessagesActivity that sets isScrollBottom to false before the base class's onCreate runs.
 */
package com.zalvavan.jiajiabang.messages;

import android.os.Bundle;

public class UserMessagesShowActivity extends UserMessagesActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isScrollBottom = false;
		super.onCreate(savedInstanceState);
	}

}
