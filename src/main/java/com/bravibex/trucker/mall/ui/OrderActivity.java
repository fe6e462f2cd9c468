/*
 * Shows a paged, filterable list of orders fetched as JSON. A worker thread posts to the
 * order-list endpoint, parses the reply into jsonArray and sends a message to a main-thread
 * Handler, which attaches the refresh listener and adapter and then applies the selected tab.
 * typeChange derives orderJsonArray from jsonArray as all orders, completed ones, abnormal ones or
 * search hits. OrderItemAdapter shows that array a page at a time. Row buttons open the order
 * screens with the order's index in jsonArray. onActivityResult either reloads or marks a change,
 * and leaving reports RESULT_OK once a change was marked.
 */
package com.bravibex.trucker.mall.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.OrderBaseACtivity;
import com.bravibex.trucker.mall.model.DragListView;
import com.bravibex.trucker.mall.model.GifView;
import com.bravibex.trucker.mall.order.OrderDetailsActivity;
import com.bravibex.trucker.mall.order.OrderLoadInfoActivity;
import com.bravibex.trucker.mall.order.OrderScanDeliverActivity;
import com.bravibex.trucker.mall.order.OrderScanLoadActivity;
import com.bravibex.trucker.mall.util.DateUtil;
import com.bravibex.trucker.mall.util.FileUtil;
import com.bravibex.trucker.mall.util.HttpPostUtil;
import com.bravibex.trucker.mall.util.ProgressCircleUtil;
import com.bravibex.trucker.mall.util.TelUtil;
import com.bravibex.trucker.mall.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends OrderBaseACtivity implements OnClickListener{

	/**
	 * Looked up in initView, but it gets its refresh listener and adapter only in the handler
	 * after a successful load.
	 */
	private DragListView order_listView;
	ImageButton search;
	EditText searchKey;
	
	ImageView progressCircle;// 进度转圈
	
	Button button_left; // 全部标记

	Button button_middle; // 确认交易标记
	Button button_right; // 异常标记

	
	OrderItemAdapter orderItemAdapter;
	
	/**
	 * Current tab or search mode; typeChange reads it after every reload and every load-more so
	 * the filter survives new data.
	 */
	int type = TYPE_ALL;
	/**
	 * The four mode codes only need to differ from each other; they are compared only in
	 * typeChange's switch.
	 */
	static final int TYPE_ALL = 40;
	static final int TYPE_CONFIRM = 41;
	static final int TYPE_ABNORMAL = 42;
	static final int TYPE_SEARCH = 43;

	/**
	 * 封装json数据
	 */
	JSONArray orderJsonArray = new JSONArray();
	
	/**
	 * Message codes from OrderPost to the handler.
	 */
	private static final int POST_SUCCESS = 1;// post成功
	private static final int POST_FAILURE = 2;// post失败
	
	/**
	 * Tell DLAsyncTask whether it should reload from the server or only show the next page.
	 */
	private static final int DRAG_INDEX = 31;
	private static final int LOADMORE_INDEX = 32;
	
	
	// 列表分页
	private int radix = 6;// 除基数
	private int coefficient = 1;// 系数
	
	/**
	 * Set once an order screen returns RESULT_OK, so that updateOrder passes RESULT_OK back to the
	 * caller.
	 */
	private boolean isChange = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);

		initView();

		// The spinner shown here is hidden by the handler whether the post succeeds or fails.
		initDate();
	}

	private void initView() {
		
		progressCircle = (ImageView) findViewById(R.id.progressCircle);
		progressCircle.setVisibility(View.GONE);
		order_listView = (DragListView) findViewById(R.id.order_listView);
		
		button_left = (Button) findViewById(R.id.button_left);
		button_middle = (Button) findViewById(R.id.button_middle);
		button_right = (Button) findViewById(R.id.button_right);

		button_left.setOnClickListener(this);
		button_middle.setOnClickListener(this);
		button_right.setOnClickListener(this);
		
		search = (ImageButton) findViewById(R.id.search);
		search.setOnClickListener(this);
		searchKey = (EditText) findViewById(R.id.searchKey);
		searchKey.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false;
				// Unlike the search button, this path does not check for an empty key, and an
				// empty key matches every order in typeChange.
				if(actionId==EditorInfo.IME_ACTION_SEARCH){//编辑框中文本输入完成触发
					type = TYPE_SEARCH;
					typeChange(type);
					flag = true;
				}
				return flag;
			}
		});
		
	}

	/**
	 * The network call runs on its own thread. All view work waits for the handler message.
	 */
	private void initDate() {
		ProgressCircleUtil.show(progressCircle, getApplicationContext());
		orderItemAdapter = new OrderItemAdapter(this);
		Thread orderThread = new Thread(OrderRunnable);
		orderThread.start();
	}

	private Runnable OrderRunnable = new Runnable() {
		@Override
		public void run() {
			OrderPost();
		}
	};

	/**
	 * Runs off the main thread, from initDate, DLAsyncTask and onActivityResult. The message
	 * defaults to failure, so a null reply or a JSONException both end in the failure toast.
	 * jsonArray is replaced only after the reply parses, because the constructor throws before the
	 * assignment.
	 */
	private void OrderPost() {
		Message msg = new Message();
		msg.what = POST_FAILURE;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		try {
			String result = HttpPostUtil.HttpPostResult("https://www.trucking.example/api/driver/orderList",
					params, context);
			Log.i("mlwl.trucker", "==> Order result: "+result);
			if(result == null){
				msg.what = POST_FAILURE;
			}else{
				jsonArray = new JSONArray(result);
				Log.i("mlwl.trucker", "==> josnObj: "+jsonArray.length());
				msg.what = POST_SUCCESS;
			}
		} catch (JSONException e) {
			Log.i("mlwl.trucker", "==> JSONException: "+e);
			e.printStackTrace();
		}
		// The handler was created on the main thread, so this hands control back to it for all
		// view updates.
		handler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case POST_SUCCESS:
				
				ProgressCircleUtil.dismiss(progressCircle);
				
				// The list is looked up in initView; its listener and adapter are set only after
				// the first successful load.
				order_listView.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener() {
					public void onRefresh() {
						new DLAsyncTask(OrderActivity.this,DRAG_INDEX).execute();
					}
					public void onLoadMore() {
						new DLAsyncTask(OrderActivity.this,LOADMORE_INDEX).execute();
					}
				});
				// The adapter reads the orderJsonArray field on every call rather than a copy, so
				// the filter of the chosen tab, applied on the next line, still takes effect when
				// the list lays out.
				order_listView.setAdapter(new OrderItemAdapter(OrderActivity.this));
				typeChange(type);
				break;
			case POST_FAILURE:
				
				ProgressCircleUtil.dismiss(progressCircle);
				
				ToastUtil.makeText(OrderActivity.this, "获取订单列表失败");
				break;
			}
		}
	};

	/**
	 * Pull-to-refresh does its network work in doInBackground. Load-more does nothing in the
	 * background, and onPostExecute, back on the main thread, only enlarges the page.
	 */
	class DLAsyncTask extends AsyncTask<Void, Void, Void> {

		private Context context;

		private int index;

		public DLAsyncTask(Context context, int index) {
			this.context = context;
			this.index = index;
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (index == DRAG_INDEX) {
				OrderPost();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (index == DRAG_INDEX) {
				// The worker's handler message is queued before this callback, and the handler
				// has already applied the current type to the reloaded list.
				order_listView.onRefreshComplete();
				ToastUtil.makeText(context, "刷新成功");
			} else if (index == LOADMORE_INDEX) {
				typeChange(type);
				// Worked example with 14 rows and radix 6. The first load-more has 14 > 6, so
				// coefficient becomes 2 and 12 rows show. The second has 14 > 12, so coefficient
				// becomes 3 and all 14 show. The third has 14 > 18 false, so the list is told
				// everything is loaded.
				if(orderJsonArray.length() > radix * coefficient){
					coefficient ++;
					order_listView.onLoadMoreComplete(false);
					ToastUtil.makeText(context, "获取更多成功");
				}else{
					order_listView.onLoadMoreComplete(true);
					ToastUtil.makeText(OrderActivity.this, "已加载全部");
				}
			}
		}

	}
	
	/**
	 * Reads the outer orderJsonArray and coefficient on every call, so typeChange and load-more
	 * only need to invalidate the list for the new data or page size to show.
	 */
	public class OrderItemAdapter extends BaseAdapter {
		private Context context;
		public OrderItemAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			if (orderJsonArray.length() > (radix * coefficient)) {
				return radix * coefficient;
			} else {
				order_listView.onLoadMoreComplete(true);
				return orderJsonArray.length();
			}
		}

		@Override
		public Object getItem(int position) {
			JSONObject order_item = null;
			try {
				order_item = orderJsonArray.getJSONObject(position);
			} catch (JSONException e) {
				Log.i("mlwl.trucker", "==> JSONException: "+e);
				e.printStackTrace();
			}
			return order_item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int row, View convertView,
				ViewGroup parent) {
			// The order screens read the order from the full jsonArray, so they get its index there.
			final int position = indexInJsonArray(orderJsonArray.opt(row));
			
			ViewHolder viewHolder;
			
			// Inflates a row and caches its child views in a ViewHolder tag only when the list has
			// no recycled view; otherwise it reuses the cached views.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.order_item, null);
				viewHolder.order_id = (TextView) convertView.findViewById(R.id.order_id);
				viewHolder.order_state = (TextView) convertView.findViewById(R.id.order_state);
				viewHolder.order_path = (TextView) convertView.findViewById(R.id.order_path);
				viewHolder.order_schedule = (TextView) convertView.findViewById(R.id.order_schedule);
				viewHolder.order_describe = (TextView) convertView.findViewById(R.id.order_describe);
				viewHolder.imageButton_left = (ImageButton) convertView.findViewById(R.id.imageButton_left);
				viewHolder.imageButton_middle = (ImageButton) convertView.findViewById(R.id.imageButton_middle);
				viewHolder.imageButton_right = (ImageButton) convertView.findViewById(R.id.imageButton_right);
				viewHolder.new_tips = (GifView) convertView.findViewById(R.id.new_tips);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			try {

				// Any missing key throws out of this try. Fields bound before the throw keep the
				// new values and later ones keep the recycled row's old content. A missing phone
				// therefore leaves the whole row unchanged.
				JSONObject order_item = orderJsonArray.getJSONObject(row);
				
				final String shipment_tel = order_item.getString("pallet_shipment_phone");
				
				// Recycled rows: restore what only some statuses change.
				viewHolder.imageButton_middle.setVisibility(View.VISIBLE);
				viewHolder.order_state.setTextColor(getResources().getColor(R.color.black));
				// Status chooses the label and the three buttons: 0 load, 1 and 2 load-info and
				// deliver, 3 load-info only, 4 to 6 abnormal with a fixed service number. Any
				// other status leaves the previous row's label and handlers in place.
				switch (order_item.getInt("status")) {
				case 0://待装车
					viewHolder.order_state.setText("待装车");
					viewHolder.imageButton_left.setImageResource(R.drawable.order_call_shipper);
					viewHolder.imageButton_left.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try{
								TelUtil.makeCall(shipment_tel, context);
							}catch (Exception e){
								ToastUtil.makeText(OrderActivity.this, "拨号失败");
							}
					}});
					
					viewHolder.imageButton_middle.setVisibility(View.INVISIBLE);//隐藏
					viewHolder.imageButton_right.setImageResource(R.drawable.order_load);
					viewHolder.imageButton_right.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrderActivity.this, OrderScanLoadActivity.class);
							intent.putExtra("position", position);
							startActivityForResult(intent, 0);
					}});
					
					break;
				case 1://已装车
					viewHolder.order_state.setText("已装车");
					viewHolder.imageButton_left.setImageResource(R.drawable.order_call_shipper);
					viewHolder.imageButton_left.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							TelUtil.makeCall(shipment_tel, context);
					}});
					
					viewHolder.imageButton_middle.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrderActivity.this, OrderLoadInfoActivity.class);
							intent.putExtra("position", position);
							startActivityForResult(intent, 0);
					}});
					
					viewHolder.imageButton_right.setImageResource(R.drawable.order_deliver);
					viewHolder.imageButton_right.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrderActivity.this, OrderScanDeliverActivity.class);
							intent.putExtra("position", position);
							startActivityForResult(intent, 0);
					}});
					
					break;
				case 2://在途中
					viewHolder.order_state.setText("在途中");
					viewHolder.imageButton_left.setImageResource(R.drawable.order_call_shipper);
					viewHolder.imageButton_left.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							TelUtil.makeCall(shipment_tel, context);
					}});
					
					viewHolder.imageButton_middle.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrderActivity.this, OrderLoadInfoActivity.class);
							intent.putExtra("position", position);
							startActivityForResult(intent, 0);
					}});
					
					viewHolder.imageButton_right.setImageResource(R.drawable.order_deliver);
					viewHolder.imageButton_right.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrderActivity.this, OrderScanDeliverActivity.class);
							intent.putExtra("position", position);
							startActivityForResult(intent, 0);
					}});
					break;
				case 3://已交车（待完成订单|已完成订单）
					// Order state 60 marks a finished order, the same test the completed tab uses
					// in typeChange.
					if(order_item.getInt("order_state") == 60){
						viewHolder.order_state.setText("已完成");
					}else{
						viewHolder.order_state.setText("已交车");
					}
					
					viewHolder.imageButton_left.setImageResource(R.drawable.order_call_shipper);
					viewHolder.imageButton_left.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							TelUtil.makeCall(shipment_tel, context);
					}});
					
					viewHolder.imageButton_middle.setVisibility(View.INVISIBLE);//隐藏
					viewHolder.imageButton_right.setImageResource(R.drawable.order_load_info);
					viewHolder.imageButton_right.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrderActivity.this, OrderLoadInfoActivity.class);
							intent.putExtra("position", position);
							startActivityForResult(intent, 0);
					}});
					
					break;
				case 4://装车异常
					viewHolder.order_state.setText("装车异常");
					viewHolder.order_state.setTextColor(getResources().getColor(R.color.red));
					viewHolder.imageButton_left.setImageResource(R.drawable.order_service);
					viewHolder.imageButton_left.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							TelUtil.makeCall("02300000000", context);
					}});
					
					viewHolder.imageButton_middle.setVisibility(View.INVISIBLE);//隐藏
					viewHolder.imageButton_right.setImageResource(R.drawable.order_load_info);
					viewHolder.imageButton_right.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrderActivity.this, OrderLoadInfoActivity.class);
							intent.putExtra("position", position);
							// Opened without a request code, so returning from this screen for an
							// abnormal order never reaches onActivityResult.
							startActivity(intent);
					}});
					
					break;
				case 5://交车异常
					viewHolder.order_state.setText("交车异常");
					viewHolder.order_state.setTextColor(getResources().getColor(R.color.red));
					viewHolder.imageButton_left.setImageResource(R.drawable.order_service);
					viewHolder.imageButton_left.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							TelUtil.makeCall("02300000000", context);
					}});
					
					viewHolder.imageButton_middle.setVisibility(View.INVISIBLE);//隐藏
					viewHolder.imageButton_right.setImageResource(R.drawable.order_load_info);
					viewHolder.imageButton_right.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrderActivity.this, OrderLoadInfoActivity.class);
							intent.putExtra("position", position);
							startActivity(intent);
					}});
					
					break;
				case 6://途中异常
					viewHolder.order_state.setText("途中异常");
					viewHolder.order_state.setTextColor(getResources().getColor(R.color.red));
					viewHolder.imageButton_left.setImageResource(R.drawable.order_service);
					viewHolder.imageButton_left.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							TelUtil.makeCall("02300000000", context);
					}});
					
					viewHolder.imageButton_middle.setVisibility(View.INVISIBLE);//隐藏
					viewHolder.imageButton_right.setImageResource(R.drawable.order_load_info);
					viewHolder.imageButton_right.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrderActivity.this, OrderLoadInfoActivity.class);
							intent.putExtra("position", position);
							startActivity(intent);
					}});
					
					break;
				}
				
				// Only orders still waiting to be loaded show the animated new marker. Every other
				// status hides it, so recycled rows do not keep it.
				if(order_item.getInt("status") == 0){
					viewHolder.new_tips.setVisibility(View.VISIBLE);
				}else{
					viewHolder.new_tips.setVisibility(View.GONE);
				}
				
				viewHolder.order_id.setText(order_item.getString("order_sn"));
				viewHolder.order_path.setText(order_item.getString("from_area_info") + "-" + order_item.getString("to_area_info"));
				viewHolder.order_describe.setText(order_item.getString("deliver_explain"));
				
				JSONObject dateJsonObject = order_item.getJSONObject("pallet");
				
				// Both times come from the nested pallet object and are multiplied by 1000 before
				// DateUtil formats them. A missing pallet or time leaves the schedule text of the
				// recycled row.
				String str = DateUtil.getDateToString(dateJsonObject.getLong("shipment_time")*1000) + " 至 " + DateUtil.getDateToString(dateJsonObject.getLong("arrival_time")*1000);
				viewHolder.order_schedule.setText(str);

			} catch (JSONException e) {
				Log.i("mlwl.trucker", "==> JSONException: "+e);
				e.printStackTrace();
			}
			
			// Re-set on every bind, so a recycled row opens the details of its current order. The
			// details screen is opened without a request code, so it produces no onActivityResult.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent details_intent = new Intent(OrderActivity.this, OrderDetailsActivity.class);
					details_intent.putExtra("position", position);
					startActivity(details_intent);
				}
			});
			
			return convertView;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_left:
			button_left.setTextColor(getResources().getColor(R.color.black));
			button_left.setBackgroundResource(R.drawable.fillet_rectangle_line_left_full);
			button_middle.setTextColor(getResources().getColor(R.color.white));
			button_middle.setBackgroundResource(R.drawable.fillet_rectangle_line_middle_empty);
			button_right.setTextColor(getResources().getColor(R.color.white));
			button_right.setBackgroundResource(R.drawable.fillet_rectangle_line_right_empty);
			
			type = TYPE_ALL;
			typeChange(type);
			break;
		case R.id.button_middle:
			button_middle.setTextColor(getResources().getColor(R.color.black));
			button_middle.setBackgroundResource(R.drawable.fillet_rectangle_line_middle_full);
			button_left.setTextColor(getResources().getColor(R.color.white));
			button_left.setBackgroundResource(R.drawable.fillet_rectangle_line_left_empty);
			button_right.setTextColor(getResources().getColor(R.color.white));
			button_right.setBackgroundResource(R.drawable.fillet_rectangle_line_right_empty);
			
			type = TYPE_CONFIRM;
			typeChange(type);
			break;
		case R.id.button_right:
			button_right.setTextColor(getResources().getColor(R.color.black));
			button_right.setBackgroundResource(R.drawable.fillet_rectangle_line_right_full);
			button_left.setTextColor(getResources().getColor(R.color.white));
			button_left.setBackgroundResource(R.drawable.fillet_rectangle_line_left_empty);
			button_middle.setTextColor(getResources().getColor(R.color.white));
			button_middle.setBackgroundResource(R.drawable.fillet_rectangle_line_middle_empty);
			
			type = TYPE_ABNORMAL;
			typeChange(type);
			break;
		case R.id.search:
			// The button rejects an empty key with a toast before searching.
			if(searchKey.getText().toString().equals("")){
				ToastUtil.makeText(this, "请输入搜索关键字");
			}else{
				type = TYPE_SEARCH;
				typeChange(type);
				searchKey.clearFocus();//清除焦点
			}
			break;
		}
	}
	
	/**
	 * Rebuilds orderJsonArray from jsonArray for the given mode and invalidates the list. Inside
	 * each loop, an order whose fields fail to parse is logged and skipped, and the rest are still
	 * checked.
	 */
	private void typeChange(int type){
		switch (type) {
		case TYPE_ALL:
			orderJsonArray = jsonArray;
			order_listView.invalidateViews();
			break;
		case TYPE_CONFIRM:
			orderJsonArray = new JSONArray();
			for(int i = 0;i < jsonArray.length();i++){
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if(jsonObject.getInt("order_state") == 60){
						orderJsonArray.put(jsonObject);
					}
				} catch (JSONException e) {
					Log.i("mlwl.trucker", "==>JSONException:"+e);
					e.printStackTrace();
				}
			}
			order_listView.invalidateViews();
			break;
		case TYPE_ABNORMAL:
			orderJsonArray = new JSONArray();
			for(int i = 0;i < jsonArray.length();i++){
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// Statuses 4, 5 and 6 are the abnormal ones in the adapter's switch.
					if(jsonObject.getInt("status") >= 4){
						orderJsonArray.put(jsonObject);
					}
				} catch (JSONException e) {
					Log.i("mlwl.trucker", "==>JSONException:"+e);
					e.printStackTrace();
				}
			}
			order_listView.invalidateViews();
			break;
		case TYPE_SEARCH:
			InputMethodManager imm=(InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
			// Closes the keyboard before filtering so the results are not hidden behind it.
			imm.hideSoftInputFromWindow(searchKey.getWindowToken(), 0);//关闭输入法
			
			orderJsonArray = new JSONArray();
			for(int i = 0;i < jsonArray.length();i++){
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					
					// Matches a substring of the order number, origin and destination joined with
					// no separator. For example, number 1001 with areas A and B gives "1001AB", so
					// the key "01A" matches across the field boundary.
					String search = "";
					search += jsonObject.getLong("order_sn");
					search += jsonObject.getString("from_area_info");
					search += jsonObject.getString("to_area_info");
					if(search.contains(searchKey.getText().toString())){
						orderJsonArray.put(jsonObject);
					}
				} catch (JSONException e) {
					Log.i("mlwl.trucker", "==>JSONException:"+e);
					e.printStackTrace();
				}
			}
			order_listView.invalidateViews();
			ToastUtil.makeText(OrderActivity.this, "搜索完成");
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK only repaints and records the change. RESULT_CANCELED fetches the list again,
		// and the handler later reapplies the current filter, so this invalidate shows only the
		// old data.
		if(resultCode == RESULT_OK){
			order_listView.invalidateViews();
			isChange = true;
		}else if(resultCode == RESULT_CANCELED){
			Thread orderThread = new Thread(OrderRunnable);
			orderThread.start();
			order_listView.invalidateViews();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs updateOrder first so the result is set before the activity finishes.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			updateOrder();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Takes a View, so it can serve as a click handler for a back control. It leaves the same way
	 * as the back key.
	 */
	public void back(View view){
		updateOrder();
	}
	
	/**
	 * Returns RESULT_OK to the caller only when an order screen reported a change; otherwise it
	 * just finishes.
	 */
	private void updateOrder(){
		if(isChange){
			Intent intent = new Intent();
			setResult(RESULT_OK,intent);
			finish();
		}else {
			finish();
		}
	}
	
	/**
	 * Finds the order by reference, not by content, because the filtered arrays share objects with
	 * jsonArray. Returns -1 when the object is not in the current jsonArray, for example a null
	 * from opt past the end.
	 */
	private int indexInJsonArray(Object order) {
		for (int i = 0; i < jsonArray.length(); i++) {
			if (jsonArray.opt(i) == order) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Caches one row's child views in the row's tag so getView avoids repeated findViewById.
	 */
	private static class ViewHolder{
		TextView order_id;
		TextView order_state;
		TextView order_path;
		TextView order_schedule;
		TextView order_describe;
		ImageButton imageButton_left;
		ImageButton imageButton_middle;
		ImageButton imageButton_right;
		GifView new_tips;
	}
	
	@Override
	protected void onDestroy() {
		
		// Before teardown, a background thread deletes this directory under external storage. The
		// thread holds only the File, so it can finish after the activity is gone.
		String dirPath = Environment.getExternalStorageDirectory().getPath() + "/checheyituo/";
		final File file = new File(dirPath);
		
		new Thread(){
			@Override
			public void run() {
				FileUtil.deleteSDFile(file);
			}
		}.start();
		
		super.onDestroy();
	}
}
