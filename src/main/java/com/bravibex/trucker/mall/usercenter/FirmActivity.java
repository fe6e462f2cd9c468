/*
 * Shows the driver's company details. onCreate binds the views and then starts a worker thread
 * that posts an empty parameter list to the member-parent endpoint. The thread parses the JSON
 * reply into a Bundle and sends it to the main-thread Handler in a Message. The Handler dismisses
 * the progress circle and then either fills the text views and wires the dial button, or shows a
 * failure toast. The two "what" codes are the only contract between the thread and the Handler.
 */
package com.bravibex.trucker.mall.usercenter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.Constants;
import com.bravibex.trucker.mall.base.UserCenterBaseAvtivity;
import com.bravibex.trucker.mall.util.HttpPostUtil;
import com.bravibex.trucker.mall.util.ProgressCircleUtil;
import com.bravibex.trucker.mall.util.TelUtil;
import com.bravibex.trucker.mall.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmActivity extends UserCenterBaseAvtivity implements Constants.UserCenter {
	/**
	 * Message "what" codes. The worker thread sets them and the Handler switches on them.
	 */
	private static final int FIRM_REQUEST_SUCCESS = 0;
	private static final int FIRM_REQUEST_FAILURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter_firm);
		// initView must run first: initDate shows the progress circle on a bound view, and the
		// Handler writes into the bound text views.
		initView();
		initDate();
	}

	private TextView firm;
	private TextView mumber;
	private TextView tel;
	private ImageButton tel_ib;
	private TextView fax;
	ImageView progressCircle;

	private void initView() {
		firm = (TextView) findViewById(R.id.firm);
		mumber = (TextView) findViewById(R.id.mumber);
		tel = (TextView) findViewById(R.id.tel);
		tel_ib = (ImageButton) findViewById(R.id.tel_ib);
		fax = (TextView) findViewById(R.id.fax);
		progressCircle = (ImageView) findViewById(R.id.progressCircle);
	}

	private void initDate() {
		ProgressCircleUtil.show(progressCircle, FirmActivity.this);
		// The network call runs off the main thread. Views are touched only later, inside the
		// Handler.
		new Thread() {

			@Override
			public void run() {
				Message msg = new Message();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String result = HttpPostUtil.HttpPostResult(
						"http://www.trucker-api.example/api/driver/memberParent",
						params, context);
				Log.i("mlwl.trucker", "result" + result);
				// A null result is treated the same as a parse failure, so the progress circle is
				// always dismissed.
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						msg.what = FIRM_REQUEST_SUCCESS;
						Bundle bundle = new Bundle();
						// Absent or JSON-null fields become empty strings. This guarantees the
						// Handler's equals check on "member" never sees null.
						if (jsonObject.isNull("company")) {
							bundle.putString("firm", "");
						} else {
							bundle.putString("firm",
									jsonObject.getString("company"));
						}

						// The server's "number" field is stored under the bundle key "member".
						if (jsonObject.isNull("number")) {
							bundle.putString("member", "");
						} else {
							bundle.putString("member",
									jsonObject.getString("number"));
						}

						if (jsonObject.isNull("tel")) {
							bundle.putString("tel", "");
						} else {
							bundle.putString("tel",
									jsonObject.getString("tel"));
						}

						if (jsonObject.isNull("fax")) {
							bundle.putString("fax", "");
						} else {
							bundle.putString("fax",
									jsonObject.getString("fax"));
						}
						// The bundle is attached only after all four fields parse. A JSONException
						// leaves the message without data and sets it to failure.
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
				firm.setText(msg.getData().getString("firm"));
				String str = msg.getData().getString("member");
				// An empty count is shown as "0名"; otherwise the suffix is appended, so "12"
				// becomes "12名".
				if (!str.equals(""))
					mumber.setText(str + "名");
				else
					mumber.setText("0名");
				tel.setText(msg.getData().getString("tel"));
				// The listener is attached only after a successful load, so the button does
				// nothing before then. It reads the tel text at click time.
				tel_ib.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							TelUtil.makeCall(tel.getText().toString(), FirmActivity.this);
						} catch (java.lang.Exception e) {
							ToastUtil.makeText(FirmActivity.this, "拨号失败");
						}
					}
				});
				fax.setText(msg.getData().getString("fax"));
				break;
			case FIRM_REQUEST_FAILURE:
				ProgressCircleUtil.dismiss(progressCircle);
				ToastUtil.makeText(getApplicationContext(), "获取公司信息失败");
				break;
			}
		}
	};
}
