/*
 * Inherits all browsing and deletion from LoadPhotoEditActivity, including editable() being true,
 * and swaps only the array.
 */
package com.bravibex.trucker.mall.photo;

import android.net.Uri;

/**
 * 交车单照片浏览与删除（photoUri2 0-4）
 */
public class DeliverPhotoEditActivity extends LoadPhotoEditActivity {

	@Override
	protected Uri[] photos() {
		return photoUri2;
	}
}
