/*
 * Lets a driver attach a scanned load-sheet number, up to five load-sheet photos, up to five
 * attachment photos and a vin list to the order picked from the inherited jsonArray, then submits
 * them. Clicks start the scanner, camera, album or photo editor via startActivityForResult, and
 * onActivityResult stores each image's path in the inherited photoUri slots (0–4 load sheet, 5
 * upward attachments) at the slot held in i or j. submit uploads the slots on a thread pool; the
 * handler counts one message per slot and, when the count equals photoUri.length, posts the form
 * with the returned file names.
 */
package com.bravibex.trucker.mall.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.OrderBaseACtivity;
import com.bravibex.trucker.mall.photo.ImgeCompress;
import com.bravibex.trucker.mall.photo.LoadPhotoEditActivity;
import com.bravibex.trucker.mall.photo.PostFile;
import com.bravibex.trucker.mall.ui.ScanCaptureActivity;
import com.bravibex.trucker.mall.util.AlbumsPickerPath;
import com.bravibex.trucker.mall.util.HttpPostUtil;
import com.bravibex.trucker.mall.util.ProgressCircleUtil;
import com.bravibex.trucker.mall.util.ToastUtil;
import com.bravibex.trucker.mall.util.UriUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 装车单扫描上传
 * 
 */

public class OrderScanLoadActivity extends OrderBaseACtivity implements
		View.OnClickListener {
	
	/**
	 * Request codes tell onActivityResult which started activity is returning; both scan codes
	 * open ScanCaptureActivity, so only the code decides whether the result fills the load-sheet
	 * number or the vin list.
	 */
	private static final int SCANNIN_GREQUEST_CODE = 11;//扫装车单单
	private static final int VIN_SCANNIN__CODE = 12;//扫车架号
    private static final int CAMERA_GREQUEST_CODE = 21;//照相请求码
    private static final int ALBUM_GREQUEST_CODE = 22;//相册请求码
    private static final int ATTACHMENT_GREQUEST_CODE = 23;//附件照相请求码
    private static final int ATTACHMENT_ALBUM_GREQUEST_CODE = 24;//附件相册请求码
    private static final int PHOTO_EDIT = 4;//照片编辑结果
    /**
     * Handler message codes; UPLOAD_PHOTO_SUCCESS and UPLOAD_ATTACHMENT_SUCCESS are counted alike,
     * so a slot's kind does not change when the form is posted.
     */
    private static final int UPLOAD_PHOTO_SUCCESS = 211;//照片上传成功
    private static final int UPLOAD_PHOTO_FAILURE = 210;//照片上传失败
    private static final int UPLOAD_ORDER_SUCCESS = 30;//装车单生成成功
    private static final int UPLOAD_ORDER_FAILURE = 31;//装车单生成失败
    private static final int UPLOAD_ORDER_STATE = 32;//提交装车单
    private static final int UPLOAD_ATTACHMENT_SUCCESS = 221;//附件上传成功
    
	/**
	 * The order entry at position in the inherited jsonArray; read in initDate and given status 1
	 * after a successful submit.
	 */
	JSONObject jsonObject;
	int position;
	LayoutInflater layoutInflater;

	// 控件
	ImageView progressCircle;
	private TextView order_number_textView;
	private Button submit_btn;

	private ImageButton scan_imageButton;
	private ImageButton camera_imageButton1;
	private ImageButton camera_imageButton2;

	ListView vinListView;
	VinItemApdapter vinItemApdapter;
	EditText vinEditText;
	ImageButton vin_add;
	ImageButton vin_scan;
	
	/**
	 * Static, so the five worker threads are shared by every instance of this activity; at most
	 * five uploads run at once and further slots wait in the queue.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(5); // 表示最多有5个任务执行
	
	/**
	 * onSubmit blocks vin deletion while uploads or the post are running; isSubmit records a
	 * completed submit so updateOrder returns RESULT_CANCELED.
	 */
	boolean onSubmit = false;
	private boolean isSubmit = false;
	
	/**
	 * A slot counts as filled exactly when its ImageView has a drawable: isNone picks the next
	 * free slot and submit requires one load-sheet drawable by this test.
	 */
	private ImageView[] camera_imageView1 = new ImageView[5];//装车单图片
	private ImageView[] camera_imageView2 = new ImageView[5];//装车单附件图片

	// 参数1
	File photoFile; // 图片文件
	/**
	 * Millisecond timestamp set each time a source is picked in the image-source dialog;
	 * ImgeCompress receives it when the result returns.
	 */
	String photoId;

	// 参数2
	int i = 0;
	/**
	 * With i, j keeps the slot chosen by isNone when a camera button was pressed; onActivityResult
	 * writes photoUri[i] or photoUri[j+5] with them, so they must stay unchanged until the picker
	 * returns.
	 */
	int j = 0;
	String inflater = Context.LAYOUT_INFLATER_SERVICE;
	/**
	 * Number of success messages in the current submit; reset in submit and compared with
	 * photoUri.length.
	 */
	int count=0;
	
	String uploadResult;
	String document_sn;
	String order_sn;
	/**
	 * Server file names from photoUpload, by slot; cleared when PHOTO_EDIT finds the slot emptied.
	 */
	String[] upload_img=new String[5];
	String[] attachment=new String[5];
	
	ArrayList<String> vin = new ArrayList<String>();
	/**
	 * Cap on vin entries, taken from goods_num; it stays -1 if reading the order fails, and
	 * because the checks require vinNum > 0, -1 or 0 means no cap.
	 */
	int vinNum = -1;
    
    /**
     * Working path of the last picked image, rewritten step by step in onActivityResult.
     */
    String path = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_scan_load);

		initView();
		initDate();
	}

	/**
	 * Binds views and makes this activity the listener for every button and all ten thumbnails, so
	 * onClick dispatches by view id; the progress circle starts hidden.
	 */
	void initView() {
		
		progressCircle = (ImageView) findViewById(R.id.progressCircle);
		progressCircle.setVisibility(View.GONE);
		
		order_number_textView = (TextView) findViewById(R.id.order_number_textView);
		 
		scan_imageButton = (ImageButton) findViewById(R.id.scan_imageButton);
		scan_imageButton.setOnClickListener(this);
		camera_imageButton1 = (ImageButton) findViewById(R.id.camera_imageButton1);
		camera_imageButton1.setOnClickListener(this);
		camera_imageButton2 = (ImageButton) findViewById(R.id.camera_imageButton2);
		camera_imageButton2.setOnClickListener(this);

		camera_imageView1[0] = (ImageView) findViewById(R.id.camera_imageView0);
		camera_imageView1[1] = (ImageView) findViewById(R.id.camera_imageView1);
		camera_imageView1[2] = (ImageView) findViewById(R.id.camera_imageView2);
		camera_imageView1[3] = (ImageView) findViewById(R.id.camera_imageView3);
		camera_imageView1[4] = (ImageView) findViewById(R.id.camera_imageView4);

		camera_imageView2[0] = (ImageView) findViewById(R.id.camera_imageView5);
		camera_imageView2[1] = (ImageView) findViewById(R.id.camera_imageView6);
		camera_imageView2[2] = (ImageView) findViewById(R.id.camera_imageView7);
		camera_imageView2[3] = (ImageView) findViewById(R.id.camera_imageView8);
		camera_imageView2[4] = (ImageView) findViewById(R.id.camera_imageView9);

		for (int i = 0; i < 5; i++) {
			camera_imageView1[i].setOnClickListener(this);
			camera_imageView2[i].setOnClickListener(this);
		}

		submit_btn = (Button) findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(this);
		
		vinEditText = (EditText) findViewById(R.id.vinEditText);
		vin_add = (ImageButton) findViewById(R.id.vin_add);
		vin_add.setOnClickListener(this);
		vin_scan = (ImageButton) findViewById(R.id.vin_scan);
		vin_scan.setOnClickListener(this);
		vinListView = (ListView) findViewById(R.id.vinListView);
	}

	/**
	 * Sizes the list to the sum of its rows so every vin row shows at once: each row is built
	 * through the adapter, measured unconstrained, and dividers between rows are added. For 3 rows
	 * of 60 px and a 2 px divider the height is 180 + 2*2 = 184. It reads the adapter from
	 * vinListView and does nothing if none is set.
	 */
	public void fixListViewHeight(ListView listView) {
		VinItemApdapter listAdapter = (VinItemApdapter) vinListView.getAdapter();
		int totalHeight = 0;
		if (listAdapter != null) {
			for (int i = 0; i < vin.size(); i++) {
				View listViewItem = listAdapter.getView(i, null, listView);
				listViewItem.measure(0, 0);
				totalHeight += listViewItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
		}
	}

	/**
	 * Must run after initView, since it attaches the adapter to vinListView.
	 */
	void initDate() {
		vinItemApdapter = new VinItemApdapter(this);
		vinListView.setAdapter(vinItemApdapter);
		fixListViewHeight(vinListView);

		Intent intent = getIntent();
		position = intent.getIntExtra("position", 0);

		// A failed read only logs, leaving order_sn or vinNum at their earlier values.
		try {
			jsonObject = jsonArray.getJSONObject(position);
			order_sn = jsonObject.getString("order_sn");
			vinNum = jsonObject.getInt("goods_num");
			Log.i("mlwl.trucker", "==> jsonObject: " + jsonObject);
		} catch (JSONException e) {
			Log.i("mlwl.trucker", "==> JSONException: " + e);
			e.printStackTrace();
		}
		
		// Empties every inherited photo slot so no slot starts filled.
		for (int i = 0; i < photoUri.length; i++) {
			photoUri[i] = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// submit runs only from the dialog's positive button.
		case R.id.submit_btn:
			new AlertDialog.Builder(this)
					.setTitle("确定提交？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									submit();
								}
							}).setNegativeButton("取消", null).show();
			break;
		// Thumbnail taps open the editor for that slot: views 0–4 map to slots 0–4 and views 5–9
		// to slots 5–9.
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
		case R.id.scan_imageButton:
			ToastUtil.makeText(this, "正在启动二维码扫描功能");
			Intent intent = new Intent();
			intent.setClass(this, ScanCaptureActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
			break;
		// camera_imageButton1 falls through into the camera_imageButton2 case so both share the
		// source dialog; each id guard lets only its own button pick a free slot, and a full row
		// hits break before the dialog opens.
		case R.id.camera_imageButton1:
			if (v.getId() == R.id.camera_imageButton1) {
				i = isNone(camera_imageView1);
				if (i == -1) {
					ToastUtil.makeText(this, "已达上传最大数");
					break;
				}
			}
		case R.id.camera_imageButton2:
			if (v.getId() == R.id.camera_imageButton2) {
				j = isNone(camera_imageView2);
				if (j == -1) {
				 ToastUtil.makeText(this, "已达上传最大数");
					 break;
				 } 
			    }
			   // Item 0 opens the album, item 1 the camera; the clicked view v picks the request
			   // code and so whether the result lands in slot i or j+5.
			   CharSequence[] items = { "相册", "相机" };
			   new AlertDialog.Builder(this)
			   	.setTitle("选择图片来源")
			       .setItems(items, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			               if (which == 0) {
			            	   String dirPath = Environment.getExternalStorageDirectory().getPath()+"/checheyituo/";
			        		    File photoPath = new File(dirPath);
			        		    if (!photoPath.exists()) {
			        			photoPath.mkdir();
			        		    }
			        		    	
			        			photoId = System.currentTimeMillis() + "";
			        			
			        			Intent intent;
			        			 // From API 19 the document picker is used; older versions fall
			        			 // back to ACTION_PICK on the media store.
			        			 if (Build.VERSION.SDK_INT >= 19) {
			        				 intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			        		         intent.addCategory(Intent.CATEGORY_OPENABLE);
			        		         intent.setType("image/*");
			        		        }
			        				else{
			        					intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			        					intent.setType("image/*");
			        				}
			        			 if (v.getId() == R.id.camera_imageButton1) {
			        				 startActivityForResult(intent, ALBUM_GREQUEST_CODE);
			   	 		         }else{
			   	 		        	 startActivityForResult(intent, ATTACHMENT_ALBUM_GREQUEST_CODE);
			   	 		         }
			               } else {  
			            	   ToastUtil.makeText(OrderScanLoadActivity.this, "正在启动拍照功能");
			            	   //启动系统相机
		        	        	Intent intent = new Intent();
		        		        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		        		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        		        
		        		        //要保存的目录
		        		        String dirPath = Environment.getExternalStorageDirectory().getPath()+"/checheyituo/";
		        		        File photoPath = new File(dirPath);
		        		        if (!photoPath.exists()) {
		        			photoPath.mkdir();
		        		        }
		        		        photoId = System.currentTimeMillis() + "";
		        			 	// The camera writes to this file, whose URI is stored in the slot
		        			 	// before launch, so onActivityResult reads the path from the slot
		        			 	// rather than from data.
		        			 	photoFile = new File(photoPath.toString()+"/"+photoId+ ".jpg");
		        			 	
		        			if (v.getId() == R.id.camera_imageButton1) {
		        				photoUri[i]=Uri.fromFile(photoFile);
			 		        	intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri[i]);
			 		        	startActivityForResult(
				 		        			intent, CAMERA_GREQUEST_CODE);
            				} else if(v.getId() == R.id.camera_imageButton2){
            					// Attachments live at photoUri[j+5]; for j = 2 that is slot 7.
            					photoUri[j+5]=Uri.fromFile(photoFile);
            					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri[j+5]);
	        		        	startActivityForResult(
		        		        			intent, ATTACHMENT_GREQUEST_CODE);
            				}
		        		    }
			           }
			       }).create().show();
			
			break;
		case R.id.camera_imageView5:
			photoBrowse(5);
			break;
		case R.id.camera_imageView6:
			photoBrowse(6);
			break;
		case R.id.camera_imageView7:
			photoBrowse(7);
			break;
		case R.id.camera_imageView8:
			photoBrowse(8);
			break;
		case R.id.camera_imageView9:
			photoBrowse(9);
			break;
		case R.id.vin_add:
			// An entry is refused when empty, already present, or when the list is full; with
			// goods_num 3 a fourth entry is refused.
			if (vinEditText.getText().toString().equals("")) {
				ToastUtil.makeText(this, "车架号不能为空");
				break;
			}
			if (isRepeat(vinEditText.getText().toString())) {
				ToastUtil.makeText(this, "车架号不能重复");
				break;
			}
			if (vinNum > 0 && vin.size() == vinNum) {
				ToastUtil.makeText(this, "车架号数不能超过指派车辆数");
				break;
			}
			// The height is recomputed so the new row shows, and the input is cleared only after a
			// successful add.
			vin.add(vinEditText.getText().toString());
			Log.i("mlwl.trucker", "" + vin);
			vinItemApdapter.notifyDataSetChanged();
			fixListViewHeight(vinListView);
			ToastUtil.makeText(this, "添加成功");

			vinEditText.setText("");
			break;
		case R.id.vin_scan:
			ToastUtil.makeText(this, "正在启动二维码扫描功能");
			Intent scanVinIntent = new Intent();
			scanVinIntent.setClass(this, ScanCaptureActivity.class);
			scanVinIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(scanVinIntent, VIN_SCANNIN__CODE);
			break;
		default:
			break;
		}
	}

	// 回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		  // Back from the editor, every slot that is now null has its server name and thumbnail
		  // cleared; slots 0–4 map to upload_img and the first row, slot i ≥ 5 to attachment[i-5],
		  // so slot 7 clears attachment[2].
		  case PHOTO_EDIT:
			  if (resultCode == RESULT_OK) {
				  for (int i = 0; i < photoUri.length; i++) {
					  Log.i("mlwl.trucker", "photoUri.length:"+ photoUri.length);
					 if(photoUri[i] == null){
						 //注意删除图片后路径的异同
						 if(i<=4){
							 upload_img[i] = null;
							 camera_imageView1[i].setImageDrawable(null);
						 }else{
							 attachment[i-5] = null;
							 camera_imageView2[i-5].setImageDrawable(null);
						 }
					 }
					
				}				
			}
			  break;
		  case SCANNIN_GREQUEST_CODE:
			  if (resultCode == RESULT_OK) {
				  // The scanner returns its text under "result" inside a bundle extra named
				  // "bundle".
				  Bundle scanBundle = data.getBundleExtra("bundle");
				  String result = scanBundle.getString("result");
				  order_number_textView.setText(result);
			  } 
			  break;
		  case VIN_SCANNIN__CODE:
			  // Same duplicate and cap checks as vin_add, without the empty test.
			  if (resultCode == RESULT_OK) {
				  Bundle vinScanBundle = data.getBundleExtra("bundle");
				  String vinResult = vinScanBundle.getString("result");
				  if (isRepeat(vinResult)) {
					  ToastUtil.makeText(this, "车架号不能重复");
					  break;
		          }
				  if (vinNum > 0 && vin.size() == vinNum) {
					  ToastUtil.makeText(this, "车架号数不能超过指派车辆数");
					  break;
				  }
				  vin.add(vinResult);
				  Log.i("mlwl.trucker", "" + vin);
				  vinItemApdapter.notifyDataSetChanged();
				  fixListViewHeight(vinListView);
				  ToastUtil.makeText(this, "添加成功");
			  } 
			  break;
		  case CAMERA_GREQUEST_CODE:
		  case ALBUM_GREQUEST_CODE: 
		  case ATTACHMENT_GREQUEST_CODE:
		  case ATTACHMENT_ALBUM_GREQUEST_CODE:
			  // Camera codes take the path from the slot filled before launch; album codes resolve
			  // it from the returned URI, and a failure there stops without touching the
			  // thumbnail.
			  if (resultCode == RESULT_OK) {
				  if (requestCode == CAMERA_GREQUEST_CODE){
					  path = photoUri[i].toString();
	            	}else if (requestCode == ATTACHMENT_GREQUEST_CODE){
	            		path = photoUri[j+5].toString();
	            	}else if (requestCode == ALBUM_GREQUEST_CODE){
	            		try{
		            		 if (Build.VERSION.SDK_INT >= 19) {
		            				path = AlbumsPickerPath.getPath(this, data.getData());
		            				photoUri[i] = Uri.parse(path);
	            	        } else {
	            	        	photoUri[i] = data.getData(); 
	                          	path = UriUtil.getRealPathFromURI(photoUri[i], this);
	            	        }
	            		}catch(Exception e){
	            			ToastUtil.makeText(this, "相册获取图片失败");
	            			Log.e("mlwl.trucker","相册获取图片失败");         
	            			break;
	            		}
	            	}else if (requestCode == ATTACHMENT_ALBUM_GREQUEST_CODE){
	            		try{
		            		 if (Build.VERSION.SDK_INT >= 19) {
		            				path = AlbumsPickerPath.getPath(this, data.getData());
		            				photoUri[j+5] = Uri.parse(path);
	            	        } else {
	            	        	photoUri[j+5] = data.getData(); 
	                          	path = UriUtil.getRealPathFromURI(photoUri[j+5], this);
	            	        }
	            		}catch(Exception e){
	            			ToastUtil.makeText(this, "相册获取图片失败");
	            			Log.e("mlwl.trucker","相册获取图片失败");  
	            			break;
	            		}
	            	}
				  
				  /*压缩获取的图片*/
				  path = path.replace("file://","");
				  Log.i("mlwl.trucker", "照相图片path:"+path);
				  
				  // The compressed copy is named from the photoId set when the picker opened.
				  // After this, the slot holds the compressed file's plain path, and photoUpload
				  // later builds a File from the slot's path.
				  try {
					ImgeCompress imgeCompress = new ImgeCompress(path, photoId);
					path = imgeCompress.getPath();
					if (requestCode == CAMERA_GREQUEST_CODE || requestCode == ALBUM_GREQUEST_CODE) {
						photoUri[i] = Uri.parse(path);
		            }else{
		            	photoUri[j+5] = Uri.parse(path);
		            }
				  } catch (Exception e) {
					  // If compression throws, the slot keeps its earlier value and path stays
					  // uncompressed.
					  e.printStackTrace();
				  }
				  
				  Log.i("mlwl.trucker", "上传图片path:"+path);
				  
				  // When the file is missing no thumbnail is set, so the slot still counts as free
				  // for isNone and for the one-photo check in submit.
				  File uploadfile = new File(path);
		          if (!uploadfile.exists()) { 
		        	  ToastUtil.makeText(OrderScanLoadActivity.this, "上传文件不存在");
		        	  Log.i("mlwl.trucker", "上传文件不存在");
		        	  break;
		          }else {
		        	  Log.i("mlwl.trucker","上传图片已就绪");
		          }
				  
				  /*显示缩略图*/
				  if (requestCode == CAMERA_GREQUEST_CODE || requestCode == ALBUM_GREQUEST_CODE) {
					camera_imageView1[i].setImageURI(photoUri[i]);
            	  } else {
            		  camera_imageView2[j].setImageURI(photoUri[j+5]);
            	  }
			  } else {
				// 取消拍照或选图时清空该位置，提交时不上传不存在的文件
				if (requestCode == CAMERA_GREQUEST_CODE || requestCode == ALBUM_GREQUEST_CODE) {
					photoUri[i] = null;
				} else {
					photoUri[j+5] = null;
				}
				ToastUtil.makeText(OrderScanLoadActivity.this, "获取图片失败");
			  }
			  break;
		  default:
			  break;
		  }
	}

	/**
	 * Needs a non-empty load-sheet number and at least one load-sheet thumbnail, else it only
	 * shows a toast. It then locks the form and sends one message per slot: an immediate success
	 * for an empty slot, or an upload via photoUpload, type 0 below slot 5 and type 1 from slot 5.
	 * The handler posts the form once every slot has reported success.
	 */
	public void submit() {
		
		if (!order_number_textView.getText().toString().equals("")) {
			
			/*判断是否拍摄装车单图片*/
			boolean isNull=true;
			for (int i = 0; i < camera_imageView1.length; i++) {
				if(camera_imageView1[i].getDrawable() != null){
					isNull = false;
		        }
			}
			if(isNull){
				ToastUtil.makeText(OrderScanLoadActivity.this, "装车单拍摄不能少于一张");
				return;
			}
			
			ProgressCircleUtil.show(progressCircle, getApplicationContext());
			submitState(true);
			ToastUtil.makeText(OrderScanLoadActivity.this, "正在上传图片，请稍候");
			
			// 每次提交重新计数上传结果
			count = 0;
			/*图片上传*/
			for (int i = 0; i < photoUri.length; i++) {
				if (i < 5) {
					if(photoUri[i] == null){
						Message msg = new Message();
		                msg.what = UPLOAD_PHOTO_SUCCESS; 
		        		handler.sendMessage(msg);
		        	}else{
		        		photoUpload(0, i);
		        	}
		        }else{
		        	if(photoUri[i] == null){
		        		Message msg = new Message();
		                msg.what = UPLOAD_ATTACHMENT_SUCCESS; 
		        		handler.sendMessage(msg);
		        	}else{
		        		photoUpload(1, i);
		        	}
		         }
			}
		} else {
			ToastUtil.makeText(this, "装车单号不能为空");
			return;
		}
	}

	/**
	 * 返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// updateOrder finishes the activity, and the key is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			updateOrder();
		}

		return super.onKeyDown(keyCode, event);
	}

	// 返回键
	public void back(View v) {
		updateOrder();
	}

	/**
	 * After a successful submit the caller gets RESULT_CANCELED with an empty intent; otherwise
	 * the activity finishes without setting a result.
	 */
	private void updateOrder() {
		if (isSubmit) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		} else {
			finish();
		}
	}

	// 车架号适配器
	public class VinItemApdapter extends BaseAdapter {
		private Context context;

		/**
		 * Sets the outer layoutInflater that getView uses.
		 */
		VinItemApdapter(Context context) {
			this.context = context;
			layoutInflater = (LayoutInflater) context
					.getSystemService(inflater);
		}

		public int getCount() {
			return vin.size();
		}

		public Object getItem(int position) {
			return vin.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on each call without reusing convertView; rows are numbered from 1,
		 * so index 0 is labelled as number 1.
		 */
		public View getView(final int i, View convertView, ViewGroup parent) {
			LinearLayout liItemLayout = (LinearLayout) layoutInflater.inflate(
					R.layout.order_load_vin_item, null);
			TextView vinHint = (TextView) liItemLayout
					.findViewById(R.id.vinNumber);
			TextView vinItem = (TextView) liItemLayout
					.findViewById(R.id.vinTextView);
			ImageButton vin_delete = (ImageButton) liItemLayout
					.findViewById(R.id.vin_delete);
			vinHint.setText("车架号" + (i + 1));
			vinItem.setText(vin.get(i));

			/* 车架号删除按钮，提交中不可删除 */
			vin_delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!onSubmit) {
						new AlertDialog.Builder(context)
								.setTitle("删除此车架号？")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Removes by the index captured when the row was
												// built; the refresh rebuilds the rows so indices
												// match the list again.
												vin.remove(i);
												vinItemApdapter
														.notifyDataSetChanged();
												fixListViewHeight(vinListView);
											}
										}).setNegativeButton("取消", null).show();
					}
				}
			});

			return liItemLayout;
		}
	}

	// 车架号是否重复
	public boolean isRepeat(String num) {
		// Exact, case-sensitive comparison with each stored entry.
		for (int i = 0; i < vin.size(); i++) {
			if (num.equals(vin.get(i))) {
				return true;
			}
		}
		return false; // 不重复
	}

	// 提交时禁止编辑
	public void submitState(boolean state) {
		// true locks the inputs and sets onSubmit; false unlocks them.
		onSubmit = state;
		order_number_textView.setEnabled(!state);
		submit_btn.setEnabled(!state);
		scan_imageButton.setEnabled(!state);
		camera_imageButton1.setEnabled(!state);
		camera_imageButton2.setEnabled(!state);
		vin_scan.setEnabled(!state);
		camera_imageButton2.setEnabled(!state);
		vinEditText.setEnabled(!state);
		vin_add.setEnabled(!state);
	}

	/* 判断空ImageView */
	public int isNone(ImageView[] imageView) {
		Log.d("mlwl.trucker", "imageView:" + imageView.length);
		// Returns the index of the first ImageView without a drawable, or -1 when all are filled;
		// with slots 0 and 1 showing images it returns 2.
		int k = -1;
		for (int i = 0; i < imageView.length; i++) {
			if (imageView[i].getDrawable() == null) {
				k = i;
				break;
			}
		}
		Log.d("mlwl.trucker", "k:" + k);
		return k;
	}

	/* 照片浏览 */
	public void photoBrowse(int i) {
		// Passes the slot index 0–9 as "position"; the result comes back under PHOTO_EDIT.
		Intent intent = new Intent(this, LoadPhotoEditActivity.class);
		intent.putExtra("position", i);
		startActivityForResult(intent, PHOTO_EDIT);
	}

	/**
	 * Created with the activity on the main thread, so its cases update views directly while
	 * workers only send messages.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            /*照片上传成功*/
            case UPLOAD_PHOTO_SUCCESS:
            case UPLOAD_ATTACHMENT_SUCCESS:
            	// count reaches photoUri.length only when every slot has reported success; a
            	// failure leaves it short and unlocks the form, and the next submit resets it.
            	count++;
            	Log.i("mlwl.trucker", "count:"+count);
            	if (count == photoUri.length) {
            		Message sendResult = new Message();
            		sendResult.what = UPLOAD_ORDER_STATE;
                	handler.sendMessage(sendResult);
				}
            	break;
            /*照片上传失败*/
            case UPLOAD_PHOTO_FAILURE:
              	ProgressCircleUtil.dismiss(progressCircle);
                ToastUtil.makeText(OrderScanLoadActivity.this, "照片上传失败，请重新提交");
                submitState(false);
                break;
            /*提交装车单*/
            case UPLOAD_ORDER_STATE:
            	ToastUtil.makeText(OrderScanLoadActivity.this, "正在提交装车单");
            	Log.d("mlwl.trucker", "正在提交装车单");
            	// The form post runs on a new thread and answers with UPLOAD_ORDER_SUCCESS or
            	// UPLOAD_ORDER_FAILURE; a null result, a non-zero error or any exception counts as
            	// failure.
            	Runnable submitRunnable = new Runnable() {
            		public void run() {
            			// 请求网络
            			String
            			url = "https://www.freight-mall.example/api/driver/saveDocumentUpload";
            			Log.i("mlwl.trucker", "==> 提交装车单, url: " + url);

            			// 参数
            			List<NameValuePair> params = new ArrayList<NameValuePair>();

            			params.add(new BasicNameValuePair("order_sn", order_sn+""));
            			document_sn = order_number_textView.getText().toString();
            			params.add(new BasicNameValuePair("document_sn", document_sn));
            			// Indexed keys upload_img[0] to upload_img[4] keep each server name at its
            			// slot position.
            			for (int i = 0; i < upload_img.length; i++) {
            				params.add(new BasicNameValuePair("upload_img["
            				+ i + "]", upload_img[i]));
            			}
            			for (int i = 0; i <attachment.length; i++) {
            				params.add(new BasicNameValuePair("attachment["
            				+ i + "]", attachment[i]));
            			}
            			// Joins entries with commas, so ["A1","B2"] becomes "A1,B2"; an empty list
            			// sends "".
            			String vinNum = "";
            			for (int i = 0; i < vin.size(); i++) {
            				if (i == 0) {
            					vinNum = vinNum + vin.get(i);
            				} else {
            					vinNum = vinNum + "," +vin.get(i);
            				}
            			}
            			params.add(new BasicNameValuePair("vin", vinNum));
            			Log.i("mlwl.trucker", "params:" + params);

            			try {
            				// 请求网络
            				String result = HttpPostUtil.HttpPostResult(url,
            				params, context);
            				// 下载结果
            				Message msg = new Message();

            				// 网络出错
            				if (result == null) {
            					msg.what = UPLOAD_ORDER_FAILURE;
            					handler.sendMessage(msg);
            				} else {
            					Log.i("mlwl.trucker", "result:" + result);

            					JSONObject jsonObject = new JSONObject(result);

            					int error = jsonObject.getInt("error");
            					Log.i("mlwl.trucker", "error:" + error);
            					if (error == 0) {
            						msg.what = UPLOAD_ORDER_SUCCESS;
            						handler.sendMessage(msg);
            					} else {
            						msg.what = UPLOAD_ORDER_FAILURE;
            						handler.sendMessage(msg);
            					}
            				}

            			} catch (JSONException e) {
            				Log.i("mlwl.trucker", "==> JSONException: " + e);
            				e.printStackTrace();
            				handler.sendEmptyMessage(UPLOAD_ORDER_FAILURE);
            			} catch (Exception e) {
            				Log.i("mlwl.trucker", "==> Exception: " + e);
            				e.printStackTrace();
            				handler.sendEmptyMessage(UPLOAD_ORDER_FAILURE);
            			}
            		}
            	};
            		new Thread(submitRunnable).start();
                break;
            /*装车单上传成功*/
            case UPLOAD_ORDER_SUCCESS:
              	// Sets status 1 on the order entry, keeps the form locked while clearing onSubmit
              	// and setting isSubmit, sends the broadcast, opens the success screen with
              	// position, trimmed document number and infoType 0, and finishes.
              	ProgressCircleUtil.dismiss(progressCircle);
                ToastUtil.makeText(OrderScanLoadActivity.this, "装车单上传成功");
                submit_btn.setText("已提交");
                try {
        			jsonObject.put("status", 1);
        		} catch (JSONException e) {
        			Log.i("mlwl.trucker", "JSONException:"+e);
        			e.printStackTrace();
        		}
                submitState(true);
                onSubmit=false;
                isSubmit = true;
                Intent intent1 = new Intent("android.intent.action.MESSAGE_UPDATE");
        		sendBroadcast(intent1);
        		Intent intent = new Intent(OrderScanLoadActivity.this, OrderEditSuccessActivity.class);
        		intent.putExtra("position", position);
        		intent.putExtra("document_sn", order_number_textView.getText().toString().trim());
        		intent.putExtra("infoType", 0);// 传递类型
        		startActivity(intent);
        		finish();
                break;
            /*装车单上传失败*/
            case UPLOAD_ORDER_FAILURE:
              	// A failed post unlocks the form so the driver can submit again.
              	ProgressCircleUtil.dismiss(progressCircle);
        		ToastUtil.makeText(OrderScanLoadActivity.this, "装车单上传失败，请重新上传");
                submitState(false);
                break;
            default:
              	ProgressCircleUtil.dismiss(progressCircle);
                ToastUtil.makeText(OrderScanLoadActivity.this, "操作异常，请重试");
                submitState(false);
                break;
            }
            super.handleMessage(msg);
        };
    };
    
  /* 图片上传 */
  	public void photoUpload(final int type, final int i) {
  		
      // Each slot's upload runs as one task on the shared pool.
      executorService.submit(new Runnable() {
      	// Field initializer, so the File is built from the slot's path when photoUpload is called,
      	// not when the task runs.
      	File uploadFile= new File(photoUri[i].getPath());
      	@Override
      	public void run() {
      		try {
      			// 下载结果
      			Message msg = new Message();
      			String uploadResult = PostFile.doPostFile(uploadFile);
      			Log.i("mlwl.trucker", "uploadResult["+i+"]:"+uploadResult);

      			// 创建JSON对象
      			JSONObject jsonObject = new JSONObject(uploadResult);

      			// 获取状态
      			int error = jsonObject.getInt("error");
      			Log.i("mlwl.trucker", "error:" + error);
      			// Expects error 0 and fileName holding JSON array text whose first element is
      			// stored: type 0 writes upload_img[i], type 1 writes attachment[i-5].
      			if (error == 0) {
      				String fileName = jsonObject.getString("fileName");
      				JSONArray array= new JSONArray(fileName);
      				if(type == 0){
      					upload_img[i] = array.getString(0);
      					Log.d("mlwl.trucker", upload_img[i]);
      					msg.what = UPLOAD_PHOTO_SUCCESS;
      				}else{
      					attachment[i-5] = array.getString(0);
      					Log.d("mlwl.trucker", attachment[i-5]);
      					msg.what = UPLOAD_ATTACHMENT_SUCCESS;
      				}
      				handler.sendMessage(msg);
      			} else {
      				msg.what = UPLOAD_PHOTO_FAILURE;
  					handler.sendMessage(msg);
      			}
      		} catch (JSONException e) {
      			Log.i("mlwl.trucker", "==> JSONException: " + e);
      			e.printStackTrace();
      			// Any parse or network exception reports a failure, so each slot still sends
      			// exactly one message.
      			handler.sendEmptyMessage(UPLOAD_PHOTO_FAILURE);
      		} catch (Exception e) {
      			Log.i("mlwl.trucker", "==> Exception: " + e);
      			e.printStackTrace();
      			handler.sendEmptyMessage(UPLOAD_PHOTO_FAILURE);
      		}
      	}
      });
  }
    
}
