/*
 * Keeps the activity itself in context from onCreate on, so subclasses and their anonymous
 * listeners can pass it wherever a Context is needed.
 */
package com.bravibex.trucker.mall.base;

import android.content.Context;
import android.os.Bundle;

public class BaseActivity extends DateBaseActivity {
	protected Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}
}
