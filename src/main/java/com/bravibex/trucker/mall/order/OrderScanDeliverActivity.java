/*
 * Runs the delivery-handover screen for one order. The driver attaches up to five photos from the
 * album or the camera, enters a security code and submits. Submission is a chain of Handler
 * messages handled on the UI thread: verify the code unless it is already verified, upload each
 * photo on its own thread, wait until every slot reports success, report the current location,
 * then post the order with the returned file names. Worker threads only post message codes to the
 * handler, while onSubmit and submitState keep the buttons disabled until a failure or success
 * message arrives. Photo slot k means the same photo in photoUri2, camera_imageView and down_img.
 */
package com.bravibex.trucker.mall.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.OrderBaseACtivity;
import com.bravibex.trucker.mall.photo.DeliverPhotoEditActivity;
import com.bravibex.trucker.mall.photo.ImgeCompress;
import com.bravibex.trucker.mall.photo.PostFile;
import com.bravibex.trucker.mall.service.LocationInfo;
import com.bravibex.trucker.mall.util.AlbumsPickerPath;
import com.bravibex.trucker.mall.util.HttpPostUtil;
import com.bravibex.trucker.mall.util.ProgressCircleUtil;
import com.bravibex.trucker.mall.util.ToastUtil;
import com.bravibex.trucker.mall.util.UriUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderScanDeliverActivity extends OrderBaseACtivity implements View.OnClickListener{
	/**
	 * Used when a thumbnail is tapped; on an OK result the shared clean-up in onActivityResult
	 * clears thumbnails whose photoUri2 slot is now null.
	 */
	private static final int PHOTO_EDIT = 4;		//照片浏览编辑的请求码
	//相机
	private ImageButton camera_imageButton;
	private static final int CAMERA_GREQUEST_CODE = 21;
	private static final int ALBUM_GREQUEST_CODE = 22;
	File photoFile;
	/**
	 * Millisecond timestamp taken when a source is picked; it names the camera file and is handed
	 * to ImgeCompress for the compressed copy.
	 */
	String photoId;
	/**
	 * A slot counts as filled only while its view holds a drawable; isNone and submit both test
	 * that, not photoUri2.
	 */
	private ImageView[] camera_imageView = new ImageView[5];

	//安全码
	EditText securityCode;
	ImageView vifity_state;

	//提交
	private Button submit_btn;	
	private static final int UPLOAD_ORDER_SUCCESS = 30;
	private static final int UPLOAD_ORDER_FAILURE = 31;
	private static final int UPLOAD_ORDER_STATE = 32;
	private static final int UPLOAD_LOCA_SUCCESS = 51;

	JSONObject jsonObject;
	String order_sn;
	String document_sn;
	int position;

	// 注意：true表示正在提交；false表示未在提交
	boolean onSubmit = false;
	/**
	 * Becomes true only after the server accepts the handover; updateOrder then sets a result
	 * before finishing.
	 */
	private boolean isSubmit = false;

	//图片上传
	private static final int UPLOAD_PHOTO_STATE = 210;
	private static final int UPLOAD_PHOTO_SUCCESS = 211;
	private static final int UPLOAD_PHOTO_FAILURE = 212;
	/**
	 * Server file names per slot, filled by photoUpload; slots without a photo stay null but are
	 * still sent as down_img[k].
	 */
	String[] down_img = new String[5];
	/**
	 * Slot picked at the last camera-button tap; onActivityResult writes into this slot, so it
	 * must stay unchanged until the picker or camera returns.
	 */
	int i = 0;
	String uploadResult;

	//验证
	private static final int VIFITY_SUCCESS = 40;
	private static final int VIFITY_FAILURE = 41;
	/**
	 * Once true, submit skips verification and the code field stays disabled.
	 */
	boolean isVifity = false;

	//进度条
	ImageView progressCircle;

	//地理位置上传
	LocationInfo locationInfo;
	/**
	 * Handed to LocationInfo for delayed location retries and cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	//选图
	String path =null;
	/**
	 * Counts slot completions in one upload round; the round ends when it reaches
	 * photoUri2.length.
	 */
	int count = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_scan_deliver); 
		initView();
		initDate();

	}
	void initView(){
		progressCircle = (ImageView) findViewById(R.id.progressCircle);
		progressCircle.setVisibility(View.GONE);

		camera_imageButton = (ImageButton)findViewById(R.id.camera_imageButton);
		camera_imageButton.setOnClickListener(this);
		camera_imageView[0] = (ImageView) findViewById(R.id.camera_imageView0);
		camera_imageView[1] = (ImageView) findViewById(R.id.camera_imageView1);
		camera_imageView[2] = (ImageView) findViewById(R.id.camera_imageView2);
		camera_imageView[3] = (ImageView) findViewById(R.id.camera_imageView3);
		camera_imageView[4] = (ImageView) findViewById(R.id.camera_imageView4);
		for (int i = 0; i <5 ; i++) {
			camera_imageView[i].setOnClickListener(this);
		}
		submit_btn = (Button)findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(this);

		securityCode = (EditText) findViewById(R.id.securityCode);

		vifity_state = (ImageView) findViewById(R.id.vifity_state);
		vifity_state.setVisibility(View.INVISIBLE);
	}

	void initDate(){
		// If the JSON lookup fails, order_sn and document_sn stay null and are later sent as
		// "null" text.
		position = getIntent().getIntExtra("position", 0);
		try {
			jsonObject = jsonArray.getJSONObject(position);
			order_sn = jsonObject.getString("order_sn");
			document_sn = jsonObject.getString("document_sn");
			Log.i("mlwl.trucker", "==> jsonObject: "+jsonObject);
		} catch (JSONException e) {
			Log.i("mlwl.trucker", "==> JSONException: "+e);
			e.printStackTrace();
		}
		// Clears every slot so no photo carries over into this order's handover.
		for (int i = 0; i < photoUri2.length; i++) {
			photoUri2[i]=null;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_btn:
			AlertDialog.Builder build = new AlertDialog.Builder(this).setTitle("确定提交？");
			build.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					submit();
				}
			});
			build.setNegativeButton("取消",null).show();
			break;
		case R.id.camera_imageView0:
			photoBrowse(0);
			break;
		case R.id.camera_imageView1: 
			photoBrowse(1);
			break;
		case R.id.camera_imageView2: 
			photoBrowse(2);
			break;
		case R.id.camera_imageView3: 
			photoBrowse(3);
			break;
		case R.id.camera_imageView4: 
			photoBrowse(4);
			break;
		case R.id.camera_imageButton:		//点击拍照按钮选择图片来源
			// Example: slots 0 and 1 hold images, so i becomes 2; with all five filled, isNone
			// returns -1 and nothing launches.
			i = isNone(camera_imageView);		//判断上传的第几张图片
			if (i==-1) {
				ToastUtil.makeText(this, "已达上传最大数");
			} else {
				CharSequence[] items = {"相册","相机"};		
				AlertDialog dialog = new AlertDialog.Builder(this).setTitle("选择图片来源").setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// Creates the folder with mkdir, which makes only the last level, so
							// the storage root must already exist.
							String path = Environment.getExternalStorageDirectory().getPath()+"/checheyituo/";
							File photoPath = new File(path);	
							if (!photoPath.exists()) {
								photoPath.mkdir();
							}
							photoId = System.currentTimeMillis()+"";
							// 跳转到系统相册
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				                intent.addCategory(Intent.CATEGORY_OPENABLE);
				                intent.setType("image/*");
				                startActivityForResult(intent, ALBUM_GREQUEST_CODE);
				            } else {
				                Intent intent = new Intent(Intent.ACTION_PICK,
				                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				                intent.setType("image/*");
				                startActivityForResult(intent, ALBUM_GREQUEST_CODE);
				            }
						} else {
							ToastUtil.makeText(OrderScanDeliverActivity.this, "正在启动拍照功能");
							Intent intent = new Intent();
							intent.setAction("android.media.action.IMAGE_CAPTURE");
							intent.addCategory(Intent.CATEGORY_DEFAULT);		//默认为分类
							String path = Environment.getExternalStorageDirectory().getPath()+"/checheyituo/";
							File photoPath = new File(path);	
							if (!photoPath.exists()) {
								photoPath.mkdir();
							}

							photoId = System.currentTimeMillis()+"";

							// The output URI is stored in the slot before launch because the
							// camera returns no data; onActivityResult reads the file path back
							// from photoUri2[i].
							photoFile = new File(photoPath.toString()+"/"+photoId+".jpg");
							photoUri2[i] = Uri.fromFile(photoFile);		//把图片保存在photoUri变量中
							path = photoFile.getPath();	
							intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri2[i]);		//调用系统相机拍照，结果在onActivityResult方法中回调
							startActivityForResult(intent, CAMERA_GREQUEST_CODE);
						}
					}
				}).create();
				dialog.show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 21: //相机
		case 22: //相册
			if (resultCode == RESULT_OK) {
				if (requestCode == ALBUM_GREQUEST_CODE) {
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {     
							path = AlbumsPickerPath.getPath(this, data.getData());
							photoUri2[i]= Uri.parse(path);
						}
						else {
							photoUri2[i] = data.getData();
							path = UriUtil.getRealPathFromURI(photoUri2[i],this);
						}
					} catch (Exception e) {	
						ToastUtil.makeText(this, "相册获取图片失败");
						Log.e("mlwl.trucker","相册获取图片失败");
						// Returns before the shared clean-up loop, leaving any earlier value in
						// the slot.
						return;
					}
				} else {
					path = photoUri2[i].toString();
				}
				
				path = path.replace("file://", "");

				Log.i("mlwl.trucker", "照相图片path:"+path);
				// 压缩
				try {
					// On any compression exception the uncompressed path is kept and the slot
					// keeps its earlier URI.
					ImgeCompress imgeCompress = new ImgeCompress(path,photoId);
					path = imgeCompress.getPath();
					photoUri2[i] = Uri.parse(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("mlwl.trucker", "上传图片path:"+path);
				File uploadFile = new File(path);		//图片准备就绪
				// The thumbnail is set only when the file exists, so a missing file leaves the
				// slot counted as empty even though photoUri2[i] is set.
				if (!uploadFile.exists()) {
					ToastUtil.makeText(this, "上传文件不存在");
					Log.i("mlwl.trucker", "上传文件不存在");
				} else {
					camera_imageView[i].setImageURI(photoUri2[i]);
					Log.i("mlwl.trucker", "上传图片已就绪");
				}
			}	else{
				// A cancelled pick clears the slot, so a camera URI stored before launch isn't
				// uploaded later.
				photoUri2[i] = null;
				ToastUtil.makeText(this, "照片获取失败");
			}
			break;
		// Falls through to the clean-up loop; every other request code returns before it.
		case PHOTO_EDIT:	//照片编辑相关的
			break;
		default:
			return;
		}
		// Removes thumbnails for slots another screen nulled; the loop indexes camera_imageView by
		// photoUri2's index, so photoUri2 must not be longer than five.
		if (resultCode == RESULT_OK) {
			for(int p = 0; p<photoUri2.length; p++){
				if(photoUri2[p] == null){
					camera_imageView[p].setImageDrawable(null);
				}
			}
		}

	} 
	public void submit() {
		boolean noneTag = true;

		// Requires at least one visible thumbnail before any network work starts.
		for (int i = 0; i < camera_imageView.length; i++) {
			if(camera_imageView[i].getDrawable() != null){
				noneTag = false;
			}
		}
		if(noneTag){
			ToastUtil.makeText(this, "交车单拍摄不能少于一张");
		}else{
			// Locks the buttons first; each failure branch later calls submitState(false) to
			// release them.
			submitState(true);
			if(isVifity){
				Message msg = new Message();
				msg.what = UPLOAD_PHOTO_STATE;
				handler.sendMessage(msg);
			}else{
				doVifity();
			}

		}
	}
	@SuppressLint("HandlerLeak")
	private  Handler handler = new Handler () {
		@Override
		public void handleMessage(android.os.Message msg) { 
			switch (msg.what) {
			case VIFITY_SUCCESS:		//安全码验证成功
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(OrderScanDeliverActivity.this, "安全码验证成功");
				isVifity = true;
				vifity_state.setVisibility(View.VISIBLE);
				securityCode.setEnabled(false);
				// Only continues to uploads when verification was started by submit, not by the
				// standalone verify action.
				if (onSubmit) {
					Message message = new Message();
					message.what = UPLOAD_PHOTO_STATE;
					handler.sendMessage(message);
				}
				break;
			case VIFITY_FAILURE:		//安全认证失败
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(OrderScanDeliverActivity.this, "安全码验证失败");
				if(onSubmit){
					submitState(false);
				}
				break;
			// Resets count, then counts empty slots as instant successes so every slot reports
			// once per round.
			case  UPLOAD_PHOTO_STATE: {
				ToastUtil.makeText(OrderScanDeliverActivity.this, "正在上传图片，请稍候");
				count = 0;
				ProgressCircleUtil.show(progressCircle, getApplicationContext());
				for (int i = 0; i < photoUri2.length ; i++) {
					if (photoUri2[i] ==null) {
						Message message = new Message();
						message.what = UPLOAD_PHOTO_SUCCESS;
						handler.sendMessage(message);
					} else {
						photoUpload(i);
					}
				}
				break;
			}
			case  UPLOAD_PHOTO_SUCCESS: {
				count++;
				Log.d("mlwl.trucker", "上传图片成功"+count);
				// Example: five slots and two photos give three immediate successes plus two
				// upload successes, so count reaches 5 and location reporting starts.
				if (count==photoUri2.length) {
					ProgressCircleUtil.dismiss(progressCircle);
					postLocation();
				}
				break;
			}
			// Resets count so a new submit starts a fresh round.
			case UPLOAD_PHOTO_FAILURE:
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(OrderScanDeliverActivity.this, "照片上传失败，请重新提交");
				submitState(false);
				count = 0;
				break;
			case UPLOAD_ORDER_STATE: {
				ProgressCircleUtil.show(progressCircle, getApplicationContext());
				ToastUtil.makeText(OrderScanDeliverActivity.this, "正在提交交车单");
				// Runs on a worker thread because HttpPostUtil blocks; the outcome comes back only
				// as a message.
				Runnable upload_order_state = new Runnable(){
					@Override
					public void run() {
						String url = "https://www.freight-service.example/api/driver/saveDocumentDown";
						Log.i("mlwl.trucker", "==> 提交交车单, url: "+url);
						List<NameValuePair> params = new  ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("order_sn", order_sn+""));
						params.add(new BasicNameValuePair("password", securityCode.getText().toString().trim()));
						params.add(new BasicNameValuePair("document_sn", document_sn+""));
						// Always sends all five down_img keys, including null entries for empty
						// slots.
						for (int i = 0; i < down_img.length; i++) {
							params.add(new BasicNameValuePair("down_img["+i+"]", down_img[i]));
						}
						Log.i("mlwl.trucker", "params: order_sn="+order_sn+", document_sn="+document_sn);

						try {
							String result = HttpPostUtil.HttpPostResult(url, params,context);
							Message message = new Message();
							if(result==null){
								message.what = UPLOAD_ORDER_FAILURE;
								handler.sendMessage(message);
							}else {
								Log.i("mlwl.trucker", "result:"+result);
								JSONObject jsonObject = new JSONObject(result);
								// A reply of error 0 means accepted; any other value, a null reply
								// or a parse error ends in UPLOAD_ORDER_FAILURE.
								int error = jsonObject.getInt("error");
								Log.i("mlwl.trucker", "error:"+error);
								if(error==0){
									message.what = UPLOAD_ORDER_SUCCESS;
									handler.sendMessage(message);
								}else {
									message.what = UPLOAD_ORDER_FAILURE;
									handler.sendMessage(message);
								}
							}
						} catch (JSONException e) {
							Log.i("mlwl.trucker", "==> JSONException: "+e);
							e.printStackTrace();
							handler.sendEmptyMessage(UPLOAD_ORDER_FAILURE);
						} catch (Exception e) {
							Log.i("mlwl.trucker", "==> Exception: "+e);
							e.printStackTrace();
							handler.sendEmptyMessage(UPLOAD_ORDER_FAILURE);
						}
					}
				};
				new Thread(upload_order_state).start();
				break;
			}
			case UPLOAD_ORDER_SUCCESS:
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(OrderScanDeliverActivity.this, "交车单上传成功");
				submit_btn.setText("已提交");		
				try {
					// Updates the order object taken from jsonArray in place, so other holders of
					// that array see status 3.
					jsonObject.put("status", 3);
				} catch (JSONException e) {
					Log.i("mlwl.trucker", "JSONException:"+e);
					e.printStackTrace();
				}
				// Keeps the buttons disabled while onSubmit is cleared, so the finished handover
				// can't be submitted again.
				submitState(true);
				onSubmit = false;
				isSubmit = true;
				Intent intent = new Intent(OrderScanDeliverActivity.this, OrderEditSuccessActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("document_sn", document_sn);
				intent.putExtra("infoType", 1);
				startActivity(intent);
				finish();
				break;
			case UPLOAD_ORDER_FAILURE:
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(OrderScanDeliverActivity.this, "交车单上传失败，请重新上传");
				submitState(false);
				count = 0;
				break;
			// Sent once the first location post succeeds, which moves the chain to the order post.
			case  UPLOAD_LOCA_SUCCESS:
				ProgressCircleUtil.dismiss(progressCircle);
				Message message = new Message();
				message.what = UPLOAD_ORDER_STATE;
				handler.sendMessage(message);
				break;
			default:
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(OrderScanDeliverActivity.this, "操作异常，请重试");
				submitState(false);
				count =0;
				break;
			}
			super.handleMessage(msg);
		}; 
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Calls updateOrder, which finishes the activity, and then also passes the key on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			updateOrder();
		}
		return super.onKeyDown(keyCode, event);
	}
	public void back(View v){
		updateOrder();
	}
	private void updateOrder(){
		// After a successful submit the caller gets RESULT_CANCELED with an empty intent;
		// otherwise no result is set.
		if (isSubmit) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}else {
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any retry scheduled on the Timer once the screen closes.
		timer.cancel();
	}
	public void submitState(boolean b){
		// Passing true marks a submission in progress and disables both buttons; false re-enables
		// them.
		onSubmit = b;
		submit_btn.setEnabled(!b);
		camera_imageButton.setEnabled(!b);
	}
	public int isNone(ImageView imageView[]){
		Log.d("mlwl.trucker", "imageView:"+imageView.length);
		// Returns the first slot whose view has no drawable, or -1 when every slot is filled.
		int k = -1;
		for (int i = 0; i < imageView.length; i++) {
			if(imageView[i].getDrawable() == null){
				k=i;
				break;
			}
		}
		Log.d("mlwl.trucker", "k:"+k);
		return k;
	}

	public void photoBrowse(int position){
		Intent intent = new Intent(this, DeliverPhotoEditActivity.class);
		intent.putExtra("position", position);
		startActivityForResult(intent, PHOTO_EDIT);
	}
	public void photoUpload(int i){

		Thread myThread = new Thread ()  { 
			// Built when the thread object is created on the UI thread, from the slot URI's path,
			// before run starts.
			File uploadFile = new File(photoUri2[i].getPath());
			@Override
			public void run() {
				try {
					Message msg = new Message();
					String uploadResult = PostFile.doPostFile(uploadFile);
					Log.i("mlwl.trucker", "uploadResult["+i+"]:"+uploadResult);
					JSONObject jsonObject=new JSONObject(uploadResult);
					int error = jsonObject.getInt("error");
					Log.i("mlwl.trucker", "error:"+error);
					if(error==0){
						// fileName holds a JSON array as a string; only its first name is kept for
						// this slot.
						JSONArray jsonArray = new JSONArray(jsonObject.getString("fileName"));
						down_img[i]=jsonArray.getString(0);
						Log.d("mlwl.trucker", down_img[i]);

						msg.what = UPLOAD_PHOTO_SUCCESS;
						handler.sendMessage(msg);
					}else {
						msg.what = UPLOAD_PHOTO_FAILURE;
						handler.sendMessage(msg);
					}

				} catch (JSONException e) {
					Log.i("mlwl.trucker", "==> JSONException: "+e);
					e.printStackTrace();
					handler.sendEmptyMessage(UPLOAD_PHOTO_FAILURE);
				} catch (Exception e) {
					Log.i("mlwl.trucker", "==> Exception: "+e);
					e.printStackTrace();
					handler.sendEmptyMessage(UPLOAD_PHOTO_FAILURE);
				}
			}
		};  
		myThread.start();  
	}  

	//验证
	public void vrify(View v){
		// Ignored while a submission is running, so it can't start a second verification.
		if (!onSubmit) {
			doVifity();
		}
	}
	private void doVifity(){
		if(isVifity){
			ToastUtil.makeText(OrderScanDeliverActivity.this, "安全密码验证已通过");
		}else if(securityCode.getText().toString().equals("")){
			ToastUtil.makeText(OrderScanDeliverActivity.this, "安全密码不可为空");
			if(onSubmit){
				submitState(false);
			}
		}else {
			ToastUtil.makeText(OrderScanDeliverActivity.this, "正在验证电子安全码");
			ProgressCircleUtil.show(progressCircle,OrderScanDeliverActivity.this);
			// The code is read again on the worker thread when the request is built.
			new Thread(new Runnable() {

				@Override
				public void run() {
					List<NameValuePair> params = new  ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("password", securityCode.getText().toString().trim()));
					params.add(new BasicNameValuePair("document_sn", document_sn+""));
					Log.i("mlwl.trucker", "params: document_sn="+document_sn);

					try {
						String result = HttpPostUtil.HttpPostResult("https://www.freight-service.example/api/driver/checkDocumentDownPassword", params,context);
						Message message = new Message();
						if(result==null){
							message.what = VIFITY_FAILURE;
							handler.sendMessage(message);
						}else {
							Log.i("mlwl.trucker", "result:"+result);
							JSONObject jsonObject = new JSONObject(result);
							int error = jsonObject.getInt("error");
							Log.i("mlwl.trucker", "error:"+error);
							if(error==0){
								message.what = VIFITY_SUCCESS;
								handler.sendMessage(message);
							}else {
								message.what = VIFITY_FAILURE;
								handler.sendMessage(message);
							}
						}
					} catch (JSONException e) {
						Log.i("mlwl.trucker", "==> JSONException: "+e);
						e.printStackTrace();
						handler.sendEmptyMessage(VIFITY_FAILURE);
					} catch (Exception e) {
						Log.i("mlwl.trucker", "==> Exception: "+e);
						e.printStackTrace();
						handler.sendEmptyMessage(VIFITY_FAILURE);
					}
				}
			}).start();
		}	

	}
	// 记录地理位置

	private void postLocation(){
		locationInfo = new LocationInfo(getApplicationContext(), new LocationInfo.OnOnbtainListener() {

			@Override
			public void OnOnbtainSuccessed(double lat, double lon) {				
				// 上报
				final long time = System.currentTimeMillis() / 1000;
				Log.d("mlwl.trucker", "latitude:"+lat+" longitude:"+lon);
				uploadLocation(time, lat, lon);
			}
			@Override
			public void OnOnbtainFail() {
				// 创建定时器，延迟一次性再次获取
				Log.d("mlwl.trucker", "获取失败，1s后再次获取上传");
				// Asks again after a delay of 10 * 1000 on the shared timer; the chain waits until
				// a fix arrives.
				locationInfo.getLocationLater(timer, 10 * 1000);
			}
		});
		locationInfo.getLocation();
	}
	// 上传位置，成功后继续提交交车单
	public void uploadLocation(final long time, final double lat, final double lon) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> params = new  ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("type", "1"));
				params.add(new BasicNameValuePair("document_sn", document_sn));
				// One point as "time|lat|lon", e.g. "1000|31.2|121.5".
				params.add(new BasicNameValuePair("point[]", time+"|"+lat+"|"+lon));

				Log.i("mlwl.trucker", "==>params："+params);
				String result = HttpPostUtil.HttpPostResult("http://www.freight-service.example/api/driver/putGPS", params,context);
				if(result!=null){
					Log.i("mlwl.trucker", "Location result Post1"+result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						int error = jsonObject.getInt("error");

						if (error == 0) {
							// Continues the submission right away; the second address post runs
							// after it and its result is only logged.
							handler.sendEmptyMessage(UPLOAD_LOCA_SUCCESS);
							List<NameValuePair> params2 = new  ArrayList<NameValuePair>();
							params2.add(new BasicNameValuePair("document_sn", document_sn));
							String result2 = HttpPostUtil.HttpPostResult("http://www.freight-service.example/api/driver/setGPSAddr", params2,context);
							Log.d("mlwl.trucker", "Location Post2："+result2);
						} else {
							Log.e("mlwl.trucker", "Location Post1 失败 result:"+result);
							// Any location failure is reported as an order failure, which unlocks
							// the buttons for a retry.
							handler.sendEmptyMessage(UPLOAD_ORDER_FAILURE);
						}
					} catch (JSONException e) {
						Log.e("mlwl.trucker", "==>JSONException"+e);
						handler.sendEmptyMessage(UPLOAD_ORDER_FAILURE);
						e.printStackTrace();
					}
				}else {
					Log.e("mlwl.trucker", "Location result Post1:网络异常");
					handler.sendEmptyMessage(UPLOAD_ORDER_FAILURE);

				}
			}

		}).start();
	}
}
