package com.bravibex.trucker.mall.base;

import android.net.Uri;

import org.json.JSONArray;

/**
 * State the order screens share across activities.
 */
public class OrderBaseACtivity extends BaseActivity {
	// 订单列表，其他界面按 "position" 读写其中的订单
	public static JSONArray jsonArray = new JSONArray();
	// 装车单 0-4，附件 5-9
	public static Uri[] photoUri = new Uri[10];
	// 交车单 0-4
	public static Uri[] photoUri2 = new Uri[5];
	// 装车信息：upload_img 0-4，attachment 5-9，down_img 10-14
	public static Uri[] infoPhotoUri = new Uri[15];
	// 服务器图片为 java.net.URL，新照片为 Uri
	public static Object[] infoUr = new Object[15];
}
