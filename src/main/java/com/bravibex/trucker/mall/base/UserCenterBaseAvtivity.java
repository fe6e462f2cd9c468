package com.bravibex.trucker.mall.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class UserCenterBaseAvtivity extends DateBaseActivity {
	protected Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	public void back(View view) {
		finish();
	}
}
