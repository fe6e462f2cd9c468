/*
 * Shows a loading indicator as an ImageView spinning endlessly about its centre, and hides it
 * again. dismiss undoes both steps of show, clearing the animation and setting the view to GONE.
 */
package com.bravibex.trucker.mall.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class ProgressCircleUtil {

	/**
	 * 显示并持续旋转加载圈
	 */
	public static void show(ImageView progressCircle, Context context) {
		// The pivot is half the view's own width and height, so the view turns in place. It makes
		// one full turn per second at constant speed and repeats until clearAnimation is called.
		RotateAnimation rotate = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		progressCircle.setVisibility(View.VISIBLE);
		progressCircle.startAnimation(rotate);
	}

	/**
	 * 停止旋转并隐藏加载圈
	 */
	public static void dismiss(ImageView progressCircle) {
		progressCircle.clearAnimation();
		progressCircle.setVisibility(View.GONE);
	}
}
