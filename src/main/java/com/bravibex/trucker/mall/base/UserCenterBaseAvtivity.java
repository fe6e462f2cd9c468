/*
 * Gives user centre screens a back handler that simply finishes the current activity.
 */
package com.bravibex.trucker.mall.base;

import android.view.View;

public class UserCenterBaseAvtivity extends BaseActivity {

	public void back(View view) {
		finish();
	}
}
