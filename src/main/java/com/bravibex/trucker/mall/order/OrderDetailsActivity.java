/*
 * Shows the details of one order on its own screen. onCreate binds the views first, then takes the
 * JSON object at an index from the inherited jsonArray and writes its status, route, goods yards,
 * contacts, times and goods spec into them. Call buttons hand the shown numbers to TelUtil and
 * show a toast if the call throws. A missing required key ends the filling early, so views after
 * that point keep their layout defaults.
 */
package com.bravibex.trucker.mall.order;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.MlwlTruckerApp;
import com.bravibex.trucker.mall.base.OrderBaseACtivity;
import com.bravibex.trucker.mall.util.DateUtil;
import com.bravibex.trucker.mall.util.TelUtil;
import com.bravibex.trucker.mall.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on jsonArray from OrderBaseACtivity being filled before this screen is created; the
 * index comes from the launching intent.
 */
public class OrderDetailsActivity extends OrderBaseACtivity {
	// 订单详情

	ImageView stateBar;
	TextView state;

	TextView path;
	TextView schedule;
	TextView order_id;
	TextView brand;
	TextView type;
	TextView worth;

	TextView from_goods_yard;
	TextView from_addr;
	LinearLayout from_linearlayout;
	TextView from_address;
	TextView to_goods_yard;

	TextView to_addr;
	LinearLayout to_linearlayout;
	TextView to_address;

	TextView shipment_time;
	TextView delivery;

	TextView amount;
	TextView transport_contact;
	TextView transport_phone;
	ImageButton transport_phone_call;

	TextView arrival_time;
	TextView pallet_delivery_name;
	TextView pallet_delivery_phone;
	ImageButton pallet_delivery_phone_call;

	TextView pallet_shipment_name;
	TextView pallet_shipment_phone;
	ImageView pallet_shipment_phone_call;
	
	TextView trucker_name;
	TextView trucker_phone;
	ImageView trucker_phone_call;
	
	TextView carrier_instructions;
	TextView related_rule;

	/**
	 * Index into jsonArray taken from the "position" extra; when the extra is absent it falls back
	 * to 0, the first order.
	 */
	int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content must be set before initView, or findViewById finds no views; initView must run
		// before initDate, which writes into the fields it assigns.
		setContentView(R.layout.order_details);
		initView();
		initDate();
	}

	void initView() {
		state = (TextView) findViewById(R.id.state);
		stateBar = (ImageView) findViewById(R.id.stateBar);
		path = (TextView) findViewById(R.id.path);
		schedule = (TextView) findViewById(R.id.schedule);
		order_id = (TextView) findViewById(R.id.order_id);
		brand = (TextView) findViewById(R.id.brand);
		type = (TextView) findViewById(R.id.type);
		worth = (TextView) findViewById(R.id.worth);

		from_goods_yard = (TextView) findViewById(R.id.from_goods_yard);
		from_addr = (TextView) findViewById(R.id.from_addr);
		from_linearlayout = (LinearLayout) findViewById(R.id.from_linearlayout);
		from_address = (TextView) findViewById(R.id.from_address);

		to_goods_yard = (TextView) findViewById(R.id.to_goods_yard);

		to_addr = (TextView) findViewById(R.id.to_addr);
		to_linearlayout = (LinearLayout) findViewById(R.id.to_linearlayout);
		to_address = (TextView) findViewById(R.id.to_address);

		shipment_time = (TextView) findViewById(R.id.shipment_time);
		delivery = (TextView) findViewById(R.id.delivery);

		amount = (TextView) findViewById(R.id.amount);
		transport_contact = (TextView) findViewById(R.id.transport_contact);
		transport_phone = (TextView) findViewById(R.id.transport_phone);
		transport_phone_call = (ImageButton) findViewById(R.id.transport_phone_call);

		arrival_time = (TextView) findViewById(R.id.arrival_time);
		pallet_delivery_name = (TextView) findViewById(R.id.pallet_delivery_name);
		pallet_delivery_phone = (TextView) findViewById(R.id.pallet_delivery_phone);
		pallet_delivery_phone_call = (ImageButton) findViewById(R.id.pallet_delivery_phone_call);

		pallet_shipment_name = (TextView) findViewById(R.id.pallet_shipment_name);
		pallet_shipment_phone = (TextView) findViewById(R.id.pallet_shipment_phone);
		// The field is declared as ImageView; an ImageButton can be assigned because it is a
		// subclass of ImageView.
		pallet_shipment_phone_call = (ImageButton) findViewById(R.id.pallet_shipment_phone_call);
		
		// The view id is R.id.trucker, not a name ending in _name like the other name fields.
		trucker_name = (TextView) findViewById(R.id.trucker);
		trucker_phone = (TextView) findViewById(R.id.trucker_phone);
		trucker_phone_call = (ImageButton) findViewById(R.id.trucker_phone_call);

		carrier_instructions = (TextView) findViewById(R.id.carrier_instructions);
		related_rule = (TextView) findViewById(R.id.related_rule);
	}

	void initDate() {
		position = this.getIntent().getIntExtra("position", 0);
		try {
			// Throws JSONException when position is out of range, which skips all filling below
			// through the outer catch.
			JSONObject jsonObject = jsonArray.getJSONObject(position);
			Log.i("mlwl.trucker", "==> jsonObject: " + jsonObject);

			// 订单状态：0.待装车，1.已装车，2.在途中，3.已交车，4.装车异常，5.交车异常，6.途中异常
			// 已交车时 order_state 为 60 表示已完成
			switch (jsonObject.getInt("status")) {
			case 0:
				state.setText("待装车");
				stateBar.setImageResource(R.drawable.order_details_progress4);
				break;
			case 1:
				state.setText("已装车");
				stateBar.setImageResource(R.drawable.order_details_progress5);
				break;
			case 2:
				state.setText("在途中");
				stateBar.setImageResource(R.drawable.order_details_progress5);
				break;
			case 3:
				if(jsonObject.getInt("order_state") ==60) {
					state.setText("已完成");
					stateBar.setImageResource(R.drawable.order_details_progress7);
				}else {
					state.setText("已交车");
					stateBar.setImageResource(R.drawable.order_details_progress6);
				}
				break;
			case 4:
				state.setText("装车异常");
				state.setTextColor(getResources().getColor(R.color.red));
				stateBar.setImageResource(R.drawable.order_details_progress4);
				break;
			case 5:
				state.setText("交车异常");
				state.setTextColor(getResources().getColor(R.color.red));
				stateBar.setImageResource(R.drawable.order_details_progress5);
				break;
			case 6:
				state.setText("途中异常");
				state.setTextColor(getResources().getColor(R.color.red));
				stateBar.setImageResource(R.drawable.order_details_progress5);
				break;
			default:
				break;
			}

			path.setText(jsonObject.getString("from_area_info") + "-"
					+ jsonObject.getString("to_area_info"));
			order_id.setText(jsonObject.getString("order_sn"));
			// Inner catch: a missing or malformed from_goods_yard object leaves its two views
			// unchanged and lets the rest of the filling go on.
			try {
				JSONObject childJsonObject = jsonObject
						.getJSONObject("from_goods_yard");
				from_goods_yard.setText(childJsonObject.getString("name"));
				from_addr.setText(childJsonObject.getString("addr"));
			} catch (Exception e) {

			}

			try {
				from_address.setText(jsonObject.getString("from_address"));
				// The row is hidden both when the key is missing (catch below) and when the value
				// is only whitespace.
				if (from_address.getText().toString().trim().equals("")) {
					from_linearlayout.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				from_linearlayout.setVisibility(View.GONE);
			}

			// An unknown delivery code leaves the layout text unchanged.
			switch (jsonObject.getInt("delivery")) { // 1:自提，2:卖家送货，3：自提和卖家送货
			case 1:
				delivery.setText("自提");
				break;
			case 2:
				delivery.setText("送货上门");
				break;
			case 3:
				delivery.setText("自提/送货上门");
				break;
			default:
				break;
			}

			amount.setText(jsonObject.getString("goods_num") + "辆");
			transport_contact.setText(jsonObject
					.getString("transport_contact"));
			// Read as a number and kept final so the listener can capture it; a long holds no
			// leading zeros, so the text shown is the digits of that number only.
			final long tp = jsonObject.getLong("transport_phone");
			transport_phone.setText(tp + "");
			transport_phone_call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						TelUtil.makeCall(tp, OrderDetailsActivity.this);
					} catch (Exception e) {
						// Any exception from dialing is shown as one generic toast, without the
						// cause.
						ToastUtil.makeText(OrderDetailsActivity.this, "拨号失败");
					}
				}
			});
			
			try {
				JSONObject childJsonObject = jsonObject
						.getJSONObject("to_goods_yard");
				to_goods_yard.setText(childJsonObject.getString("name"));
				to_addr.setText(childJsonObject.getString("addr"));
			} catch (Exception e) {

			}

			try {
				to_address.setText(jsonObject.getString("to_address"));
				if (to_address.getText().toString().trim().equals("")) {
					to_linearlayout.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				to_linearlayout.setVisibility(View.GONE);
			}

			pallet_delivery_name.setText(jsonObject
					.getString("pallet_delivery_name"));
			final long dp = jsonObject.getLong("pallet_delivery_phone");
			pallet_delivery_phone.setText(dp + "");
			pallet_delivery_phone_call
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								TelUtil.makeCall(dp, OrderDetailsActivity.this);
							} catch (Exception e) {
								ToastUtil.makeText(OrderDetailsActivity.this,
										"拨号失败");
							}
						}
					});
			pallet_shipment_name.setText(jsonObject
					.getString("pallet_shipment_name"));

			final long sp = jsonObject.getLong("pallet_shipment_phone");
			pallet_shipment_phone.setText(sp + "");
			pallet_shipment_phone_call
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								TelUtil.makeCall(sp, OrderDetailsActivity.this);
							} catch (Exception e) {
								ToastUtil.makeText(OrderDetailsActivity.this, "拨号失败");
							}
						}
					});

			// This row is filled from the application state rather than from the order JSON; the
			// number shown and dialed is the value of getUser_id.
			trucker_name.setText(MlwlTruckerApp.getUser_name());
			final long up = MlwlTruckerApp.getUser_id();
			trucker_phone.setText(up + "");
			trucker_phone_call
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								TelUtil.makeCall(up, OrderDetailsActivity.this);
							} catch (Exception e) {
								ToastUtil.makeText(OrderDetailsActivity.this, "拨号失败");
							}
						}
					});

			
			carrier_instructions.setText(jsonObject
					.getString("deliver_explain"));
			related_rule.setText(jsonObject.getString("attach_info"));

			// pallet is required: if it or its keys are missing, the rest of the method is
			// skipped.
			JSONObject childJsonObject = jsonObject.getJSONObject("pallet");
			// The JSON times are in seconds and are multiplied by 1000 to get milliseconds for
			// DateUtil, e.g. 1000 becomes 1000000.
			shipment_time
					.setText(DateUtil.getDateToString(childJsonObject
							.getLong("shipment_time") * 1000));
			arrival_time.setText(DateUtil.getDateToString(childJsonObject
					.getLong("arrival_time") * 1000));

			// Joins the shipment and arrival dates with " 至 ", using the same conversion as the
			// two fields above.
			schedule.setText(DateUtil.getDateToString(childJsonObject
					.getLong("shipment_time") * 1000)
					+ " 至 "
					+ DateUtil.getDateToString(childJsonObject
							.getLong("arrival_time") * 1000));

			JSONObject grandchildJsonObject = childJsonObject
					.getJSONObject("goods_spec");

			// brand comes from the top-level class_name, while type and worth come from
			// pallet.goods_spec.
			brand.setText(jsonObject.getString("class_name"));
			type.setText(grandchildJsonObject.getString("type"));
			worth.setText(grandchildJsonObject.getString("worth"));

		} catch (JSONException e) {
			Log.i("mlwl.trucker", "==> JSONException: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Public with a single View parameter, the signature Android needs for click handlers named in
	 * layout XML; the same holds for call_service.
	 */
	public void back(View view) {
		finish();
	}

	public void call_service(View view) {
		try {
			TelUtil.ServiceCall("02300000000", OrderDetailsActivity.this);
		} catch (Exception e) {
			ToastUtil.makeText(OrderDetailsActivity.this, "拨号失败");
		}
	}
}
