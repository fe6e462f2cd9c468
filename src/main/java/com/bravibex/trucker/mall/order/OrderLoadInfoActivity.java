/*
 * Shows one order's loading record and lets the driver edit it. The record is read from the shared
 * order array at the "position" extra and holds a document number, a VIN list, and three rows of
 * up to five photos kept in slots 0–4, 5–9 and 10–14. In view mode only filled slots are visible.
 * Edit mode reveals the add buttons, and a picture from the camera or album is compressed and
 * stored in the slot reserved when its button was pressed. Saving uploads every filled slot on a
 * thread pool and counts one handler message per slot; when the count reaches infoTypeNumber the
 * whole form is posted, and every background result returns to the main thread through handler.
 */
package com.bravibex.trucker.mall.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.bravibex.trucker.mall.photo.LoadInfoPhotoEditActivity;
import com.bravibex.trucker.mall.photo.PostFile;
import com.bravibex.trucker.mall.ui.ScanCaptureActivity;
import com.bravibex.trucker.mall.util.AlbumsPickerPath;
import com.bravibex.trucker.mall.util.DateUtil;
import com.bravibex.trucker.mall.util.HttpPostUtil;
import com.bravibex.trucker.mall.util.ProgressCircleUtil;
import com.bravibex.trucker.mall.util.ToastUtil;
import com.bravibex.trucker.mall.util.UriUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.net.URL;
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
 * The activity is its own click listener, so onClick dispatches every button and thumbnail by view
 * id.
 */
@SuppressLint("HandlerLeak") public class OrderLoadInfoActivity extends OrderBaseACtivity implements View.OnClickListener {
	private Button back_cancle;
	private Button edit_save;
	private EditText order_number_textView;private ImageButton scan_imageButton;
	boolean isDestory=true;
	private ImageLoader imageLoader = ImageLoader.getInstance();	
	private DisplayImageOptions displayImageOptions;
	boolean onSubmit=false;
	private boolean onEdit = false;//false查看状态,true为编辑状态
	/**
	 * Set once a photo is removed in the photo editor, so submit treats the record as changed even
	 * when no new picture, number or VIN differs.
	 */
	private boolean isDelete = false;
	
	/**
	 * Thumbnails of the three rows; index n of row 2 is slot n+5 and index n of row 3 is slot n+10
	 * in infoPhotoUri, infoUr and linearLayout_image.
	 */
	private ImageView[] camera_imageView1=new ImageView[5];private ImageView[] camera_imageView2=new ImageView[5];private ImageView[] camera_imageView3=new ImageView[5];
    private ImageButton camera_imageButton1;
    private ImageButton camera_imageButton2;
    private ImageButton camera_imageButton3;
	
    /**
     * downCount counts LOAD_INFO_SUCCESS messages while loading and count counts per-slot upload
     * results while saving; both are compared with infoTypeNumber.
     */
    int downCount = 0;
	int count = 0;
    String uploadResult;
    /**
     * i, j and k hold the free index chosen in rows 1, 2 and 3 when an add button is pressed;
     * onActivityResult reads them back to know which slot the returned picture fills, so they must
     * not change between launch and result.
     */
    int i=0;int j=0;int k=0;String document_sn;
	String inflater = Context.LAYOUT_INFLATER_SERVICE;	EditText vinEditText;
	ImageButton vin_add,vin_scan;LayoutInflater layoutInflater;JSONObject jsonObject;
	VinItemApdapter vinItemApdapter;boolean editEnable=true;
	/**
	 * Server file names per slot, filled by photoUpload and sent as upload_img[n], attachment[n]
	 * and down_img[n]; entries not uploaded in this save stay null.
	 */
	String[] upload_img=new String[5];
	String[] attachment=new String[5];
	/**
	 * Backing list of the VIN adapter; on save it is joined with commas and compared with vinStr
	 * to detect changes.
	 */
	ArrayList<String> vin=new ArrayList<String>();
	TextView upload_time,down_time;
	/**
	 * Document number as loaded from the server, compared in submit to detect an edit.
	 */
	private String document_snStr;
	int position;
	String order_sn;
	boolean isSubmit = false;
	LinearLayout linearLayout_i0,linearLayout_i1,linearLayout_i2;
	/**
	 * Fifteen rows, one per slot; view mode hides the rows whose slot has no image.
	 */
	LinearLayout[] linearLayout_image;
	String[] down_img=new String[5];
	LinearLayout deliver_layout,linearLayout_vin;
	ImageView progressCircle;
	String vinStr;
	/**
	 * Photo request codes come in camera/album pairs per row, and onActivityResult maps each pair
	 * back to slot i, j+5 or k+10.
	 */
	private static final int PHOTO_EDIT = 4;
	private static final int SCANNIN_GREQUEST_CODE = 11;
	private static final int VIN_SCANNIN__CODE = 12;
	private static final int CAMERA_GREQUEST_CODE = 21;
	private static final int CAMERA_GREQUEST_CODE2 = 25;
	private static final int ALBUM_GREQUEST_CODE = 22;
	private static final int ATTACHMENT_GREQUEST_CODE = 23;
	private static final int ALBUM_GREQUEST_CODE2 = 26;
	private static final int ATTACHMENT_ALBUM_GREQUEST_CODE = 24;
	String photoId,path=null;//照相临时图片的名称
    File photoFile;//照相时，创建的临时图片文件
    /**
     * Handler message codes; every background task reports through them so that views change only
     * on the main thread.
     */
    private static final int LOAD_INFO_SUCCESS = 50;  
    private static final int LOAD_INFO_FAILURE = 51;
	private static final int UPLOAD_ORDER_SUCCESS = 30;  
    private static final int UPLOAD_ORDER_FAILURE = 31;
    private static final int UPDATE_ORDER_SUCCESS = 60;
    private static final int UPDATE_ORDER_FAILURE = 61;
    private static final int UPLOAD_ORDER_STATE = 32;
    private static final int UPLOAD_PHOTO_SUCCESS = 211;
    private static final int UPLOAD_PHOTO_SUCCESS2 = 231;
    private static final int UPLOAD_PHOTO_FAILURE = 210;
    private static final int UPLOAD_ATTACHMENT_SUCCESS = 221;
    /**
     * Static, so the five upload threads are shared by all instances of the activity.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(5);
    /**
     * Number of slots reported by the server across the image arrays, summed in getLoadInfo. For
     * example, 5 upload, 5 attachment and, at status 3 or more, 5 down images give 15. Both the
     * load counter and the save counter finish when they reach it.
     */
    int infoTypeNumber;
	ListView vinListView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_scan_load_info);
		initView();
		try {
			// With the updateOrder extra, the order list is refetched on a worker thread and setup
			// stops here; UPDATE_ORDER_SUCCESS later runs initDate and onEditState on the main
			// thread with the new array.
			boolean updateOrder = getIntent().getBooleanExtra("updateOrder", false);
			if (updateOrder) {
				ProgressCircleUtil.show(progressCircle, this);
				new Thread() {
					public void run() {
						OrderPost();
					};
				}.start();
				return;
			}
		} catch (Exception e) {
			Log.e("mlwl.trucker", "获取订单信息失败");
		}
		// Without the extra, the array already held is used, and the screen opens in view mode
		// because onEdit starts false.
		initView();
		initDate();
		onEditState(onEdit);
	}
	/**
	 * Binds every view and registers this activity as click listener; it must run before initDate,
	 * which writes to the VIN list and the text views.
	 */
	void initView(){	
		progressCircle = (ImageView) findViewById(R.id.progressCircle);
		progressCircle.setVisibility(View.GONE);
		order_number_textView = (EditText)findViewById(R.id.order_number_textView);
		scan_imageButton = (ImageButton)findViewById(R.id.scan_imageButton);
		scan_imageButton.setOnClickListener(this);
    	camera_imageButton1=(ImageButton)findViewById(R.id.camera_imageButton1);
    	camera_imageButton1.setOnClickListener(this);
    	camera_imageButton2=(ImageButton)findViewById(R.id.camera_imageButton2);
    	camera_imageButton2.setOnClickListener(this);
    	camera_imageButton3=(ImageButton)findViewById(R.id.camera_imageButton3);
    	camera_imageButton3.setOnClickListener(this);
    	camera_imageView1[0]=(ImageView) findViewById(R.id.camera_imageView0);
		camera_imageView1[1]=(ImageView) findViewById(R.id.camera_imageView1);
		camera_imageView1[2]=(ImageView) findViewById(R.id.camera_imageView2);
		camera_imageView1[3]=(ImageView) findViewById(R.id.camera_imageView3);
		camera_imageView1[4]=(ImageView) findViewById(R.id.camera_imageView4);
		camera_imageView2[0]=(ImageView) findViewById(R.id.camera_imageView5);
		camera_imageView2[1]=(ImageView) findViewById(R.id.camera_imageView6);
		camera_imageView2[2]=(ImageView) findViewById(R.id.camera_imageView7);
		camera_imageView2[3]=(ImageView) findViewById(R.id.camera_imageView8);
		camera_imageView2[4]=(ImageView) findViewById(R.id.camera_imageView9);
		camera_imageView3[0]=(ImageView) findViewById(R.id.camera_imageView10);
		camera_imageView3[1]=(ImageView) findViewById(R.id.camera_imageView11);
		camera_imageView3[2]=(ImageView) findViewById(R.id.camera_imageView12);
		camera_imageView3[3]=(ImageView) findViewById(R.id.camera_imageView13);
		camera_imageView3[4]=(ImageView) findViewById(R.id.camera_imageView14);
		// Tapping any thumbnail opens it in the photo editor through photoBrowse with its slot
		// number.
		for (int k = 0; k < 5; k++) {
	    	camera_imageView1[k].setOnClickListener(this);
	    	camera_imageView2[k].setOnClickListener(this);
	    	camera_imageView3[k].setOnClickListener(this);
	    	
		}
		back_cancle = (Button)findViewById(R.id.back_cancle);
		back_cancle.setOnClickListener(this);
		edit_save = (Button)findViewById(R.id.edit_save);
    	edit_save.setOnClickListener(this);
  	  	vinEditText = (EditText)findViewById(R.id.vinEditText);
  	  	vin_add = (ImageButton)findViewById(R.id.vin_add);
  	  	vin_add.setOnClickListener(this);
  	  	vin_scan = (ImageButton)findViewById(R.id.vin_scan);
    	vin_scan.setOnClickListener(this);
    	vinListView = (ListView) findViewById(R.id.vinListView);
    	upload_time = (TextView) findViewById(R.id.upload_time);
    	down_time = (TextView) findViewById(R.id.down_time);
    	deliver_layout = (LinearLayout) findViewById(R.id.deliver_layout);

    	linearLayout_vin = (LinearLayout) findViewById(R.id.linearLayout_vin);
    	
    	linearLayout_image=new LinearLayout[15];
    	linearLayout_image[0] = (LinearLayout) findViewById(R.id.linearLayout_image0);
    	linearLayout_image[1] = (LinearLayout) findViewById(R.id.linearLayout_image1);
    	linearLayout_image[2] = (LinearLayout) findViewById(R.id.linearLayout_image2);
    	linearLayout_image[3] = (LinearLayout) findViewById(R.id.linearLayout_image3);
    	linearLayout_image[4] = (LinearLayout) findViewById(R.id.linearLayout_image4);
    	linearLayout_image[5] = (LinearLayout) findViewById(R.id.linearLayout_image5);
    	linearLayout_image[6] = (LinearLayout) findViewById(R.id.linearLayout_image6);
    	linearLayout_image[7] = (LinearLayout) findViewById(R.id.linearLayout_image7);
    	linearLayout_image[8] = (LinearLayout) findViewById(R.id.linearLayout_image8);
    	linearLayout_image[9] = (LinearLayout) findViewById(R.id.linearLayout_image9);
    	linearLayout_image[10] = (LinearLayout) findViewById(R.id.linearLayout_image10);
    	linearLayout_image[11] = (LinearLayout) findViewById(R.id.linearLayout_image11);
    	linearLayout_image[12] = (LinearLayout) findViewById(R.id.linearLayout_image12);
    	linearLayout_image[13] = (LinearLayout) findViewById(R.id.linearLayout_image13);
    	linearLayout_image[14] = (LinearLayout) findViewById(R.id.linearLayout_image14);
    	linearLayout_i0 = (LinearLayout) findViewById(R.id.linearLayout_i0);
    	linearLayout_i1 = (LinearLayout) findViewById(R.id.linearLayout_i1);
    	linearLayout_i2 = (LinearLayout) findViewById(R.id.linearLayout_i2);
	}
	/**
	 * Adapter over vin; each row shows a one-based label and the VIN, and its delete button is
	 * visible only in edit mode.
	 */
	public class VinItemApdapter extends BaseAdapter{
		private Context context;
		VinItemApdapter(Context context){
			super();
			this.context=context;
			// Sets the activity's shared layoutInflater, which getView relies on, so the adapter
			// must be constructed before any row is drawn or measured.
			layoutInflater = (LayoutInflater) context
					.getSystemService(inflater);
		}
		@Override
		public int getCount() {
			return vin.size();
		}

		@Override
		public Object getItem(int position) {
			return vin.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(
					R.layout.order_load_vin_item, null);
			TextView vinNumber=(TextView)linearLayout.findViewById(R.id.vinNumber);
			TextView vinTextView=(TextView)linearLayout.findViewById(R.id.vinTextView);
			ImageButton vin_delete=(ImageButton)linearLayout.findViewById(R.id.vin_delete);
			vinNumber.setText("车架号"+(position+1));
			vinTextView.setText(vin.get(position));

			// Captures the row position for the delete dialog; the removal happens only after
			// confirmation, and then the list height is recomputed.
			final int i=position;
			
			if (!onEdit) {
				vin_delete.setVisibility(View.INVISIBLE);
			} else {
				vin_delete.setVisibility(View.VISIBLE);
			}
			vin_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletion is ignored while an upload is running or outside edit mode.
					if (onSubmit||!onEdit) {
						return;
					}
					new AlertDialog.Builder(context).setTitle("删除此车架号？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									vin.remove(i);
									vinItemApdapter.notifyDataSetChanged();
									fixListViewHeight(vinListView);
								}
							}).setNegativeButton("取消", null).show();

				}
			});
			

			return linearLayout;
		}
		
		
	}
	/**
	 * Sizes the ListView so every VIN row shows at once, by measuring each row unconstrained and
	 * adding the dividers between rows.
	 */
	public void fixListViewHeight(ListView listView){
		// 如果没有设置数据适配器，则ListView没有子项，返回。
				VinItemApdapter listAdapter = (VinItemApdapter) vinListView.getAdapter();
				int totalHeight = 0;
				if (listAdapter != null) {
					for (int i = 0; i < vin.size(); i++) {
						View listViewItem = listAdapter.getView(i, null, listView);
						// 计算子项View 的宽高
						listViewItem.measure(0, 0);
						// 计算所有子项的高度和
						totalHeight += listViewItem.getMeasuredHeight();
					}
					ViewGroup.LayoutParams params = listView.getLayoutParams();
					// For example, three rows of 40 px with a 1 px divider give 120 + 1 × 2 = 122
					// px.
					params.height = totalHeight
							+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
					listView.setLayoutParams(params);
				}
	}
	/**
	 * Sets up image loading and attaches the VIN adapter. It then reads the order at position and
	 * derives editEnable and the down section's visibility before getLoadInfo fills the views.
	 */
	void initDate() {
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		displayImageOptions = new DisplayImageOptions.Builder()
	    .showImageOnLoading(R.drawable.on_loading)
	    .showImageOnFail(R.drawable.on_fail)
	    .cacheInMemory(true)
	    .cacheOnDisc(true)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .build();
		vinItemApdapter=new VinItemApdapter(this);
		vinListView.setAdapter(vinItemApdapter);
		fixListViewHeight(vinListView);
		position=getIntent().getIntExtra("position",0);
		try {
			jsonObject = jsonArray.getJSONObject(position);
			order_sn=jsonObject.getString("order_sn");
			// order_state 60 or status above 3 locks editing; status below 3 hides the down
			// section, and getLoadInfo likewise skips down images in that case.
			if(jsonObject.getInt("order_state")==60){
				Log.d("mlwl.trucker","订单不可编辑");
				editEnable=false;
			}
			if(jsonObject.getInt("status")>3){
				Log.d("mlwl.trucker","订单不可编辑");
				editEnable=false;
			}
			if(jsonObject.getInt("status")<3){
				deliver_layout.setVisibility(View.GONE);
			}
			Log.i("mlwl.trucker", "==> jsonObject: " + jsonObject);
		} catch (JSONException e) {
			Log.i("mlwl.trucker", "==> JSONException: " + e);
			e.printStackTrace();
		}
		// New-picture and shown-image slots are cleared, so any non-null infoPhotoUri later means
		// a picture chosen in this session, which submit relies on.
		for (int j = 0; j < infoPhotoUri.length; j++) {
			infoPhotoUri[j]=null;
			infoUr[j]=null;
			
		}
		getLoadInfo();
	}
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.camera_imageView0:
			photoBrowse(0);break;
		case R.id.camera_imageView1:
			photoBrowse(1);break;
		case R.id.camera_imageView2:
			photoBrowse(2);break;
		case R.id.camera_imageView3:
			photoBrowse(3);break;
		case R.id.camera_imageView4:
			photoBrowse(4);break;
		case R.id.camera_imageView5:
			photoBrowse(5);break;
		case R.id.camera_imageView6:
			photoBrowse(6);break;
		case R.id.camera_imageView7:
			photoBrowse(7);break;
		case R.id.camera_imageView8:
			photoBrowse(8);break;
		case R.id.camera_imageView9:
			photoBrowse(9);break;
		case R.id.camera_imageView10:
			photoBrowse(10);break;
		case R.id.camera_imageView11:
			photoBrowse(11);break;
		case R.id.camera_imageView12:
			photoBrowse(12);break;
		case R.id.camera_imageView13:
			photoBrowse(13);break;
		case R.id.camera_imageView14:
			photoBrowse(14);break;
		// The scanned text lands in the document number field through SCANNIN_GREQUEST_CODE.
		case R.id.scan_imageButton:
			ToastUtil.makeText(this, "正在启动二维码扫描功能");
			Intent intent = new Intent();
			intent.setClass(this, ScanCaptureActivity.class);				
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
			break;
		// The three add-button cases fall through in sequence. Each block acts only for its own
		// button id and picks the first empty thumbnail of its row; a full row breaks out with a
		// toast, otherwise control reaches the source dialog below.
		case R.id.camera_imageButton1:	

					if(v.getId()==R.id.camera_imageButton1)
				{
					i=isNone(camera_imageView1);
					if(i==-1){
						ToastUtil.makeText(this,"已达上传最大数");
						break;
					}	
				}
		case R.id.camera_imageButton2:						
					if(v.getId()==R.id.camera_imageButton2)	
				{
					j=isNone(camera_imageView2);
					if(j==-1){
						ToastUtil.makeText(this,"已达上传最大数");
						break;
					}	
				}
		case R.id.camera_imageButton3:
					if(v.getId()==R.id.camera_imageButton3)	
				{
					k=isNone(camera_imageView3);
					if(k==-1){
						ToastUtil.makeText(this,"已达上传最大数");
						break;
					}	
				}
			
			// Item 0 opens the album and item 1 the camera; the request code chosen from the
			// button id tells onActivityResult which row the picture belongs to.
			final String[] items = {"相册", "相机"};							
			new AlertDialog.Builder(this)
			.setTitle("选择图片来源")							      
			.setItems(items, new DialogInterface.OnClickListener(){	      	      
				public void onClick(DialogInterface dialog, int which) {
					if(which==0){
						// photoId is set on the album path too, because onActivityResult passes it
						// to ImgeCompress as the output name.
						photoId=""+System.currentTimeMillis();
						String path =Environment.getExternalStorageDirectory().getPath()+"/checheyituo/";
				        File photoPath = new File(path); //获取目录的路径
				        if(!photoPath.exists()){//不存在创建
				        	photoPath.mkdir();			        	
				        }
						//相册
						Intent albumIntent;
						// API 19 and up uses the document picker and older releases the media
						// store picker; onActivityResult resolves the returned URI differently for
						// each.
						if (Build.VERSION.SDK_INT >= 19) {
							albumIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							albumIntent.addCategory(Intent.CATEGORY_OPENABLE);
							albumIntent.setType("image/*");
						} else {
					        albumIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					        albumIntent.setType("image/*"); 
						}
				        if(v.getId()==R.id.camera_imageButton1){
				        	startActivityForResult(albumIntent,ALBUM_GREQUEST_CODE);
				        }else if(v.getId()==R.id.camera_imageButton2){
				        	startActivityForResult(albumIntent,ATTACHMENT_ALBUM_GREQUEST_CODE);
				        }else if(v.getId()==R.id.camera_imageButton3){
				        	startActivityForResult(albumIntent,ALBUM_GREQUEST_CODE2);
				        }
					}else{
						ToastUtil.makeText(OrderLoadInfoActivity.this, "正在启动拍照功能");
						Intent cameraIntent = new Intent();//照相机
						cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
						String path =Environment.getExternalStorageDirectory().getPath()+"/checheyituo/";
				        File photoPath = new File(path); //获取目录的路径
				        if(!photoPath.exists()){//不存在创建
				        	photoPath.mkdir();			        	
				        }
				        // Naming by milliseconds gives each capture its own file.
				        photoId=""+System.currentTimeMillis();//以当前时间命名图片
				        photoFile =new File(photoPath.toString()+"/"+photoId+".jpg");
					    if(v.getId()==R.id.camera_imageButton1){
						    // The camera writes to the file given as EXTRA_OUTPUT, so its URI is
						    // stored in the slot before launch; onActivityResult reads the path
						    // back from infoPhotoUri rather than from the returned intent.
						    infoPhotoUri[i] = Uri.fromFile(photoFile);
						    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, infoPhotoUri[i]);
					        startActivityForResult(cameraIntent,CAMERA_GREQUEST_CODE);}
					    else if(v.getId()==R.id.camera_imageButton2){
							    infoPhotoUri[j+5] = Uri.fromFile(photoFile);
						        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, infoPhotoUri[j+5]);
						        startActivityForResult(cameraIntent,ATTACHMENT_GREQUEST_CODE);							    	
					    }
					    else if(v.getId()==R.id.camera_imageButton3){
							    infoPhotoUri[k+10] = Uri.fromFile(photoFile);
						        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, infoPhotoUri[k+10]);
						        startActivityForResult(cameraIntent,CAMERA_GREQUEST_CODE2);							    	   	
					    }
					}
					
				}				        
			})			           
			.create()					            
			.show();					
			break;							
							
		
		case R.id.vin_scan:
			ToastUtil.makeText(this, "正在启动二维码扫描功能");
			Intent vinIntent = new Intent();
			vinIntent.setClass(this, ScanCaptureActivity.class);				
			vinIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(vinIntent, VIN_SCANNIN__CODE);
			break;
		case R.id.vin_add:
			// An empty or already listed VIN is rejected; otherwise it is added, the list is
			// resized and the field is cleared.
			if(vinEditText.getText().toString().equals("")){
				ToastUtil.makeText(this, "车架号不能为空");
			}else if(isRepeat(vinEditText.getText().toString())){
				ToastUtil.makeText(this, "车架号不能重复");
			}else {
				vin.add(vinEditText.getText().toString());
				Log.i("mlwl.trucker",""+vin);
				vinItemApdapter.notifyDataSetChanged();
				fixListViewHeight(vinListView);
				ToastUtil.makeText(this, "添加成功");
				vinEditText.setText("");
			}
			break;
		case R.id.back_cancle:
			// In view mode, or after a successful submit, this button leaves the screen; in edit
			// mode it only returns to view mode.
			if (!onEdit||isSubmit) {
				updateOrder();
				break;
			} else {
				onEdit = !onEdit;
				onEditState(onEdit);
			}
			break;
		case R.id.edit_save:
			// Editing is refused for orders locked in initDate.
			if (!editEnable) {
				ToastUtil.makeText(this, "订单已完成，无法编辑");
				break;
			}
			// In edit mode the button saves after confirmation; in view mode it switches to edit
			// mode.
			if (onEdit) {
				new AlertDialog.Builder(this).setTitle("确认修改？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								submit();
							}
						}).setNegativeButton("取消", null).show();
			} else {
				ProgressCircleUtil.dismiss(progressCircle);
				onEdit = true;
				onEditState(onEdit);
			}

			break;
		default:
			break;
		}
		}		
	/**
	 * Returns the index of the first thumbnail with no drawable, or -1 when all are filled; for
	 * example, with views 0 and 1 showing pictures it returns 2. Server images count as filled as
	 * soon as the loader puts any drawable in their view.
	 */
	public int isNone(ImageView[] imageView){
		int k = -1;

		Log.d("mlwl.trucker","imageView:"+imageView.length);
		for (int i = 0; i < imageView.length; i++) {
			if (imageView[i].getDrawable()== null) {
				k=i;
				break;
			}
		}
		Log.d("mlwl.trucker","k:"+k);
		return k;
	}
	 /**
	  * Runs on the main thread and is the only place that moves the screen between the loading,
	  * uploading and submitted states.
	  */
	 private Handler handler = new Handler() {
	    	@Override  
	         public void handleMessage(Message msg) {  
	           
	     		
	             switch (msg.what) {  	
	                 // Each empty or failed server image entry posts one of these. Once downCount
	                 // equals infoTypeNumber, the spinner goes away and every slot with an image
	                 // has its row shown; the companion layout i0, i1 or i2 for slot 3, 8 or 13 is
	                 // made invisible.
	                 case LOAD_INFO_SUCCESS: {
	                	 downCount++;
	                 	if (downCount == infoTypeNumber) {
	                 		ProgressCircleUtil.dismiss(progressCircle);
		                 	for (int i = 0; i < linearLayout_image.length; i++) {
		                 		if (infoUr[i] != null) {
		                 			linearLayout_image[i].setVisibility(View.VISIBLE);
		                 			if (i == 3) {
		                 				linearLayout_i0.setVisibility(View.INVISIBLE);
		 							}
		                 			if (i == 8) {
		                 				linearLayout_i1.setVisibility(View.INVISIBLE);
		 							}
		                 			if (i == 13) {
		                 				linearLayout_i2.setVisibility(View.INVISIBLE);
		 							}
		                 			
		                 		}
		                 	}
	                 	}
	    	         	
	                 	break;}	                                
	                 // After the form is accepted, the result screen opens with the same position
	                 // and infoType 2, and this activity finishes.
	                 case UPLOAD_ORDER_SUCCESS:{
			        	ProgressCircleUtil.dismiss(progressCircle);
			        	ToastUtil.makeText(OrderLoadInfoActivity.this, "装车单上传成功");
			        	edit_save.setText("已提交");
			        	back_cancle.setText("返回");
			        	submitState(true);
			        	back_cancle.setEnabled(true);
			        	isSubmit = true;
			        	Intent intent = new Intent(OrderLoadInfoActivity.this, OrderEditSuccessActivity.class);	
			        	intent.putExtra("position",position);
						intent.putExtra("infoType", 2);
						startActivity(intent);			        	
			        	OrderLoadInfoActivity.this.finish();					
						
			            break; 
	                 	}
	                 // Reached only from OrderPost; jsonArray now holds the fresh list, so the
	                 // normal setup runs here.
	                 case UPDATE_ORDER_SUCCESS:{
	     	        	ProgressCircleUtil.dismiss(progressCircle);
	                 	initDate();
	                	onEditState(onEdit);
	                	break;
	                 }
	                 // Without the list the record cannot be edited, so save is disabled, and
	                 // isSubmit makes leaving set RESULT_CANCELED.
	                 case UPDATE_ORDER_FAILURE:{
	                	 ProgressCircleUtil.dismiss(progressCircle);
	                	 ToastUtil.makeText(OrderLoadInfoActivity.this, "获取订单信息失败");
	                	 edit_save.setEnabled(false);

	                	 isSubmit = true;
	                	 break;
	                 }
	                 // Any failed upload aborts this save; the controls are re-enabled and count
	                 // is reset.
	                 case UPLOAD_PHOTO_FAILURE:{
	     	        	ProgressCircleUtil.dismiss(progressCircle);
	     	        	ToastUtil.makeText(OrderLoadInfoActivity.this, "拍照上传失败，请重新上传");
	     	        	submitState(false);
	     	        	count = 0;
	                 	break;
	                 }
	                 // A load failure disables saving.
	                 case LOAD_INFO_FAILURE: {
	     	        	ProgressCircleUtil.dismiss(progressCircle);
	     	        	downCount = 0;
	     	        	ToastUtil.makeText(OrderLoadInfoActivity.this, "获取装车单失败，请稍后重试");
	     	        	edit_save.setEnabled(false);
	     	        	count = 0;
	                 	break;
	                 }
	                 case UPLOAD_ORDER_FAILURE:
	     	        	ProgressCircleUtil.dismiss(progressCircle);
	     	        	ToastUtil.makeText(OrderLoadInfoActivity.this, "装车单上传失败，请重新上传");
	     	        	submitState(false);
	     	        	count = 0;
	                 	break;
				// Sent once every slot has reported; the form post runs on a new thread and
				// answers with UPLOAD_ORDER_SUCCESS or UPLOAD_ORDER_FAILURE.
				case UPLOAD_ORDER_STATE:{
					ToastUtil.makeText(OrderLoadInfoActivity.this, "正在提交装车单");
					Log.d("mlwl.trucker","正在提交装车单");
					Runnable postRunnable = new Runnable() {

						@Override
						public void run() {
							//request URL
							String url = "http://www.cargo-app.example/api/driver/editDocumentUpload";
							Log.i("mlwl.trucker", "==> 提交装车单, url: " + url);

							List<NameValuePair> params = new ArrayList<NameValuePair>();

							params.add(new BasicNameValuePair("order_sn", order_sn + ""));//获取本地订单号
							// The document number is read from the field at post time, so a
							// scanned or typed value is sent as shown.
							document_sn =order_number_textView.getText().toString();
							
								params.add(new BasicNameValuePair("document_sn", document_sn));
							// All five entries of each array are sent, including null values for
							// slots without a name uploaded in this save.
							for (int j = 0; j < upload_img.length; j++) {
								params.add(new BasicNameValuePair("upload_img["+j+"]", upload_img[j]));
							}
							for (int j = 0; j < attachment.length; j++) {
								params.add(new BasicNameValuePair("attachment["+j+"]", attachment[j]));
							}
							for (int j = 0; j < down_img.length; j++) {
								params.add(new BasicNameValuePair("down_img["+j+"]", down_img[j]));
							}
							// VINs are joined with commas, so [A1, B2] becomes A1,B2, the same
							// format getLoadInfo splits.
							String vinSum="";
							for (int j = 0; j < vin.size(); j++) {
								if (j == 0) {
									vinSum+=vin.get(j);
								} else {
									vinSum+=","+vin.get(j);
								}
								
							}
							params.add(new BasicNameValuePair("vin", vinSum));
							Log.d("mlwl.trucker","params:"+params);
							try {
								//request HTTP
								
								String result= HttpPostUtil.HttpPostResult(url, params, OrderLoadInfoActivity.this.context);

								Message msg = new Message();								
								//判断错误码
								Log.i("mlwl.trucker", "result:" + result);
								// A null result or the text "null" counts as failure; otherwise
								// the error field must be 0.
								if(result==null||result.equals("null")){
									msg.what = UPLOAD_ORDER_FAILURE;
						        	 handler.sendMessage(msg);
								}else{
									JSONObject jsonObj = new JSONObject(result);

									int error_code = jsonObj.getInt("error");
									Log.i("mlwl.trucker", "error:" + error_code);
	
									if (error_code == 0) {
										msg.what = UPLOAD_ORDER_SUCCESS;
										 handler.sendMessage(msg);
									}
									else{
										msg.what = UPLOAD_ORDER_FAILURE;
							        	 handler.sendMessage(msg);
									}
								}
								
							} catch (JSONException e) {
								Log.i("mlwl.trucker", "==> JSONException: " + e);
								e.printStackTrace();
								// Parse and other errors also end in UPLOAD_ORDER_FAILURE, so the
								// controls come back.
								handler.sendEmptyMessage(UPLOAD_ORDER_FAILURE);
							} catch (Exception e) {
								Log.i("mlwl.trucker", "==> Exception: " + e);
								e.printStackTrace();
								handler.sendEmptyMessage(UPLOAD_ORDER_FAILURE);
							}
						}
					};
					new Thread(postRunnable).start(); // 启动线程
					break;}
	                 // All three per-slot success codes share one counter. For example, with
	                 // infoTypeNumber 15 and 4 filled slots, submit posts 11 messages at once and
	                 // the 4 uploads add the rest; the 15th message triggers the form post.
	                 case UPLOAD_ATTACHMENT_SUCCESS:
	                 case UPLOAD_PHOTO_SUCCESS:
	                 case UPLOAD_PHOTO_SUCCESS2:{	
	                	 count++;
	                 	Log.i("mlwl.trucker", "count:"+count);
	                	if (count == (infoTypeNumber)) {
	                		Message msg2 = new Message();
							 msg2.what = UPLOAD_ORDER_STATE;
				        	 handler.sendMessage(msg2);
						}
	                 	break; 
	                 }
	             			
	             		
	             		
	             // Any other code shows an error toast and re-enables the controls.
	             default:
	            	 ToastUtil.makeText(OrderLoadInfoActivity.this, "操作异常，请重试");
	            	 submitState(false);
	                 break;  
	             }  
	             super.handleMessage(msg);
	         }
};
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
	
    switch (requestCode) {
	// On return from the photo editor, every slot whose infoUr is null is cleared in all three
	// places (picked URI, uploaded name, thumbnail), and isDelete marks the record as changed.
	case PHOTO_EDIT:
		if (resultCode == RESULT_OK) {
			for (int i = 0; i < infoPhotoUri.length; i++) {
				if (infoUr[i] == null) {
					infoPhotoUri[i] = null;
					// Slot ranges map to rows: 0–4 is row 1, 5–9 is row 2 with offset 5, and 10–14
					// is row 3 with offset 10.
					if (i <= 4) {
						upload_img[i]=null;
						camera_imageView1[i].setImageDrawable(null);
					}else if(5<=i&&i<=9){
						attachment[i-5]=null;
						camera_imageView2[i-5].setImageDrawable(null);
					}else if(i>=10) {
						down_img[i-10]=null;
						camera_imageView3[i-10].setImageDrawable(null);
					}
				}
				
			}
			isDelete = true;
		}

		break;
	case SCANNIN_GREQUEST_CODE:
    	if (resultCode == RESULT_OK) {
            // The scanner returns its text in a bundle under "result".
            Bundle bundle = data.getBundleExtra("bundle");
            String order_number_result = bundle.getString("result");
    		order_number_textView.setText(order_number_result);
    		document_sn = order_number_result;
        }
    	break;
	case VIN_SCANNIN__CODE:
    	if (resultCode == RESULT_OK) {
            Bundle bundle = data.getBundleExtra("bundle");
            String result = bundle.getString("result");
    		
    		
    		// Scanned VINs pass the same duplicate check as typed ones.
    		if (isRepeat(result)) {
    			ToastUtil.makeText(this, "车架号不能重复");
    			
			} else {
				vin.add(result);
	    		Log.i("mlwl.trucker",""+vin);
	    		vinItemApdapter.notifyDataSetChanged();
	    		fixListViewHeight(vinListView);
	    		ToastUtil.makeText(this, "添加成功");
			}
    		
        }
    	break;
	case CAMERA_GREQUEST_CODE:  //调用照相机返回图片文件
	case ALBUM_GREQUEST_CODE:
	case ATTACHMENT_GREQUEST_CODE:
	case ATTACHMENT_ALBUM_GREQUEST_CODE:
    case CAMERA_GREQUEST_CODE2:
	case ALBUM_GREQUEST_CODE2:
		// Camera results take the path from the URI stored before launch, and album results
		// resolve the returned URI to a file path. If resolving fails, a toast is shown and
		// handling ends before any upload step.
		if (resultCode == RESULT_OK) {
			if (requestCode == CAMERA_GREQUEST_CODE) {
				path = infoPhotoUri[i].toString();
				
			}else if (requestCode == ATTACHMENT_GREQUEST_CODE) {
				path = infoPhotoUri[j+5].toString();
				
			}else if (requestCode == CAMERA_GREQUEST_CODE2) {
				path = infoPhotoUri[k+10].toString();
				
			}
			else if (requestCode == ALBUM_GREQUEST_CODE) {
				try {
					  
			    	if (Build.VERSION.SDK_INT >= 19) {
			    		path = AlbumsPickerPath.getPath(this, data.getData());
			    		infoPhotoUri[i] = Uri.parse(path);
			    	} else {
			    		infoPhotoUri[i] = data.getData();
			    		path = UriUtil.getRealPathFromURI(infoPhotoUri[i], this);
			    	}
				} catch (Exception e) {
					ToastUtil.makeText(this, "相册获取图片失败");
					Log.e("mlwl.trucker", "相册获取图片失败");
					break;
				}
			}else if (requestCode == ATTACHMENT_ALBUM_GREQUEST_CODE) {
				try {
					if (Build.VERSION.SDK_INT >= 19) {
						path = AlbumsPickerPath.getPath(this, data.getData());
						infoPhotoUri[j+5] = Uri.parse(path);
					} else {
						infoPhotoUri[j+5] = data.getData();
						path = UriUtil.getRealPathFromURI(infoPhotoUri[j+5], this);
					}
				} catch (Exception e) {
					ToastUtil.makeText(this, "相册获取图片失败");
					Log.e("mlwl.trucker", "相册获取图片失败");
					break;
				}
				
			}else if (requestCode == ALBUM_GREQUEST_CODE2) {
				try {
					  
			    	if (Build.VERSION.SDK_INT >= 19) {
			    		path = AlbumsPickerPath.getPath(this, data.getData());
			    		infoPhotoUri[k+10] = Uri.parse(path);
			    	} else {
			    		infoPhotoUri[k+10] = data.getData();
			    		path = UriUtil.getRealPathFromURI(infoPhotoUri[k+10], this);
			    	}
				} catch (Exception e) {
					ToastUtil.makeText(this, "相册获取图片失败");
					Log.e("mlwl.trucker", "相册获取图片失败");
					break;
				}
			}

			
			
	path=path.replace("file://","");
	Log.i("mlwl.trucker", "照相图片path:"+path);
			 
			try {
				
				
				// The picture is compressed under the name photoId, and the slot is pointed at the
				// compressed file; if compression throws, the uncompressed path is kept.
				ImgeCompress imgeCompress = new ImgeCompress(path, photoId);
		    	 path=imgeCompress.getPath();
		    	 if (requestCode == CAMERA_GREQUEST_CODE || requestCode == ALBUM_GREQUEST_CODE) {
		    		 infoPhotoUri[i]=Uri.parse(path);
				} else if (requestCode == ATTACHMENT_GREQUEST_CODE || requestCode == ATTACHMENT_ALBUM_GREQUEST_CODE) {
					infoPhotoUri[j+5]=Uri.parse(path);
				}else if (requestCode == CAMERA_GREQUEST_CODE2 || requestCode == ALBUM_GREQUEST_CODE2) {
					infoPhotoUri[k+10]=Uri.parse(path); 
				}
		    	
			} catch (Exception e) {
				e.printStackTrace();
			}

		    Log.i("mlwl.trucker", "上传图片path:"+path);
		    final File uploadFile = new File(path); 
			// A missing file stops here, so no thumbnail or infoUr entry is set.
			if(!uploadFile.exists()){	
				ToastUtil.makeText(this, "上传文件不存在");
				 Log.i("mlwl.trucker", "上传文件不存在");
				 break;
            }
			Log.i("mlwl.trucker", "上传图片已就绪");
			// Showing the thumbnail makes isNone see the view as filled, and setting infoUr keeps
			// its row visible in view mode.
			if(requestCode==CAMERA_GREQUEST_CODE||requestCode==ALBUM_GREQUEST_CODE){
				camera_imageView1[i].setImageURI(infoPhotoUri[i]);
				infoUr[i]=infoPhotoUri[i];
				
			}else if(requestCode==CAMERA_GREQUEST_CODE2||requestCode==ALBUM_GREQUEST_CODE2){
				camera_imageView3[k].setImageURI(infoPhotoUri[k+10]);
				infoUr[k+10]=infoPhotoUri[k+10];
				
			}else if(requestCode==ATTACHMENT_GREQUEST_CODE||requestCode==ATTACHMENT_ALBUM_GREQUEST_CODE){
				camera_imageView2[j].setImageURI(infoPhotoUri[j+5]);
				infoUr[j+5]=infoPhotoUri[j+5];
				
			}
			
		}
		else{
			// 取消拍照或选图时清空该位置，保存时不上传不存在的文件
			if (requestCode == CAMERA_GREQUEST_CODE || requestCode == ALBUM_GREQUEST_CODE) {
				infoPhotoUri[i] = null;
			} else if (requestCode == ATTACHMENT_GREQUEST_CODE || requestCode == ATTACHMENT_ALBUM_GREQUEST_CODE) {
				infoPhotoUri[j+5] = null;
			} else {
				infoPhotoUri[k+10] = null;
			}
			ToastUtil.makeText(this, "获取图片失败");
		}
		
		break;
	default:
		break;
}}
    /**
     * Refuses to save when nothing changed. Otherwise it disables the controls and reports every
     * slot once to the handler, uploading filled slots and counting empty ones immediately.
     */
    public void submit() {
    	
    	boolean noneTag1 = false,noneTag2 = true,noneTag3 = false;
				
			
			// noneTag1, noneTag2 and noneTag3 are true when the number, the photo set and the VIN
			// list are unchanged. For example, with vin [A1, B2], server vin A1,B2 and no new
			// picture, all three hold, and unless a photo was deleted saving is refused.
			if (order_number_textView.getText().toString().equals(document_snStr)) {
				noneTag1=true;
			}
			Log.d("mlwl.trucker",""+noneTag1);
			for (int k = 0; k < infoPhotoUri.length; k++) {
				if (infoPhotoUri[k]!=null) {
					noneTag2=false;
					break;
				}
				
			}
			Log.d("mlwl.trucker",""+noneTag2);
			String vinSum="";
			for (int j = 0; j < vin.size(); j++) {
				if (j == 0) {
					vinSum+=vin.get(j);
				} else {
					vinSum+=","+vin.get(j);
				}
				
			}
			if (vinSum.equals(vinStr)) {
				noneTag3=true;
			}
			Log.d("mlwl.trucker",""+noneTag3);
			if(noneTag1&&noneTag2&&noneTag3&&!isDelete){
				 ToastUtil.makeText(this, "未做任何修改，不能保存");
				 
	         }else{
	        	 ProgressCircleUtil.show(progressCircle, getApplicationContext());
	        	 submitState(true);
	        	 ToastUtil.makeText(this, "正在上传图片，请稍候");
	        	 // 每次提交重新计数上传结果
	        	 count = 0;
	        	 // Loops over the first infoTypeNumber slots, and the slot range chooses the type
	        	 // passed to photoUpload and the success code for an empty slot.
	        	 for (int i  = 0; i < infoTypeNumber; i++) {
	        		 // 空位直接计数，其余上传
	        		 if (i < 5) {
	        			 if (infoPhotoUri[i] == null) {
	        				 Message msg = new Message(); 
	        				 msg.what = UPLOAD_PHOTO_SUCCESS;		     		        	
	        				 handler.sendMessage(msg);
	        				 continue;
	        			 } else {
	        				 photoUpload(0, i);
	        				
	        			 }
	        			 
					} else if (i >= 5&&i <= 9) {//附件
						if (infoPhotoUri[i] == null) {
	        				 Message msg = new Message(); 
	        				 msg.what = UPLOAD_ATTACHMENT_SUCCESS;		     		        	
	        				 handler.sendMessage(msg);
	        				 continue;
	        			 } else {
	        				 photoUpload(1, i);
	        				
	        			 }
						
					} else if (i >= 10&&i <= 14) {
						if (infoPhotoUri[i] == null) {
	        				 Message msg = new Message(); 
	        				 msg.what = UPLOAD_PHOTO_SUCCESS2;		     		        	
	        				 handler.sendMessage(msg);
	        				 continue;
	        			 } else {
	        				 photoUpload(2, i);
	        				
	        			 }
					}
	        	 }
	         }	
		}
	/**
	 * Edit mode shows all fifteen rows and the add controls and keeps the document number field
	 * disabled. View mode hides empty rows and the input controls, and shows the edit button grey
	 * when editEnable is false.
	 */
	public void onEditState(boolean onEdit) {
		if (onEdit) {
			camera_imageButton1.setVisibility(View.VISIBLE);
			camera_imageButton2.setVisibility(View.VISIBLE);
			camera_imageButton3.setVisibility(View.VISIBLE);
			order_number_textView.setEnabled(false);
			vin_scan.setVisibility(View.VISIBLE);
			vinEditText.setEnabled(onEdit);
			vin_add.setEnabled(onEdit);
			vin_add.clearFocus();
			back_cancle.setText("取消");
			edit_save.setText("保存");
			edit_save.setBackgroundResource(R.drawable.btnbg_bule);
			linearLayout_vin.setVisibility(View.VISIBLE);

			for (int i = 0; i < linearLayout_image.length; i++) {
				linearLayout_image[i].setVisibility(View.VISIBLE);
			}
			linearLayout_i0.setVisibility(View.INVISIBLE);
			linearLayout_i1.setVisibility(View.INVISIBLE);
			linearLayout_i2.setVisibility(View.INVISIBLE);

			vinItemApdapter.notifyDataSetChanged();
		} else {
			
			camera_imageButton1.setVisibility(View.GONE);
			camera_imageButton2.setVisibility(View.GONE);
			camera_imageButton3.setVisibility(View.GONE);
			order_number_textView.setEnabled(onEdit);
			scan_imageButton.setVisibility(View.GONE);
			vin_scan.setVisibility(View.GONE);
			vinEditText.setEnabled(onEdit);
			vin_add.setEnabled(onEdit);
			back_cancle.setText("返回");
			edit_save.setText("编辑");
			if (editEnable) {
				edit_save.setBackgroundResource(R.drawable.btnbg_bule2);
			} else {
				edit_save.setBackgroundResource(R.drawable.btnbg_gray);
			}
			
			linearLayout_vin.setVisibility(View.GONE);
			for (int i = 0; i < linearLayout_image.length; i++) {		
				// An empty slot 3, 8 or 13 also hides its companion layout i0, i1 or i2.
				if (infoUr[i] == null) {
					linearLayout_image[i].setVisibility(View.GONE);
					if (i == 3) {
        				linearLayout_i0.setVisibility(View.GONE);
					}
        			if (i == 8) {
        				linearLayout_i1.setVisibility(View.GONE);
					}
        			if (i == 13) {
        				linearLayout_i2.setVisibility(View.GONE);
					}
				}
			}
			
			// Redraws the VIN rows so their delete buttons follow the mode.
			vinItemApdapter.notifyDataSetChanged();
		}
	}
	/**
	 * true while uploading sets onSubmit, which blocks VIN deletion, and disables every input;
	 * false re-enables them.
	 */
	public void submitState(boolean state) {
		onSubmit=state;
		back_cancle.setEnabled(!state);
		edit_save.setEnabled(!state);
		order_number_textView.setEnabled(!state);
		scan_imageButton.setEnabled(!state);
		camera_imageButton1.setEnabled(!state);
		camera_imageButton2.setEnabled(!state);
		camera_imageButton3.setEnabled(!state);
		vin_scan.setEnabled(!state);
		camera_imageButton2.setEnabled(!state);
		vinEditText.setEnabled(!state);
		vin_add.setEnabled(!state);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes through updateOrder before the default handling runs.
        if(keyCode==KeyEvent.KEYCODE_BACK){
        	updateOrder();
        }
		return super.onKeyDown(keyCode, event);
	}
	public void back(View v) {
		updateOrder();
	}
	/**
	 * Both branches finish; RESULT_CANCELED is set only when isSubmit is true, after a submit or a
	 * failed list refresh.
	 */
	private void updateOrder() {
		if (isSubmit) {
			Intent intent = new Intent();
			this.setResult(RESULT_CANCELED, intent);
	        this.finish();
		}else {
			this.finish();
		}
		
		
	}
	/**
	 * Exact, case-sensitive match against the current VIN list.
	 */
	public boolean isRepeat(String str) {
	    for (int i = 0; i <vin.size(); i++) {
	      if (str.equals(vin.get(i))) {
	        return true;
	      }
	    }
	    return false;
	  }
	/**
	 * Opens the photo editor for one slot and passes whether editing is allowed; its result comes
	 * back as PHOTO_EDIT.
	 */
	public void photoBrowse(int position) {

		Intent intent = new Intent(this,LoadInfoPhotoEditActivity.class);	
		intent.putExtra("position", position);
		intent.putExtra("onEdit",onEdit);
		startActivityForResult(intent, PHOTO_EDIT);
	}
	/**
	 * Fills the fields from the order at position and starts loading its images. Each image array
	 * adds its length to infoTypeNumber, and empty entries post LOAD_INFO_SUCCESS directly.
	 */
	void getLoadInfo() {
		try {
			JSONObject jsonObject = jsonArray.getJSONObject(position);				
			order_sn=jsonObject.getString("order_sn");
			document_snStr=jsonObject.getString("document_sn");
			order_number_textView.setText(document_snStr);
			// Times are stored in seconds and multiplied by 1000 to get milliseconds; for example,
			// 1000 becomes 1000000.
			upload_time.setText(DateUtil.getDateToStringMin(jsonObject.getLong("upload_time")*1000));
			down_time.setText(DateUtil.getDateToStringMin(jsonObject.getLong("down_time")*1000));

			vinStr = jsonObject.getString("vin");
			
			// A non-empty vin string is split on commas into the list, so A1,B2 gives two rows.
			if (!(vinStr ==null||vinStr.length()==0)) {
				
				String[] vinStrArray = vinStr.split(",");
				for (int i = 0; i < vinStrArray.length; i++) {
					vin.add(vinStrArray[i]);
				}
				vinItemApdapter.notifyDataSetChanged();
				fixListViewHeight(vinListView);
			}
			
			
			try {
				JSONArray upload_imgJsonArray = jsonObject.getJSONArray("upload_img");
				infoTypeNumber += upload_imgJsonArray.length();

				for (int i = 0; i < upload_imgJsonArray.length(); i++) {
					if (upload_imgJsonArray.get(i).equals("")) {
						Log.d("mlwl.trucker", "upload_imgJsonArray.get(" + i + ") is null");
						Message msg = new Message();
						msg.what=LOAD_INFO_SUCCESS;
						handler.sendMessage(msg);
						continue;
					}
					// Non-empty entries are file names under the uploads path. The loader fills
					// the thumbnail asynchronously, and infoUr keeps the URL so the slot counts as
					// filled.
					URL url = new URL("http://www.cargo-app.example/uploads/"+upload_imgJsonArray.get(i));
					Log.d("mlwl.trucker","upload_imgJsonArray.get(+"+i+"):"+upload_imgJsonArray.get(i));
					imageLoader.displayImage(url.toString(), camera_imageView1[i],displayImageOptions);
					infoUr[i]=url;
				}
			} catch (Exception e) {
				Log.e("mlwl.trucker","upload_img Exception"+e);
				Message msg = new Message();
				msg.what=LOAD_INFO_SUCCESS;
				handler.sendMessage(msg);
			}
			try {
				JSONArray attachmentJsonArray = jsonObject.getJSONArray("attachment");
				infoTypeNumber += attachmentJsonArray.length();
				for (int i = 0; i < attachmentJsonArray.length(); i++) {
					if (attachmentJsonArray.get(i).equals("")) {
						Log.d("mlwl.trucker", "attachmentJsonArray.get(" + i + ") is null");
						Message msg = new Message();
						msg.what=LOAD_INFO_SUCCESS;
						handler.sendMessage(msg);
						continue;
					}
					URL url = new URL("http://www.cargo-app.example/uploads/"+attachmentJsonArray.get(i));
					imageLoader.displayImage(url.toString(), camera_imageView2[i],displayImageOptions);
					infoUr[i+5]=url;
				}
			} catch (Exception e) {
				Log.e("mlwl.trucker","attachment Exception"+e);
				Message msg = new Message();
				msg.what=LOAD_INFO_SUCCESS;
				handler.sendMessage(msg);
			}
			// Down images are read only at status 3 or above, matching the section hidden in
			// initDate.
			if (jsonObject.getInt("status") >= 3) {
				try {
					JSONArray down_imgJsonArray = jsonObject.getJSONArray("down_img");
					infoTypeNumber += down_imgJsonArray.length();
					
					
					for (int i = 0; i < down_imgJsonArray.length(); i++) {
						if (down_imgJsonArray.get(i).equals("")) {
							Log.d("mlwl.trucker", "down_imgJsonArray.get(" + i + ") is null");
							Message msg = new Message();
							msg.what=LOAD_INFO_SUCCESS;
							handler.sendMessage(msg);
							continue;
						}
						URL url = new URL("http://www.cargo-app.example/uploads/"+down_imgJsonArray.get(i));
						imageLoader.displayImage(url.toString(), camera_imageView3[i],displayImageOptions);
						infoUr[i+10]=url;
						
					}
				} catch (Exception e) {
					Log.e("mlwl.trucker","down_img Exception"+e);
					Message msg = new Message();
					msg.what=LOAD_INFO_SUCCESS;
					handler.sendMessage(msg);
				}
			}
		
		} catch (JSONException e) {
			Log.e("mlwl.trucker", "JSONException:" + e);
			e.printStackTrace();
		}
	}
	/**
	 * Uploads one slot on the shared pool; type 0, 1 or 2 selects upload_img, attachment or
	 * down_img, at index i, i-5 or i-10.
	 */
	public void photoUpload(final int type, final int i) {
		executorService.submit(new Runnable() {
			// The File is built from the slot's path when the Runnable is created, on the caller's
			// thread.
			File uploadFile = new File(infoPhotoUri[i].getPath());

			@Override
			public void run() {

				try {
					Message msg = new Message();
					String uploadResult = PostFile.doPostFile(uploadFile);
					Log.i("mlwl.trucker", "uploadResult["+i+"]:" + uploadResult);
					JSONObject jsonObj = new JSONObject(uploadResult);
					int error_code = jsonObj.getInt("error");
					Log.i("mlwl.trucker", "error:" + error_code);
					if (error_code == 0) {
						// fileName holds a JSON array as a string, and its first element is the
						// stored name.
						JSONArray fileJsonArray = new JSONArray(jsonObj.getString("fileName"));
						if (type == 0) {
							upload_img[i] = fileJsonArray.getString(0);
							Log.d("mlwl.trucker", upload_img[i]);
							msg.what = UPLOAD_PHOTO_SUCCESS;
						} else if (type == 1) {
							attachment[i-5] = fileJsonArray.getString(0);
							Log.d("mlwl.trucker", attachment[i-5]);
							msg.what = UPLOAD_ATTACHMENT_SUCCESS;
						}else if (type == 2) {
							down_img[i-10] = fileJsonArray.getString(0);
							Log.d("mlwl.trucker", down_img[i-10]);
							msg.what = UPLOAD_PHOTO_SUCCESS2;
						}

						// The handler counts this toward count; a non-zero error or any exception
						// posts UPLOAD_PHOTO_FAILURE instead, which aborts the save.
						handler.sendMessage(msg);
					} else {
						msg.what = UPLOAD_PHOTO_FAILURE;
						handler.sendMessage(msg);
					}

				} catch (JSONException e) {
					Log.i("mlwl.trucker", "==> JSONException: " + e);
					e.printStackTrace();
					handler.sendEmptyMessage(UPLOAD_PHOTO_FAILURE);
				} catch (Exception e) {
					Log.i("mlwl.trucker", "==> Exception: " + e);
					e.printStackTrace();
					handler.sendEmptyMessage(UPLOAD_PHOTO_FAILURE);
				}
			}
		});
		
	}
	/**
	 * Runs on a worker thread. It posts to the order list endpoint with no parameters and replaces
	 * jsonArray with the response. It reports UPDATE_ORDER_SUCCESS, or keeps the preset
	 * UPDATE_ORDER_FAILURE when the result is null or cannot be parsed.
	 */
	private void OrderPost() {
		
		
		final Message msg = new Message();
		msg.what = UPDATE_ORDER_FAILURE;
		//request URL
		String url = "http://www.cargo-app.example/api/driver/orderList";
		Log.i("mlwl.trucker", "==> 获取订单列表, url: " + url);

		// POST params
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String result = null;
		try {
			//request HTTP
			result = HttpPostUtil.HttpPostResult(url, params, context);
			Log.i("mlwl.trucker", "==> Order result: " + result);
			if (result == null) {
				msg.what = UPDATE_ORDER_FAILURE;
			}
			else {

				jsonArray = new JSONArray(result);
				Log.i("mlwl.trucker", "==> josnObj: " + jsonArray.length());
				msg.what = UPDATE_ORDER_SUCCESS;
				
			}
		} catch (JSONException e) {
			Log.i("mlwl.trucker", "==> JSONException: " + e);
			e.printStackTrace();
		}
		

		// Sent with whichever code was set, so the handler dismisses the spinner shown in
		// onCreate.
		handler.sendMessage(msg);
	}
}
