/*
 * Shows the driver's message list, fetched from the server, in a pull-to-refresh list that reveals
 * entries in pages of six. getMessageList posts on a worker thread, parses the reply into
 * jsonArray and signals handler. On the main thread, handler copies that array into msgJsonArray,
 * the array the adapter reads, and refreshes the list. Per-item delete and clear-all change both
 * arrays locally at once and send the delete request in the background without waiting for its
 * reply. DLAsyncTask drives the drag-to-refresh and load-more callbacks, while coefficient counts
 * the pages revealed so far.
 */
package com.bravibex.trucker.mall.usercenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.UserCenterBaseAvtivity;
import com.bravibex.trucker.mall.model.DragListView;
import com.bravibex.trucker.mall.util.DateUtil;
import com.bravibex.trucker.mall.util.HttpPostUtil;
import com.bravibex.trucker.mall.util.ProgressCircleUtil;
import com.bravibex.trucker.mall.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends UserCenterBaseAvtivity {
	
	/**
	 * Written by the fetch thread; after a delete or clear it is the same object as msgJsonArray,
	 * and per-item delete reads positions from it.
	 */
	JSONArray jsonArray;  // 保存从服务器获取到的有所消息
	
	ImageView progressCircle;

	/**
	 * Starts empty so the adapter counts zero rows until the first fetch has been handled.
	 */
	JSONArray msgJsonArray=new JSONArray(); // 要显示的消息
	
	private DragListView message_listView;
	
	private MessageAdapter messageAdapter;
	
	private static final int DRAG_INDEX = 31;
	private static final int LOADMORE_INDEX = 32;
	
	/**
	 * radix times coefficient is the number of rows the adapter exposes: 6 at first, 12 after one
	 * successful load-more, and so on.
	 */
	private int radix = 6;// 基数
	private int coefficient = 1;// 系数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter_message);
		
		message_listView = (DragListView)findViewById(R.id.message_listView);
		
		// Pull-down reloads the whole list, while pull-up only widens the visible page, since the
		// task fetches nothing for LOADMORE_INDEX.
		message_listView.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener() {
			
			@Override
			public void onRefresh() {
				new DLAsyncTask(MessageActivity.this,DRAG_INDEX).execute();
			}
			
			@Override
			public void onLoadMore() {
				new DLAsyncTask(MessageActivity.this,LOADMORE_INDEX).execute();
			}
		});
		
		messageAdapter = new MessageAdapter(this);
		message_listView.setAdapter(messageAdapter);

		progressCircle = (ImageView) findViewById(R.id.progressCircle);
		progressCircle.setVisibility(View.GONE);
		// The progress circle stays until handler receives either outcome of the first fetch.
		ProgressCircleUtil.show(progressCircle,this.getApplicationContext());
		
		getMessageList();
	}
	
	/** 
	 * 获取消息列表
	 */
	public void getMessageList(){
		// The HTTP call runs off the main thread, so its outcome reaches the UI only through
		// handler messages.
		new Thread(){
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
							
				Log.i("mlwl.trucker", "==> 正在获取消息列表 url:http://www.driver-api.example/api/driver/messageList");
				String result = HttpPostUtil.HttpPostResult(
						"http://www.driver-api.example/api/driver/messageList", params, context);
				// A null result from HttpPostUtil is reported the same way as an unparsable body,
				// as a failure.
				if (result == null) {
					Message msg = new Message();
					msg.what = MESSAGE_FAILURE;
					handler.sendMessage(msg);
				} else {
					try {
						// The reply must be a top-level JSON array; anything else lands in the
						// catch and reports failure. The list itself only changes once handler
						// copies this array.
						jsonArray = new JSONArray(result);
						Log.i("mlwl.trucker","==> jsonArray:"+jsonArray);
						Message msg = new Message();
						msg.what = MESSAGE_SUCCESS;
						handler.sendMessage(msg);
					} catch (JSONException e) {
						Log.i("mlwl.trucker","==> JSONException:"+e);
						e.printStackTrace();
						handler.sendEmptyMessage(MESSAGE_FAILURE);
					}
				}
			}
		}.start();
	}

	/** 
	 * 动态设置listview高度
	 */
	public void fixListViewHeight(ListView listView) {
		// 如果没有设置数据适配器，则ListView没有子项，返回。
		MessageAdapter listAdapter = (MessageAdapter) message_listView.getAdapter();
		// The height is the sum of every measured row plus one divider between counted rows; for
		// example, three 50-pixel rows with a 2-pixel divider give 150 + 2 × 2 = 154.
		int totalHeight = 0;
		if (listAdapter != null) {
			// 获取ListView的总高度
			for (int i = 0; i < msgJsonArray.length(); i++) {
				// measure(0, 0) passes unspecified specs, so each row reports its natural height.
				View listViewItem = listAdapter.getView(i, null, listView);
				// listViewItem.measure(0, 0)，计算子项View
				listViewItem.measure(0, 0);
				// 统计所有子项的总高度
				totalHeight += listViewItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
		}
	}
	
	/** 
	 * 清空消息列表
	 */
	public void clean(View v){
		new AlertDialog.Builder(this)
				.setTitle(
						"确定清空所有消息？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// The list empties locally before the server is asked, so the
								// screen changes whatever the request returns; the reply is only
								// logged.
								msgJsonArray = new JSONArray();
								jsonArray = msgJsonArray;
								messageAdapter.notifyDataSetChanged();
								new Thread() {
									@Override
									public void run() {
										List<NameValuePair> params = new ArrayList<NameValuePair>();
										// type 2 with no id is the clear-all form of messageDel,
										// while single deletes send type 1 with an id.
										params.add(new BasicNameValuePair(
														"type",
														"2"));

										String result = HttpPostUtil
												.HttpPostResult(
														"http://www.driver-api.example/api/driver/messageDel",
														params, context);
										Log.i("mlwl.trucker", "messageDel all:" + result);
									}
								}.start();

							}
						})
				.setNegativeButton("取消", null).show();
	}
	
	class DLAsyncTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private int index;

		public DLAsyncTask(Context context, int index) {
			this.context = context;
			this.index = index;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only a refresh triggers a new fetch. getMessageList starts its own thread and
			// returns at once, so onPostExecute runs without waiting for the new data.
			if (index == DRAG_INDEX) {
				getMessageList();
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
				message_listView.onRefreshComplete();
				ToastUtil.makeText(context, "刷新成功");
			} else if (index == LOADMORE_INDEX) {
				// More rows exist only if the array is longer than the current page. With 10
				// messages and coefficient 1, 10 > 6 holds, so coefficient becomes 2 and the page
				// of 12 covers all ten. A later pull then finds 10 > 12 false and reports
				// everything loaded.
				if (msgJsonArray.length() > radix * coefficient) {
					coefficient++;
					message_listView.onLoadMoreComplete(false);
					ToastUtil.makeText(context, "获取更多成功");
				} else {
					message_listView.onLoadMoreComplete(true);
					ToastUtil.makeText(MessageActivity.this, "已加载全部");
				}
			}
		}
	}

	/** 
	 * 消息Adapter
	 */
	private class MessageAdapter extends BaseAdapter {

		private Context context;

		MessageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			int count = 0;
			// Caps the rows at the current page size. When the whole array fits, it also tells the
			// list that loading more is finished, and it does this on every count request.
			if (msgJsonArray.length() > radix * coefficient) {
				count = radix * coefficient;
			} else {
				message_listView.onLoadMoreComplete(true);
				count = msgJsonArray.length();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// An empty JSONObject is returned when the position is out of range or not an object,
			// so callers never receive null.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = msgJsonArray.getJSONObject(position);
			} catch (JSONException e) {
				Log.e("mlwl.trucker", "==> JSONException:" + e);
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A row is inflated once, and its child views are cached in a ViewHolder tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.usercenter_message_item, null);
				viewHolder.msgTitle = (TextView) convertView.findViewById(R.id.msgTitle);
				viewHolder.msgTime = (TextView) convertView.findViewById(R.id.msgTime);
				viewHolder.msgContext = (TextView) convertView.findViewById(R.id.msgContext);
				viewHolder.msgDelete = (ImageButton) convertView.findViewById(R.id.msgDelete);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			try {
				JSONObject jsonObject = msgJsonArray.getJSONObject(position);
				viewHolder.msgTitle.setText(jsonObject.getString("title"));
				// add_time is in seconds and is scaled to milliseconds before formatting.
				viewHolder.msgTime.setText(DateUtil.getDateToStringMin(jsonObject.getLong("add_time")*1000));
				viewHolder.msgContext.setText(jsonObject.getString("content"));
			} catch (JSONException e) {
				Log.i("mlwl.trucker", "==>JSONException:" + e);
				e.printStackTrace();
			}
			// The listener is set again on every bind, so it captures this row's current position.
			viewHolder.msgDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rebuilds the array from jsonArray without the entry at position. For
					// example, with three messages, deleting position 1 keeps entries 0 and 2 and
					// posts type 1 with the id of entry 1.
					msgJsonArray = new JSONArray();
					for (int i = 0; i < jsonArray.length(); i++) {
						if (i != position) {
							try {
								msgJsonArray.put(jsonArray.get(i)) ;
							} catch (JSONException e) {
								Log.i("mlwl.trucker", "==>JSONException:"+ e);
								e.printStackTrace();
							}
						} else {
							try {
								// The id is read on the UI thread and held in a final local so the
								// worker thread can send it; the reply is only logged.
								final int id = jsonArray.getJSONObject(i).getInt("id");
								new Thread() {
									@Override
									public void run() {
										List<NameValuePair> params = new ArrayList<NameValuePair>();
										params.add(new BasicNameValuePair("type", "1"));
										params.add(new BasicNameValuePair("id", id+""));

										String result = HttpPostUtil
												.HttpPostResult(
														"http://www.driver-api.example/api/driver/messageDel",
														params, context);
										Log.i("mlwl.trucker",
												"messageDel:" + result);
									}
								}.start();
							} catch (JSONException e) {
								Log.i("mlwl.trucker", "==>JSONException:"+ e);
								e.printStackTrace();
							}
						}
					}
					// Afterwards both fields point to the rebuilt array, so later positions refer
					// to the shortened list.
					jsonArray = msgJsonArray;
					messageAdapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}

	private static class ViewHolder {
		TextView msgTitle;
		TextView msgTime;
		TextView msgContext;
		ImageButton msgDelete;
	}

	/**
	 * Codes sent from the fetch thread to handler.
	 */
	protected static final int MESSAGE_SUCCESS = 20;
	protected static final int MESSAGE_FAILURE = 21;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MESSAGE_FAILURE:
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(MessageActivity.this, "获取消息列表失败，网络异常");
				break;
				
			case MESSAGE_SUCCESS:
				ProgressCircleUtil.dismiss(progressCircle);
				// The copy happens on the main thread, so the adapter never sees the fetched array
				// before this point.
				msgJsonArray = jsonArray;
				messageAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		};
	};
}
