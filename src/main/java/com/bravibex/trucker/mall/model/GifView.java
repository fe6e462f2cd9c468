/*
 * Keeps the drawable's animation running while the view is attached to a window and shown. It
 * checks again on attach, on detach and on any visibility change of the view or an ancestor. Only
 * an AnimationDrawable is handled; any other drawable is left alone.
 */
package com.bravibex.trucker.mall.model;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView for the animated new-order marker: runs its AnimationDrawable (the layout's
 * android:src="@drawable/new_tips") while attached and visible, stops it otherwise.
 */
public class GifView extends ImageView {

	private boolean attached;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		updateAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The flag is cleared before the check so the animation is stopped while the view still
		// has its window.
		attached = false;
		updateAnimation();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updateAnimation();
	}

	private void updateAnimation() {
		Drawable drawable = getDrawable();
		if (!(drawable instanceof AnimationDrawable)) {
			return;
		}
		AnimationDrawable animation = (AnimationDrawable) drawable;
		// isShown also requires every ancestor to be visible, so hiding a parent stops the
		// animation too.
		if (attached && isShown()) {
			if (!animation.isRunning()) {
				animation.start();
			}
		} else if (animation.isRunning()) {
			animation.stop();
		}
	}
}
