/*
 * Shows the load-info photo slots full screen in a swipeable pager and, when the screen was opened
 * for editing, lets the user blank out the current slot after confirming. The photo array comes
 * from photos() when the object is built. A Uri slot is shown directly, and any other slot is
 * handed to the image loader as a URL string. Deleting writes null into that same array and clears
 * the slot's view. A flag set at that point makes leaving by the back button or key return
 * RESULT_OK; otherwise the activity finishes without setting a result.
 */
package com.bravibex.trucker.mall.photo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bravibex.trucker.mall.R;
import com.bravibex.trucker.mall.base.Constants;
import com.bravibex.trucker.mall.base.OrderBaseACtivity;
import com.bravibex.trucker.mall.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class LoadInfoPhotoEditActivity extends OrderBaseACtivity implements
		Constants {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayImageOptions;

	private ViewPager mViewPager;

	boolean isDelete = false;

	/**
	 * Filled during field initialisation, before onCreate, so an override of photos() must not
	 * depend on anything set up in onCreate. The view array below takes its length from it, which
	 * fixes the pager's page count.
	 */
	private final Object[] photos = photos();
	private ImageView[] mImageViews = new ImageView[photos.length]; // 保存ImageView
	int position;
	boolean onEdit;

	Button button_back, button_delete;

	/**
	 * 本界面浏览的照片槽：装车信息中服务器图片为 URL，新照片为 Uri
	 */
	protected Object[] photos() {
		// Returns the array reference itself, so slots nulled by a delete are visible wherever
		// infoUr is read afterwards.
		return infoUr;
	}

	/**
	 * 可否删除：装车信息只在编辑状态下可删
	 */
	protected boolean editable() {
		return getIntent().getBooleanExtra("onEdit", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_edit);

		// Page to open first, defaulting to 0; it is applied only at the end of onCreate, after
		// the adapter is set.
		position = getIntent().getIntExtra("position", 0);
		onEdit = editable();

		// set UIL
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.on_loading_max)
				.showImageOnFail(R.drawable.on_fail_max).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setAdapter(new PagerAdapter() {

			@Override
			public Object instantiateItem(ViewGroup container, int position) {

				ZoomImageView imageView = new ZoomImageView(
						getApplicationContext());

				// A slot that is null, such as one deleted earlier, fails this check and reaches
				// toString() inside the try, where the exception is only logged.
				if (photos[position] instanceof Uri) {
					imageView.setImageURI((Uri) photos[position]);
				} else {
					try {
						imageLoader.displayImage(photos[position].toString(),
								imageView, displayImageOptions);
					} catch (Exception e) {
						Log.d("mlwl.trucker", "Exception:" + e);
					}
				}

				container.addView(imageView);

				// Kept by position so destroyItem removes the same view and the delete handler can
				// clear the page being shown.
				mImageViews[position] = imageView;

				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {

				container.removeView(mImageViews[position]);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return mImageViews.length;
			}
		});

		button_back = (Button) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				updatePhoto();
			}
		});

		button_delete = (Button) findViewById(R.id.button_delete);
		button_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// onEdit is read once in onCreate from the "onEdit" intent extra through
				// editable().
				if (!onEdit) {
					ToastUtil.makeText(getApplicationContext(), "非编辑状态，不可删除");

				} else {
					if (photos[mViewPager.getCurrentItem()] == null) {
						ToastUtil.makeText(getApplicationContext(), "当前图片为空");

					} else {

						new AlertDialog.Builder(LoadInfoPhotoEditActivity.this)
								.setTitle("删除该图片")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												// The current item is read again when the user
												// confirms, so the cleared slot is whichever page is
												// showing at that moment.
												photos[mViewPager
														.getCurrentItem()] = null;// 设为空

												mImageViews[mViewPager
														.getCurrentItem()]
														.setImageDrawable(null);

												// Only this flag decides whether updatePhoto reports
												// RESULT_OK.
												isDelete = true;
												ToastUtil.makeText(
														getApplicationContext(),
														"删除成功");

											}
										}).setNegativeButton("取消", null).show();

					}

				}

			}
		});

		mViewPager.setCurrentItem(position);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Sets the result and finishes before the default back handling runs.
			updatePhoto();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void back(View v) {
		updatePhoto();

	}

	private void updatePhoto() {

		// The result intent carries no extras, so the caller learns only that some slot was
		// cleared and must reread the photo array.
		if (isDelete) {

			Intent data = new Intent();
			setResult(RESULT_OK, data);

			finish();
		} else {
			finish();
		}

	}

}
