/*
 * Narrows LoadInfoPhotoEditActivity to the photoUri array and answers true from editable()
 * unconditionally.
 */
package com.bravibex.trucker.mall.photo;

import android.net.Uri;

/**
 * 装车单照片浏览与删除（photoUri 0-9），随时可删
 */
public class LoadPhotoEditActivity extends LoadInfoPhotoEditActivity {

	@Override
	protected Uri[] photos() {
		return photoUri;
	}

	@Override
	protected boolean editable() {
		return true;
	}
}
