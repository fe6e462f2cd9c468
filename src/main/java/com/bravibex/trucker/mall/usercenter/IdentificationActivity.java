/*
 * Shows the driver's profile and lets them replace their avatar. initDate loads the profile on a
 * worker thread and hands a Bundle to the Handler, which fills the views. Tapping the icon opens
 * the album or the camera. onActivityResult compresses the chosen image and uploads it on a worker
 * thread; the returned server file name goes into avatar_img. The Handler then chains
 * ICON_CONFIRM_STATE, which posts that name to the save-portrait endpoint, and then
 * ICON_CONFIRM_SUCCESS, which updates the view and the app-wide icon state. Setting iconModify
 * makes leaving the screen return RESULT_OK. Password change and logout are also started from
 * here.
 */
package com.bravibex.trucker.mall.usercenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.Constants;
import com.bravibex.trucker.mall.base.MlwlTruckerApp;
import com.bravibex.trucker.mall.base.UserCenterBaseAvtivity;
import com.bravibex.trucker.mall.model.CircularImageView;
import com.bravibex.trucker.mall.photo.ImgeCompress;
import com.bravibex.trucker.mall.photo.PostFile;
import com.bravibex.trucker.mall.ui.LoginActivity;
import com.bravibex.trucker.mall.util.HttpPostUtil;
import com.bravibex.trucker.mall.util.ProgressCircleUtil;
import com.bravibex.trucker.mall.util.ToastUtil;
import com.bravibex.trucker.mall.util.UriUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentificationActivity extends UserCenterBaseAvtivity implements
		Constants.UserCenter {
	/**
	 * Request codes tell album results from camera results in onActivityResult.
	 */
	private static final int ALBUM_GREQUEST_CODE = 20;
	private static final int CAMERA_GREQUEST_CODE = 21;

	private static final int FIRM_REQUEST_SUCCESS = 0;
	private static final int FIRM_REQUEST_FAILURE = 1;
	/**
	 * Avatar change proceeds UPLOAD_ICON_SUCCESS, then ICON_CONFIRM_STATE, then
	 * ICON_CONFIRM_SUCCESS. Any failing step posts UPLOAD_ICON_FAILURE.
	 */
	private static final int UPLOAD_ICON_SUCCESS = 30;
	private static final int UPLOAD_ICON_FAILURE = 31;
	private static final int ICON_CONFIRM_STATE = 40;
	private static final int ICON_CONFIRM_SUCCESS = 41;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter_identification);
		initView();
		if (savedInstanceState != null) {
			// 拍照期间页面被系统重建时，恢复照片的保存位置
			iconUri = savedInstanceState.getParcelable("iconUri");
		}

		initDate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera branch takes its path from iconUri, not from the result Intent, so the field
		// must survive recreation.
		outState.putParcelable("iconUri", iconUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any non-OK result, such as a cancelled picker, shows the photo-failure toast for either
		// request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ALBUM_GREQUEST_CODE:
			case CAMERA_GREQUEST_CODE:
				final String path;
				// The album result comes back as a content Uri and is resolved to a file path by
				// UriUtil. The camera result reuses the file Uri set before launch.
				if (requestCode == ALBUM_GREQUEST_CODE) {
					iconUri = data.getData();
					path = UriUtil.getRealPathFromURI(iconUri, this);
				} else {
					path = iconUri.toString();
				}

				String uploadPath = path.replace("file://", "");
				Log.i("mlwl.trucker", "照相图片path:" + uploadPath);

				// If compression throws, uploadPath and iconUri keep their uncompressed values and
				// the flow continues.
				try {
					ImgeCompress imgeCompress = new ImgeCompress(uploadPath,
							"icon");
					uploadPath = imgeCompress.getPath();
					// From here iconUri names the compressed file. The upload thread and
					// ICON_CONFIRM_SUCCESS both read it.
					iconUri = Uri.parse(uploadPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("mlwl.trucker", "上传图片path:" + uploadPath);
				final File uploadFile = new File(uploadPath);
				// The local file is checked before any network work starts.
				if (!uploadFile.exists()) {
					ToastUtil.makeText(this, "头像文件不存在");
					Log.i("mlwl.trucker", "上传文件不存在");
				} else {
					ToastUtil.makeText(this, "正在上传头像");
					ProgressCircleUtil.show(progressCircle, this);
					Thread myThread = new Thread() {
						// This field shadows the outer uploadFile and is built from iconUri when
						// the thread object is created on the main thread. The upload therefore
						// uses iconUri's path.
						File uploadFile = new File(iconUri.getPath());

						@Override
						public void run() {
							try {
								Message msg = new Message();
								String uploadResult = PostFile
										.doPostFile(uploadFile);
								Log.i("mlwl.trucker", "icon uploadResult:" + uploadResult);
								if (uploadResult == null) {
									msg.what = UPLOAD_ICON_FAILURE;
									handler.sendMessage(msg);
								} else {
									JSONObject jsonObject = new JSONObject(
											uploadResult);
									
									// A missing "error" or "fileName" key throws JSONException,
									// which is reported as upload failure. Only error 0 counts as
									// success.
									int error = jsonObject.getInt("error");
									Log.i("mlwl.trucker", "error:" + error);
									if (error == 0) {
										JSONArray jsonArray = jsonObject
												.getJSONArray("fileName");
										// The first returned name is kept in avatar_img. It is
										// written on this worker thread and read later by the
										// confirm thread and the Handler.
										avatar_img = jsonArray.getString(0);
										msg.what = UPLOAD_ICON_SUCCESS;
										handler.sendMessage(msg);
									} else {
										msg.what = UPLOAD_ICON_FAILURE;
										handler.sendMessage(msg);
									}
								}
							} catch (JSONException e) {
								Log.i("mlwl.trucker", "==> JSONException: " + e);
								e.printStackTrace();
								handler.sendEmptyMessage(UPLOAD_ICON_FAILURE);
							} catch (Exception e) {
								Log.i("mlwl.trucker", "==> Exception: " + e);
								e.printStackTrace();
								handler.sendEmptyMessage(UPLOAD_ICON_FAILURE);
							}
						}
					};
					myThread.start();
				}
				break;
			}
		} else {
			ToastUtil.makeText(this, "照片获取失败");
		}
	}

	private CircularImageView icon;
	private TextView name;
	private TextView birth;
	private TextView id;
	private TextView id_conform;
	private TextView tel;
	private TextView email;
	private TextView firm;
	private Uri iconUri;
	ImageView progressCircle;
	private boolean iconModify = false;
	private String avatar_img = null;

	private void initView() {
		progressCircle = (ImageView) findViewById(R.id.progressCircle);
		icon = (CircularImageView) findViewById(R.id.icon);
		icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final CharSequence[] items = { "相册", "拍照" };
				new AlertDialog.Builder(
						IdentificationActivity.this).setTitle("修改头像")
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								String path = Environment
										.getExternalStorageDirectory().getPath()
										+ "/checheyituo/";

								File photoPath = new File(path);
								if (!photoPath.exists()) {
									photoPath.mkdir();
								}
								Intent intent;
								switch (which) {
								case 0:
									intent = new Intent(
											Intent.ACTION_PICK,
											android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									intent.setType("image/*");
									startActivityForResult(intent,
											ALBUM_GREQUEST_CODE);
									break;
								case 1:
									ToastUtil.makeText(
											IdentificationActivity.this, "正在启动拍照功能");
									intent = new Intent();
									intent.setAction("android.media.action.IMAGE_CAPTURE");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									File iconFile = new File(
											photoPath.toString()
													+ "/"
													+ "icon"
													+ ".jpg");
									iconUri = Uri.fromFile(iconFile);
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											iconUri);
									startActivityForResult(intent,
											CAMERA_GREQUEST_CODE);
									break;
								default:
									break;
								}
							}
						}).show();
			}
		});
		name = (TextView) findViewById(R.id.name);
		birth = (TextView) findViewById(R.id.birth);
		id = (TextView) findViewById(R.id.id);
		id_conform = (TextView) findViewById(R.id.id_conform);
		tel = (TextView) findViewById(R.id.tel);
		email = (TextView) findViewById(R.id.email);
		firm = (TextView) findViewById(R.id.firm);
	}

	private void initDate() {
		// Any bitmap cached in the app is shown immediately, before the profile request returns.
		if (MlwlTruckerApp.getIconBitmap() != null) {
			icon.setImageBitmap(MlwlTruckerApp.getIconBitmap());
		}
		ProgressCircleUtil.show(progressCircle, IdentificationActivity.this);
		new Thread() {

			@Override
			public void run() {
				Message msg = new Message();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String result = HttpPostUtil.HttpPostResult(
						"https://www.trucker-api.example/api/driver/memberInfo",
						params, context);
				Log.i("mlwl.trucker", "result" + result);
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						msg.what = FIRM_REQUEST_SUCCESS;
						Bundle bundle = new Bundle();
						// Only auth_no is null-checked. Any other missing key throws and turns the
						// whole load into FIRM_REQUEST_FAILURE.
						bundle.putString("name",
								jsonObject.getString("nickname"));

						if (jsonObject.isNull("auth_no")) {
							bundle.putString("id", "");
						} else {
							bundle.putString("id",
									jsonObject.getString("auth_no"));
						}

						// The status is kept as a string and parsed to an int in the Handler.
						bundle.putString("id_confirm",
								jsonObject.getString("auth_status"));
						bundle.putString("tel", jsonObject.getString("phone"));
						bundle.putString("email", jsonObject.getString("email"));
						bundle.putString("firm",
								jsonObject.getString("company"));
						msg.setData(bundle);
					} catch (JSONException e) {
						Log.e("mlwl.trucker", "JSONException" + e);
						e.printStackTrace();
						msg.what = FIRM_REQUEST_FAILURE;
					}
				} else {
					msg.what = FIRM_REQUEST_FAILURE;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FIRM_REQUEST_SUCCESS:
				ProgressCircleUtil.dismiss(progressCircle);
				name.setText(msg.getData().getString("name"));
				id.setText(msg.getData().getString("id"));

				// Status -1, 0, 1 and 2 map to the four labels. Any other number leaves the
				// label's existing text unchanged.
				switch (Integer.parseInt(msg.getData()
						.getString("id_confirm"))) {
				case -1:
					id_conform.setText("未通过");
					break;
				case 0:
					id_conform.setText("未认证");
					break;
				case 1:
					id_conform.setText("已认证");
					break;
				case 2:
					id_conform.setText("待审核");
					break;
				}

				tel.setText(msg.getData().getString("tel"));
				email.setText(msg.getData().getString("email"));
				firm.setText(msg.getData().getString("firm"));
				break;
			case FIRM_REQUEST_FAILURE:
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(getApplicationContext(), "获取公司信息失败");
				break;
			// The progress circle stays visible on upload success. It is dismissed only when the
			// save step finishes or fails.
			case UPLOAD_ICON_SUCCESS:
				Message msgAdd = new Message();
				msgAdd.what = ICON_CONFIRM_STATE;
				handler.sendMessage(msgAdd);
				break;
			case UPLOAD_ICON_FAILURE:
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(IdentificationActivity.this, "头像上传失败");
				break;
			case ICON_CONFIRM_STATE:
				// A second network call, made on a new thread because handleMessage runs on the
				// main thread.
				new Thread() {

					@Override
					public void run() {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("avatar_img",
								avatar_img));

						// The user id is sent as the "tel" parameter.
						params.add(new BasicNameValuePair("tel", Long
								.toString(MlwlTruckerApp.getUser_id())));
						Log.d("mlwl.trucker", "params:" + params);
						String result = HttpPostUtil.HttpPostResult(
								"https://www.trucker-api.example/api/driver/savePortrait",
								params, context);
						Log.d("mlwl.trucker", "result:" + result);
						Message msg = new Message();
						if (result == null) {
							msg.what = UPLOAD_ICON_FAILURE;
							handler.sendMessage(msg);
						} else {
							try {
								JSONObject jsonObject = new JSONObject(result);
								String status = jsonObject.getString("status");

								// Only the exact status "success" confirms the save. Any other
								// value is reported as upload failure.
								if (status.equals("success")) {
									msg.what = ICON_CONFIRM_SUCCESS;
									handler.sendMessage(msg);
								} else {
									msg.what = UPLOAD_ICON_FAILURE;
									handler.sendMessage(msg);
								}
							} catch (JSONException e) {
								Log.e("mlwl.trucker", "JSONException:" + e);
								e.printStackTrace();
								handler.sendEmptyMessage(UPLOAD_ICON_FAILURE);
							}
						}
					}
				}.start();
				break;
			case ICON_CONFIRM_SUCCESS:
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(IdentificationActivity.this, "头像上传成功");
				// Shows the uploaded image from iconUri, which is the compressed file when
				// compression succeeded.
				icon.setImageURI(iconUri);
				iconModify = true;
				// The app-wide icon URL is built from the user id and the server file name, e.g.
				// user 42 and "a.jpg" give "42/a.jpg".
				String iconStr = MlwlTruckerApp.getUser_id() + "/"
						+ avatar_img;
				Log.d("mlwl.trucker", "iconStr" + iconStr);
				MlwlTruckerApp.setIconUrl(iconStr);
				// The cached bitmap is taken from the ImageView after setImageURI, so it matches
				// what is displayed.
				MlwlTruckerApp.setIconBitmap(MlwlTruckerApp.drawableToBitmap(icon
								.getDrawable()));
				break;
			}
		}
	};

	public void modifyPassword(View v) {
		Intent intent = new Intent(this, ModifyPasswordActivity.class);
		startActivity(intent);
		// This screen is finished, so returning from the password screen does not come back here.
		finish();
	}

	public void logout(View v) {
		new AlertDialog.Builder(this)
				.setTitle("退出登录")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Logout blanks the saved password and turns off auto-login in the
								// "setting" preferences. commit writes synchronously before
								// LoginActivity starts.
								SharedPreferences sharedPreferences = getSharedPreferences(
										"setting", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences
										.edit();
								editor.putString("password", "");
								editor.putBoolean("isAutoLogin", false);
								editor.commit();
								Intent intent = new Intent(
										IdentificationActivity.this,
										LoginActivity.class);
								startActivity(intent);
								finish();
							}
						}).setNegativeButton("取消", null).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// updateIcon sets the result and calls finish. The key event still goes on to super.
			updateIcon();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void back(View view) {
		updateIcon();
	}

	/**
	 * RESULT_OK with an empty Intent tells the caller the avatar changed. Otherwise the screen
	 * finishes without setting a result, so the caller sees the default RESULT_CANCELED.
	 */
	private void updateIcon() {
		if (iconModify) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		} else {
			finish();
		}
	}
}
