/*
 * Login runs in three steps. The fields are checked on the main thread, then a background thread
 * posts phone and password and turns the reply into one of three message codes. handler, back on
 * the main thread, reports the outcome or saves the session and moves on. A success stores the
 * credentials and the auto-login choice, which onCreate reads back to fill the form and log in
 * without a tap.
 */
package com.bravibex.trucker.mall.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.BaseActivity;
import com.bravibex.trucker.mall.base.MlwlTruckerApp;
import com.bravibex.trucker.mall.service.LocationService;
import com.bravibex.trucker.mall.util.HttpPostUtil;
import com.bravibex.trucker.mall.util.ProgressCircleUtil;
import com.bravibex.trucker.mall.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	/**
	 * NETWORK_ANOMALY means no reply at all; LOGIN_REFUSED means a reply whose error field is not
	 * 0 or that does not parse.
	 */
	private static final int LOGIN_SUCCESS = 1, LOGIN_REFUSED = 2, NETWORK_ANOMALY = 3;

	private EditText phone, password;
	private CheckBox autoLogin;
	private Button login_btn;
	private ImageView progressCircle;
	private SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		phone = (EditText) findViewById(R.id.phone);
		password = (EditText) findViewById(R.id.password);
		autoLogin = (CheckBox) findViewById(R.id.autoLogin);
		login_btn = (Button) findViewById(R.id.login_btn);
		progressCircle = (ImageView) findViewById(R.id.progressCircle);

		settings = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		phone.setText(settings.getString("phone", ""));
		password.setText(settings.getString("password", ""));
		autoLogin.setChecked(settings.getBoolean("isAutoLogin", false));
		// Auto-login needs both the saved box ticked and a saved password, and it goes through the
		// same path as the button.
		if (autoLogin.isChecked() && !password.getText().toString().equals("")) {
			login(login_btn);
		}
	}

	public void login(View view) {
		// The phone number is trimmed, but the password is sent exactly as typed.
		final String phoneStr = phone.getText().toString().trim();
		final String passwordStr = password.getText().toString();
		if (phoneStr.equals("")) {
			ToastUtil.makeText(this, "手机号不能为空");
			return;
		}
		if (passwordStr.equals("")) {
			ToastUtil.makeText(this, "密码不能为空");
			return;
		}
		ProgressCircleUtil.show(progressCircle, this);
		// The button stays disabled until handler runs, so a second tap cannot start a parallel
		// request.
		login_btn.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("phone", phoneStr));
				params.add(new BasicNameValuePair("password", passwordStr));
				String result = HttpPostUtil.HttpPostResult(URL + "api/driver/login", params, context);
				// Starts as NETWORK_ANOMALY and is only ever upgraded, so a null result needs no
				// extra branch.
				Message msg = handler.obtainMessage(NETWORK_ANOMALY);
				if (result != null) {
					msg.what = LOGIN_REFUSED;
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A reply without an integer error field throws JSONException and is
						// treated as refused.
						if (jsonObject.getInt("error") == 0) {
							msg.what = LOGIN_SUCCESS;
							msg.obj = jsonObject;
						}
					} catch (JSONException e) {
						Log.e("mlwl.trucker", "JSONException:" + e);
					}
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ProgressCircleUtil.dismiss(progressCircle);
			login_btn.setEnabled(true);
			switch (msg.what) {
			case LOGIN_SUCCESS:
				JSONObject jsonObject = (JSONObject) msg.obj;
				settings.edit().putString("phone", phone.getText().toString().trim())
						.putString("password", password.getText().toString())
						.putBoolean("isAutoLogin", autoLogin.isChecked()).commit();
				// optString and optLong fall back to an empty string and 0 when the reply lacks
				// these fields.
				user_name = jsonObject.optString("nickname");
				MlwlTruckerApp.setUser_name(user_name);
				MlwlTruckerApp.setUser_id(jsonObject.optLong("user_id"));
				startService(new Intent(LoginActivity.this, LocationService.class));
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				// Finishing removes the login screen, so Back from the main screen does not return
				// to it.
				finish();
				break;
			case LOGIN_REFUSED:
				ToastUtil.makeText(LoginActivity.this, "手机号或密码错误");
				break;
			default:
				ToastUtil.makeText(LoginActivity.this, "网络异常，请稍后重试");
				break;
			}
		}
	};
}
