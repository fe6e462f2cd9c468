/*
 * Shows the user-center menu, whose nine rows open the order, message, company, identification and
 * truck screens, dial the help line, or log out. Every row shares one click listener that switches
 * on the view id, and one touch listener that gives press feedback. A RESULT_OK from the
 * identification screen calls getIcon. Logging out clears the saved password and the auto-login
 * flag, then returns to the login screen.
 */
package com.bravibex.trucker.mall.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.MainBaseActivity;
import com.bravibex.trucker.mall.usercenter.FirmActivity;
import com.bravibex.trucker.mall.usercenter.IdentificationActivity;
import com.bravibex.trucker.mall.usercenter.MessageActivity;
import com.bravibex.trucker.mall.usercenter.TruckActivity;
import com.bravibex.trucker.mall.util.TelUtil;
import com.bravibex.trucker.mall.util.ToastUtil;

public class UserCenterActivity extends MainBaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	private TextView user_name_textView;
	/**
	 * Holds exactly nine slots, one for each row looked up in initView. The loop there calls a
	 * method on every slot, so each slot must be filled.
	 */
	LinearLayout linearLayout[] = new LinearLayout[9];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.usercenter);
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the identification screen is started for a result, so this reload follows only that
		// screen returning RESULT_OK.
		if (resultCode == RESULT_OK) {
			getIcon();
		}
	}

	@Override
	protected void initView() {
		super.initView();
		linearLayout[0] = (LinearLayout) findViewById(R.id.linearLayout_usercenter_order);
		linearLayout[1] = (LinearLayout) findViewById(R.id.linearLayout_usercenter_message);
		linearLayout[2] = (LinearLayout) findViewById(R.id.linearLayout_usercenter_firm);
		linearLayout[3] = (LinearLayout) findViewById(R.id.linearLayout_usercenter_evaluate);
		linearLayout[4] = (LinearLayout) findViewById(R.id.linearLayout_usercenter_identification);
		linearLayout[5] = (LinearLayout) findViewById(R.id.linearLayout_usercenter_truck);
        linearLayout[6] = (LinearLayout) findViewById(R.id.linearLayout_usercenter_help);
		linearLayout[7] = (LinearLayout) findViewById(R.id.linearLayout_usercenter_setting);
        linearLayout[8] = (LinearLayout) findViewById(R.id.linearLayout_usercenter_exit);

		// Every row gets both listeners. Rows with no case in onClick, such as evaluate and
		// setting, only show the press highlight.
		for (int i = 0; i < linearLayout.length; i++) {
			linearLayout[i].setOnClickListener(this);
			linearLayout[i].setOnTouchListener(this);
		}
		user_name_textView=(TextView)findViewById(R.id.user_name_textView);
		user_name_textView.setText(user_name);
		
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.linearLayout_usercenter_order:

			Intent orderIntent = new Intent(UserCenterActivity.this,
					OrderActivity.class);
			startActivity(orderIntent);
			break;
		case R.id.linearLayout_usercenter_message:
			Intent messageIntent = new Intent(UserCenterActivity.this,
					MessageActivity.class);
			startActivity(messageIntent);
			break;
		case R.id.linearLayout_usercenter_firm:
			Intent firmIntent = new Intent(UserCenterActivity.this,
					FirmActivity.class);
			startActivity(firmIntent);
			break;
		case R.id.linearLayout_usercenter_identification:
			Intent identificationIntent = new Intent(UserCenterActivity.this,
					IdentificationActivity.class);
			startActivityForResult(identificationIntent, 0);
			break;
		case R.id.linearLayout_usercenter_help:
			// Any exception from placing the call is caught and shown as a toast, so a failed dial
			// leaves this screen running.
			try {
				TelUtil.ServiceCall("01000000000",
						UserCenterActivity.this);
			} catch (Exception e) {
				ToastUtil.makeText(this, "拨号失败");
			}
			break;

		case R.id.linearLayout_usercenter_exit:
            // Nothing is cleared until the user confirms. The negative button has no listener and
            // only closes the dialog.
            AlertDialog.Builder builder=new AlertDialog.Builder(UserCenterActivity.this)
                    .setTitle("是否退出账号")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The password is overwritten with an empty string and auto-login is
                            // turned off. commit writes synchronously, so the login screen started
                            // next reads the cleared values.
                            SharedPreferences sharedPreferences=getSharedPreferences("setting", MODE_PRIVATE);
                            SharedPreferences.Editor editor=sharedPreferences.edit();
                            editor.putString("password", "");
                            editor.putBoolean("isAutoLogin", false);
                            editor.commit();
                            final Intent intent=new Intent(UserCenterActivity.this, LoginActivity.class);
                            startActivity(intent);
                            // finish removes this screen, so pressing Back from the login screen
                            // does not return here.
                            finish();
                        }
                    })
                    .setNegativeButton("取消", null);
            builder.show();

			break;
		case R.id.linearLayout_usercenter_truck:
			Intent truckIntent = new Intent(UserCenterActivity.this,
					TruckActivity.class);
			startActivity(truckIntent);
			break;
		default:
			break;
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		// A row turns white while pressed and returns to the lucency colour on release or cancel.
		// Returning false leaves the event for onClick.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundColor(getResources().getColor(R.color.white));
			
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			v.setBackgroundColor(getResources().getColor(R.color.lucency));
		}
		return false;
	}

	@Override
	protected void intiDate() {
		super.intiDate();
	}

	/**
	 * Overrides the base handler with only a toast, so no screen is started.
	 */
	@Override
	public void intoUserCenter(View view) {
		Toast.makeText(this, "您已在此页", Toast.LENGTH_SHORT).show();
	}
}
