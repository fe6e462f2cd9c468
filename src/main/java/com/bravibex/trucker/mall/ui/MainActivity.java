/*
 * Shows the driver's home screen: today's date, the total and new order counts, and a short list
 * of unread messages, all fetched from the server. Each network call runs on a plain background
 * thread. The thread stores parsed JSON in a field and posts a what code to handler, which updates
 * the views on the main thread. The adapter reads msgJsonArray, which handler rebuilds from
 * jsonArray and the delete button replaces. Reloads happen at start-up, after an order screen
 * returns RESULT_OK, on the message-update broadcast and on pull-to-refresh.
 */
package com.bravibex.trucker.mall.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.MainBaseActivity;
import com.bravibex.trucker.mall.model.BadgeView;
import com.bravibex.trucker.mall.model.DragListView;
import com.bravibex.trucker.mall.usercenter.MessageActivity;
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

public class MainActivity extends MainBaseActivity implements View.OnClickListener,
		View.OnTouchListener {
	/**
	 * Tags passed to DLAsyncTask so it can tell a pull-down refresh from a load-more request; the
	 * two values only need to differ.
	 */
	private static final int DRAG_INDEX = 41;
	private static final int LOADMORE_INDEX = 42;
	private RelativeLayout relativeLayout_myOrder;
	private LinearLayout linearLayout_newOrder;
	TextView newOrder_hint, order_count, date, weekday;
	BadgeView newOrder_badge;
	private DragListView mainMessage_listView;
	ImageView progressCircle;
	/**
	 * Codes the fetch threads post to handler: message-list results use the MESSAGE_ pair and
	 * order-count results use the ORDER_ pair.
	 */
	protected static final int MESSAGE_SUCCESS = 20, MESSAGE_FAILURE = 21,
			ORDER_SUCCESS = 30, ORDER_FAILURE = 31;
	/**
	 * jsonArray holds the raw list from the last successful fetch; it is written on a background
	 * thread and read by handler. msgJsonArray is the filtered list the adapter shows, and it
	 * starts empty so getCount returns 0 before the first load.
	 */
	JSONArray jsonArray, msgJsonArray = new JSONArray();
	private MessageAdapter messageAdapter;
	// Number of messages shown on the main page
	private int radix = 6, coefficient = 1;

	/************************************************
	 * 程序入口
	 *****************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate runs, so the views of R.layout.main already
		// exist for the superclass's start-up work.
		setContentView(R.layout.main);
		super.onCreate(savedInstanceState);

		IntentFilter intantFilter = new IntentFilter(
				"android.intent.action.MESSAGE_UPDATE");
		// Registered here and unregistered in onDestroy. The pair must stay matched, because
		// unregistering a receiver that was never registered throws.
		registerReceiver(broadcastReceiver, intantFilter);
	}

	@Override
	protected void initView() {
		super.initView();
		progressCircle = (ImageView) findViewById(R.id.progressCircle);
		// Hidden until a load starts; ProgressCircleUtil.show and dismiss bracket each
		// message-list fetch.
		progressCircle.setVisibility(View.GONE);

		relativeLayout_myOrder = (RelativeLayout) findViewById(R.id.relativeLayout_myOrder);
		relativeLayout_myOrder.setOnClickListener(this);
		relativeLayout_myOrder.setOnTouchListener(this);

		linearLayout_newOrder = (LinearLayout) findViewById(R.id.linearLayout_newOrder);
		linearLayout_newOrder.setOnClickListener(this);
		linearLayout_newOrder.setOnTouchListener(this);

		// The badge is attached to the new-order block and is shown only when handler receives a
		// positive new-order count.
		newOrder_badge = new BadgeView(this, linearLayout_newOrder);
		newOrder_badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		newOrder_badge.setTextSize(15);

		date = (TextView) findViewById(R.id.date);
		date.setText(DateUtil.StringData());

		weekday = (TextView) findViewById(R.id.weekday);
		weekday.setText(DateUtil.StringDataWeekday());

		newOrder_hint = (TextView) findViewById(R.id.newOrder_hint);
		order_count = (TextView) findViewById(R.id.order_count);

		mainMessage_listView = (DragListView) findViewById(R.id.message_listView);

		// Both callbacks go through DLAsyncTask, which uses its tag to choose between reloading
		// messages and opening the full message screen.
		mainMessage_listView
				.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener() {

					@Override
					public void onRefresh() {
						new DLAsyncTask(MainActivity.this, DRAG_INDEX)
								.execute();
					}

					@Override
					public void onLoadMore() {
						new DLAsyncTask(MainActivity.this, LOADMORE_INDEX)
								.execute();
					}
				});
	}

	/**
	 * Both order blocks open the same screen with request code 0, so onActivityResult treats them
	 * alike.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relativeLayout_myOrder:
			Intent myOrderIntent = new Intent(MainActivity.this,
					OrderActivity.class);
			startActivityForResult(myOrderIntent, 0);
			break;
		case R.id.linearLayout_newOrder:
			Intent newOrderIntent = new Intent(MainActivity.this,
					OrderActivity.class);
			startActivityForResult(newOrderIntent, 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK reloads both the counts and the message list; any other result leaves the
		// page unchanged.
		if (resultCode == RESULT_OK) {
			getOrderCount();
			getMessageList();
		}
	}

	/**
	 * Only the my-order block swaps its background on press and release; every other view falls to
	 * default. Returning false leaves the event unconsumed, so onClick still fires.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.relativeLayout_myOrder:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				relativeLayout_myOrder
						.setBackgroundResource(R.drawable.main_myorder_down);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				relativeLayout_myOrder
						.setBackgroundResource(R.drawable.main_myorder);
			}
			break;

		default:
			break;
		}

		return false;
	}

	@Override
	protected void intiDate() {
		super.intiDate();
		// The adapter is installed before the fetches start, so handler's notifyDataSetChanged
		// always has a list to refresh.
		messageAdapter = new MessageAdapter(this);
		mainMessage_listView.setAdapter(messageAdapter);

		// The spinner is dismissed only by the message-list result; the order-count result leaves
		// it as it is.
		ProgressCircleUtil.show(progressCircle, getApplicationContext());
		getOrderCount();
		getMessageList();
	}

	@Override
	public void intoMain(View view) {
		Toast.makeText(this, "您已在此页", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 获取消息列表信息
	 */
	public void getMessageList() {
		// The POST runs off the main thread, and its result reaches the UI only through handler.
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String messageListAPI = "http://www.freight-service.example/api/driver/messageList";
				Log.i("mlwl.trucker", "==> 正在获取消息列表 url:" + messageListAPI);
				String result = HttpPostUtil.HttpPostResult(messageListAPI,
						params, context);
				// A null result counts as a network failure, and text that is not a JSON array is
				// handled the same way in the catch below.
				if (result == null) {
					Message msg = new Message();
					msg.what = MESSAGE_FAILURE;
					handler.sendMessage(msg);
				} else {
					try {
						// The array is kept in a field rather than in the message, so handler
						// reads whichever array was assigned last.
						jsonArray = new JSONArray(result);
						Log.i("mlwl.trucker", "==> jsonArray:" + jsonArray);
						Message msg = new Message();
						msg.what = MESSAGE_SUCCESS;
						handler.sendMessage(msg);
					} catch (JSONException e) {
						Log.i("mlwl.trucker", "==> JSONException:" + e);
						e.printStackTrace();
						handler.sendEmptyMessage(MESSAGE_FAILURE);
					}
				}
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so views can be updated here.
			switch (msg.what) {
			case MESSAGE_SUCCESS:
				ProgressCircleUtil.dismiss(progressCircle);
				
				// Only messages with status 0 are shown
				msgJsonArray = new JSONArray();
				// A fresh array is filled instead of clearing the old one. An item whose status is
				// missing or not a number throws; it is logged and skipped, and the loop carries
				// on. For example, statuses 0, 1, 0 give two shown messages.
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject object = jsonArray.getJSONObject(i);
						if (object.getInt("status") == 0) {
							msgJsonArray.put(object);
						}
					} catch (JSONException e) {
						Log.e("mlwl.trucker", "JSONException" + e);
						e.printStackTrace();
					}

				}
				messageAdapter.notifyDataSetChanged();
				break;
			case MESSAGE_FAILURE:
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(MainActivity.this, "获取消息列表失败，网络异常");
				break;
			case ORDER_SUCCESS:
				// The counts arrive in the message's Bundle as getOrderCount packs them:
				// newOrderCount comes from newCount and orderCount from allCount.
				newOrder_hint.setText("您有" + msg.getData().getInt("newOrderCount")
						+ "笔新订单");
				if (msg.getData().getInt("newOrderCount") > 0) {
					newOrder_badge.setText("New");
					newOrder_badge.show();
				} else {
					newOrder_badge.hide();
				}

				// Counts below ten get a leading zero so the field shows at least two digits; for
				// example, 7 becomes 07 and 12 stays 12.
				if (msg.getData().getInt("orderCount") < 10) {
					order_count.setText("0" + msg.getData().getInt("orderCount"));
				} else {
					order_count.setText(msg.getData().getInt("orderCount") + "");
				}

				break;
			case ORDER_FAILURE:
				ToastUtil.makeText(MainActivity.this, "获取订单信息失败");
				break;

			default:
				break;
			}
		}

	};

	public void fixListViewHeight(ListView listView) {
		MessageAdapter listAdapter = (MessageAdapter) mainMessage_listView
				.getAdapter();
		int totalHeight = 0;
		if (listAdapter != null) {
			for (int i = 0; i < msgJsonArray.length(); i++) {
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
	 * 获取订单数量
	 */
	public void getOrderCount() {
		// Follows the same pattern as getMessageList. A null result or bad JSON posts
		// ORDER_FAILURE; otherwise the two counts go to handler in a Bundle.
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String orderCountAPI = "http://www.freight-service.example/api/driver/orderCount";
				String result = HttpPostUtil.HttpPostResult(orderCountAPI,
						params, context);
				if (result == null) {
					Message msg = new Message();
					msg.what = ORDER_FAILURE;
					handler.sendMessage(msg);
				} else {
					try {
						// A missing allCount or newCount throws JSONException, so the page reports
						// a failure rather than showing zeros.
						JSONObject jsonObject = new JSONObject(result);
						Log.i("mlwl.trucker", "OrderCount JSonObject:"
								+ jsonObject);
						Message msg = new Message();
						msg.what = ORDER_SUCCESS;
						Bundle bundle = new Bundle();
						bundle.putInt("orderCount",
								jsonObject.getInt("allCount"));
						bundle.putInt("newOrderCount",
								jsonObject.getInt("newCount"));
						msg.setData(bundle);
						handler.sendMessage(msg);
					} catch (JSONException e) {
						Log.e("mlwl.trucker", "==>JSONException:" + e);
						e.printStackTrace();
						handler.sendEmptyMessage(ORDER_FAILURE);
					}
				}
			}

		}.start();
	}

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView msgTitle;
		TextView msgTime;
		TextView msgContext;
		ImageButton msgDelete;
	}

	private class MessageAdapter extends BaseAdapter {
		private Context context;

		MessageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Shows at most radix × coefficient rows, which is 6 with the starting values. With 10
			// unread messages only the first 6 appear; with 4, all 4 appear.
			return msgJsonArray.length() > radix * coefficient ? radix
					* coefficient : msgJsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Falls back to an empty object if the entry cannot be read as an object, so this
			// never returns null.
			JSONObject object = new JSONObject();
			try {
				object = msgJsonArray.getJSONObject(position);
			} catch (JSONException e) {
				Log.e("mlwl.trucker", "==> JSONException:" + e);
				e.printStackTrace();
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A holder is built and filled only when no recycled row is passed in; otherwise the
			// holder stored in the tag is reused.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.main_message, null);
				viewHolder.msgTitle = (TextView) convertView
						.findViewById(R.id.msgTitle);
				viewHolder.msgTime = (TextView) convertView
						.findViewById(R.id.msgTime);
				viewHolder.msgContext = (TextView) convertView
						.findViewById(R.id.msgContext);
				viewHolder.msgDelete = (ImageButton) convertView
						.findViewById(R.id.msgDelete);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			try {

				JSONObject jsonObject = msgJsonArray.getJSONObject(position);

				// If a field is missing, the exception is logged and the fields after it are not
				// set. add_time is multiplied by 1000 to get milliseconds; for example, 1500
				// becomes 1500000.
				viewHolder.msgTitle.setText(jsonObject.getString("title"));
				// add_time is in seconds
				viewHolder.msgTime.setText(DateUtil
						.getDateToStringMin(jsonObject.getLong("add_time")
								* 1000L));
				viewHolder.msgContext.setText(jsonObject.getString("content"));
			} catch (JSONException e1) {
				Log.i("mlwl.trucker", "==>JSONException:" + e1);
				e1.printStackTrace();
			}
			// A new listener is set on every bind, so it captures the position of this bind.
			viewHolder.msgDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rebuilds the shown list without the tapped position; for example, tapping
					// position 1 of four items keeps the old items 0, 2 and 3. The row disappears
					// at once, while the server delete runs in the background and its result is
					// only logged.
					JSONArray shown = msgJsonArray;
					msgJsonArray = new JSONArray();
					for (int i = 0; i < shown.length(); i++) {
						if (i != position) {
							try {
								msgJsonArray.put(shown.getJSONObject(i));
							} catch (JSONException e) {
								Log.i("mlwl.trucker", "==>JSONException:" + e);
								e.printStackTrace();
							}
						} else {
							try {
								// The id is read here on the main thread and made final so the
								// background thread can use it.
								final int id = shown.getJSONObject(i)
										.getInt("id");
								new Thread() {
									public void run() {
										String messageDelAPI = "http://www.freight-service.example/api/driver/messageDel";
										List<NameValuePair> params = new ArrayList<NameValuePair>();
										params.add(new BasicNameValuePair(
												"type", "3"));
										params.add(new BasicNameValuePair(
												"id", id + ""));

										String result = HttpPostUtil
												.HttpPostResult(messageDelAPI,
														params, context);
										Log.i("mlwl.trucker", "messageDel:"
												+ result);
									}
								}.start();
							} catch (JSONException e) {
								Log.i("mlwl.trucker", "==>JSONException:" + e);
								e.printStackTrace();
							}
						}
					}
					// jsonArray now points at the trimmed list as well, so both fields share one
					// array until the next fetch replaces jsonArray.
					jsonArray = msgJsonArray;
					messageAdapter.notifyDataSetChanged();
					mainMessage_listView.invalidateViews();
				}
			});

			return convertView;
		}

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onCreate.
		unregisterReceiver(broadcastReceiver);
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("mlwl.trucker", "消息更新广播触发");
			ToastUtil.makeText(context, "您有新的消息");
			ProgressCircleUtil.show(progressCircle, getApplicationContext());
			getOrderCount();
			getMessageList();
		}

	};

	/**
	 * Finishes DragListView's refresh or load-more gesture in onPostExecute on the main thread.
	 * For a refresh, doInBackground only starts getMessageList's own thread, and handler fills the
	 * list when that thread posts. For load-more, no background work is done; the footer is
	 * stopped with false and MessageActivity is opened.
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
				mainMessage_listView.onRefreshComplete();
				ToastUtil.makeText(context, "刷新成功");
			} else if (index == LOADMORE_INDEX) {
				mainMessage_listView.onLoadMoreComplete(false);
				Intent intent = new Intent(MainActivity.this,
						MessageActivity.class);
				startActivity(intent);
			}
		}
	}

}
