/*
 * Shows the usercenter_truck layout inside the user-center base activity and adds no behaviour
 * beyond setting that view.
 */
package com.bravibex.trucker.mall.usercenter;

import android.os.Bundle;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.UserCenterBaseAvtivity;

public class TruckActivity extends UserCenterBaseAvtivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter_truck);
	}
	

}
