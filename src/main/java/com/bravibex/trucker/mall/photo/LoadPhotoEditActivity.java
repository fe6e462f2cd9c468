package com.bravibex.trucker.mall.photo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.OrderBaseACtivity;
import com.bravibex.trucker.mall.util.ToastUtil;

/**
 * 装车单照片浏览与删除（photoUri 0-9）
 */
public class LoadPhotoEditActivity extends OrderBaseACtivity {

	private ViewPager mViewPager;
	private ZoomImageView[] mImageViews;
	private boolean isDelete = false;

	/**
	 * 本界面浏览的照片槽
	 */
	protected Uri[] photos() {
		return photoUri;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_edit);
		final Uri[] photos = photos();
		mImageViews = new ZoomImageView[photos.length];

		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setAdapter(new PagerAdapter() {

			@Override
			public Object instantiateItem(ViewGroup vg, int position) {
				ZoomImageView imageView = new ZoomImageView(LoadPhotoEditActivity.this);
				if (photos[position] != null) {
					imageView.setImageURI(photos[position]);
				}
				vg.addView(imageView);
				mImageViews[position] = imageView;
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return photos.length;
			}
		});
		mViewPager.setCurrentItem(getIntent().getIntExtra("position", 0));

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updatePhoto();
			}
		});
		findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int current = mViewPager.getCurrentItem();
				if (photos[current] == null) {
					ToastUtil.makeText(getApplicationContext(), "当前图片为空");
					return;
				}
				new AlertDialog.Builder(LoadPhotoEditActivity.this).setTitle("删除该图片")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								photos[current] = null;
								if (mImageViews[current] != null) {
									mImageViews[current].setImageDrawable(null);
								}
								isDelete = true;
								ToastUtil.makeText(getApplicationContext(), "删除成功");
							}
						}).setNegativeButton("取消", null).show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			updatePhoto();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void updatePhoto() {
		if (isDelete) {
			setResult(RESULT_OK, new Intent());
		}
		finish();
	}
}
