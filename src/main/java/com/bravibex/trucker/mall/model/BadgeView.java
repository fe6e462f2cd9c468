/*
 * The badge is a styled TextView that starts hidden; callers set its text and call show or hide.
 * Only the constructor that takes a target attaches it, by wrapping the target in a new
 * FrameLayout and adding the badge on top. The other constructors leave placement to the caller.
 * badgePosition sets the FrameLayout gravity at attach time and again whenever it is changed.
 */
package com.bravibex.trucker.mall.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Small red badge shown over a corner of a target view. The target is replaced in its parent
 * (same index, same LayoutParams) by a FrameLayout holding the target and this badge.
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;

	private int badgePosition = POSITION_TOP_RIGHT;

	public BadgeView(Context context) {
		this(context, (AttributeSet) null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BadgeView(Context context, View target) {
		this(context, (AttributeSet) null);
		applyTo(target);
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.RECTANGLE);
		background.setColor(Color.RED);
		background.setCornerRadius(8 * density);
		setBackground(background);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		// The dp-to-pixel conversion rounds to nearest: at density 1.5, 5 dp becomes (int) 8.0 = 8
		// px and 1 dp becomes (int) 2.0 = 2 px.
		int h = (int) (5 * density + 0.5f);
		int v = (int) (1 * density + 0.5f);
		setPadding(h, v, h, v);
		setVisibility(View.GONE);
	}

	private void applyTo(View target) {
		// Without a ViewGroup parent there is nothing to wrap, so the badge stays detached and
		// never appears.
		if (target == null || !(target.getParent() instanceof ViewGroup)) {
			Log.w("mlwl.trucker", "BadgeView: target has no parent, badge not attached");
			return;
		}
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		// The wrapper takes the target's old index and LayoutParams, so siblings keep their order
		// and the slot keeps its size; the target then fills the wrapper.
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);

		FrameLayout container = new FrameLayout(getContext());
		parent.addView(container, index, lp);
		container.addView(target, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, gravityFor(badgePosition)));
	}

	/** One of the POSITION_ constants. */
	public void setBadgePosition(int position) {
		badgePosition = position;
		// Until the badge sits in a FrameLayout its LayoutParams are not FrameLayout's, so only
		// the stored position changes.
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) lp).gravity = gravityFor(position);
			setLayoutParams(lp);
		}
	}

	/**
	 * Any value other than the four constants falls through to top right, the same as the default.
	 */
	private static int gravityFor(int position) {
		switch (position) {
		case POSITION_TOP_LEFT:
			return Gravity.TOP | Gravity.LEFT;
		case POSITION_BOTTOM_LEFT:
			return Gravity.BOTTOM | Gravity.LEFT;
		case POSITION_BOTTOM_RIGHT:
			return Gravity.BOTTOM | Gravity.RIGHT;
		default:
			return Gravity.TOP | Gravity.RIGHT;
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
