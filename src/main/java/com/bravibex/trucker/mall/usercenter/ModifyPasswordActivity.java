/*
 * Lets the driver change the login password. The submit button runs a chain of checks on the three
 * fields and compares the current one with the password saved in the setting preferences. It then
 * asks for confirmation before submit posts the new password on a worker thread. handler turns the
 * reply into one of three outcomes: on success the stored password is replaced, auto-login is
 * switched off and the user is sent to LoginActivity; otherwise the form is unlocked and an error
 * is shown. Both the back button and the back key leave for IdentificationActivity.
 */
package com.bravibex.trucker.mall.usercenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.BaseActivity;
import com.bravibex.trucker.mall.base.Constants;
import com.bravibex.trucker.mall.ui.LoginActivity;
import com.bravibex.trucker.mall.util.HttpPostUtil;
import com.bravibex.trucker.mall.util.ProgressCircleUtil;
import com.bravibex.trucker.mall.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ModifyPasswordActivity extends BaseActivity implements
		Constants.UserCenter {

	private ImageView progressCircle;

	private EditText persentPassword; // 当前密码
	private EditText newPassword; // 新密码
	private EditText newPassword2; // 新密码重复输入

	private TextView state_text; // 提交状态

	private Button submit_btn; // 提交按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password);

		initView();
	}

	private void initView() {
		progressCircle = (ImageView) findViewById(R.id.progressCircle);
		persentPassword = (EditText) findViewById(R.id.persentPassword);
		newPassword = (EditText) findViewById(R.id.newPassword);
		newPassword2 = (EditText) findViewById(R.id.newPassword2);
		state_text = (TextView) findViewById(R.id.state_text);

		submit_btn = (Button) findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run in order and only the first failing one is reported, both as a
				// toast and in state_text; for example, three filled fields whose new entries
				// differ reach the mismatch branch.
				if(persentPassword.getText().toString().equals("")){
					ToastUtil.makeText(ModifyPasswordActivity.this, "当前密码不可为空");
					state_text.setText("当前密码不可为空");
				}else if(newPassword.getText().toString().equals("")){
					ToastUtil.makeText(ModifyPasswordActivity.this, "新密码不可为空");
					state_text.setText("新密码不可为空");
				}else if(newPassword2.getText().toString().equals("")){
					ToastUtil.makeText(ModifyPasswordActivity.this, "新密码重复输入不可为空");
					state_text.setText("新密码重复输入不可为空");
				}else if(!newPassword.getText().toString().equals(newPassword2.getText().toString())){
					ToastUtil.makeText(ModifyPasswordActivity.this, "新密码不一致");
					state_text.setText("新密码不一致");
				}else{
					// The current password is verified locally against the copy saved under
					// password, not by the server.
					SharedPreferences sharedPreferences = getSharedPreferences(
							"setting", Context.MODE_PRIVATE);
					String password = sharedPreferences.getString("password", ""); // 旧密码
					
					if(!persentPassword.getText().toString().equals(password)){
						ToastUtil.makeText(ModifyPasswordActivity.this, "当前密码错误");
						state_text.setText("当前密码错误");
					}else{
						new AlertDialog.Builder(ModifyPasswordActivity.this)
								.setTitle(
										"提交密码修改")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												submit();
											}
										})
								.setNegativeButton("取消", null).show();
					}
				}
			}
		});
	}

	/**
	 * 提交保存信息
	 */
	private void submit() {
		// The inputs stay disabled from here until handler reports a failure; on success they stay
		// disabled while the user is sent to login.
		ProgressCircleUtil.show(progressCircle, ModifyPasswordActivity.this);
		onSubmit(true);
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Only the new password is sent; the request carries no current password.
				params.add(new BasicNameValuePair("password", newPassword.getText().toString()));

				String result = HttpPostUtil.HttpPostResult(
						"https://www.driver-api.example/api/driver/editPassword", params, context);
				Message msg = new Message();
				// The exact text "1" means success, null means there was no reply, and any other
				// body, such as "0", is a failure.
				if (result == null) {
					msg.what = NETWORK_ANOMALY; // 网络异常
				} else if ("1".equals(result)) {
					msg.what = SUBMIT_SUCCESS; // 修改成功
				} else {
					msg.what = SUBMIT_FAILURE; // 修改失败："0"或其他应答
				}
				// Sending through handler moves the outcome back to the main thread, where the
				// views may be touched.
				handler.sendMessage(msg);
			}
		}.start();
	}

	// 用来控制输入框和按钮是否可点击
	private void onSubmit(boolean bool) {
		// Passing true locks all three fields and the button, and false unlocks them.
		persentPassword.setEnabled(!bool);
		newPassword.setEnabled(!bool);
		newPassword2.setEnabled(!bool);
		submit_btn.setEnabled(!bool);
	}

	private static final int SUBMIT_SUCCESS = 0; // 修改成功
	private static final int SUBMIT_FAILURE = 1; // 修改失败，未知原因
	private static final int NETWORK_ANOMALY = 2; // 网络异常
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SUBMIT_SUCCESS:
				ToastUtil.makeText(ModifyPasswordActivity.this, "修改成功");
				
				// Saving the new password keeps later local checks in step, and turning off
				// isAutoLogin makes the next start require a manual login.
				SharedPreferences sharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("password", newPassword.getText().toString());
				editor.putBoolean("isAutoLogin", false);
				// commit writes synchronously, so the stored values are in place before the user
				// reaches the login screen.
				editor.commit();
				new AlertDialog.Builder(ModifyPasswordActivity.this)
						.setTitle(
								"修改密码成功")
						.setMessage("点击确认调转至登录界面")
						.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// The activity finishes only when the dialog is confirmed;
										// until then the progress circle is gone and the form
										// stays locked.
										Intent intent = new Intent(ModifyPasswordActivity.this,LoginActivity.class);
										startActivity(intent);
										finish();
									}
								}).show();
				ProgressCircleUtil.dismiss(progressCircle);
				break;
			case SUBMIT_FAILURE:
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(ModifyPasswordActivity.this, "修改失败");
				state_text.setText("修改失败,未知原因");
				onSubmit(false);
				break;
			case NETWORK_ANOMALY:
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(ModifyPasswordActivity.this, "网络异常");
				state_text.setText("网络异常，请稍后重试");
				onSubmit(false);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * 返回
	 * 
	 * @param v
	 */
	public void back(View v) {
		modifyPassword();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key also goes to IdentificationActivity, and super.onKeyDown still runs
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 捕捉返回键
			modifyPassword();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shared by back and the back key. It starts IdentificationActivity and finishes, so this
	 * screen is not kept on the back stack.
	 */
	private void modifyPassword() {
		Intent intent = new Intent(ModifyPasswordActivity.this,
				IdentificationActivity.class);
		startActivity(intent);
		finish();
	}
}
