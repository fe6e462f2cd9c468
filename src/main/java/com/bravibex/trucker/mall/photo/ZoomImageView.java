/*
 * All zoom and pan state lives in one Matrix applied with ScaleType.MATRIX. fitImage rebuilds it
 * whenever the image or the view size changes, and zoom scales it around the pinch focus. Both
 * zooming and panning finish with keepInside, which corrects the translation. fitScale, recorded
 * by fitImage, is the lower zoom bound and the test for whether the image is zoomed.
 */
package com.bravibex.trucker.mall.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView showing the whole image fitted and centred; pinch to zoom (between the fitted scale
 * and MAX_ZOOM times it, focus kept under the fingers), one finger drag to pan while zoomed.
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Matrix matrix;
	private final float[] values = new float[9];
	private final RectF rect = new RectF();
	private ScaleGestureDetector scaleDetector;
	private float fitScale = 1f;
	private float lastX = Float.NaN;
	private float lastY = Float.NaN;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	private int contentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int contentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/** Scales the drawable to fit the view and centres it. */
	private void fitImage() {
		Drawable d = getDrawable();
		// ImageView's constructor can call the overridden setImageDrawable before matrix is
		// assigned, so this returns early then and the constructor calls it again. A drawable
		// without an intrinsic size is never fitted.
		if (matrix == null || d == null || contentWidth() <= 0 || contentHeight() <= 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		// The smaller ratio makes the whole image fit: 4000x3000 in 1080x1920 gives min(0.27,
		// 0.64) = 0.27, an image of 1080x810, shifted down by (1920 - 810) / 2 = 555.
		fitScale = Math.min((float) contentWidth() / dw, (float) contentHeight() / dh);
		matrix.reset();
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate((contentWidth() - dw * fitScale) / 2f,
				(contentHeight() - dh * fitScale) / 2f);
		setImageMatrix(matrix);
	}

	private float currentScale() {
		matrix.getValues(values);
		// The matrix holds only uniform scale and translation, so the X scale is the zoom level.
		return values[Matrix.MSCALE_X];
	}

	private void zoom(float factor, float focusX, float focusY) {
		if (getDrawable() == null) {
			return;
		}
		float scale = currentScale();
		// The target scale is clamped: with fitScale 0.27 and a current scale of 1.0, a factor of
		// 1.2 would give 1.2 but is cut to 1.08, so the matrix is scaled by 1.08.
		float target = Math.max(fitScale, Math.min(scale * factor, fitScale * MAX_ZOOM));
		float f = target / scale;
		// The matrix works in content coordinates, so the focus point is shifted by the padding.
		matrix.postScale(f, f, focusX - getPaddingLeft(), focusY - getPaddingTop());
		keepInside();
		setImageMatrix(matrix);
	}

	/** Centres the image along a side smaller than the view, else leaves no empty border. */
	private void keepInside() {
		Drawable d = getDrawable();
		rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		int w = contentWidth();
		int h = contentHeight();
		// A side narrower than the view is centred, and a wider one is pulled so no gap shows: a
		// 1500-wide image in a 1080 view with its left edge at 100 moves by -100.
		if (rect.width() <= w) {
			dx = (w - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < w) {
			dx = w - rect.right;
		}
		if (rect.height() <= h) {
			dy = (h - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < h) {
			dy = h - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		boolean zoomed = currentScale() > fitScale * 1.01f;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// while zoomed the drag pans the image instead of e.g. paging a ViewPager
			if (getParent() != null) {
				// The decision is made once per gesture, from the scale at the moment the first
				// finger goes down.
				getParent().requestDisallowInterceptTouchEvent(zoomed);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning needs exactly one finger and no pinch in progress; otherwise the last point
			// is dropped so the next one-finger move does not jump.
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				if (zoomed && !Float.isNaN(lastX) && getDrawable() != null) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					keepInside();
					setImageMatrix(matrix);
				}
				lastX = event.getX();
				lastY = event.getY();
			} else {
				lastX = Float.NaN;
			}
			break;
		default:
			// a finger went down or up: restart the pan from the next move
			lastX = Float.NaN;
			break;
		}
		return true;
	}
}
