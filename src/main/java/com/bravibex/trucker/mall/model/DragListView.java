/*
 * Touch events drive a small state machine. recordDown notes where a gesture starts, and
 * onTouchEvent turns downward drags from the top of the list into header padding and header
 * states. A release past the header's height calls onRefresh, and the owner must then call
 * onRefreshComplete to hide the header. The footer works separately: a tap calls onLoadMore once,
 * and onLoadMoreComplete ends loading and decides whether further taps do anything.
 */
package com.bravibex.trucker.mall.model;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-down header (下拉刷新 / 松开刷新 / 正在刷新) and a tap-to-load footer
 * (加载更多 / 正在加载… / 已加载全部).
 */
public class DragListView extends ListView {

	public interface OnRefreshLoadingMoreListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final String TAG = "mlwl.trucker";
	/** Finger distance is divided by this to get the header's pull distance. */
	private static final int RATIO = 2;
	private static final int HEADER_HEIGHT_DP = 50;

	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private OnRefreshLoadingMoreListener listener;
	private LinearLayout headerView;
	private TextView headerText;
	private TextView footerView;
	private int headerHeight;
	private int touchSlop;
	private int state = STATE_DONE;
	/**
	 * recording: the gesture began at, or has since reached, the top of the list, so startY is a
	 * valid origin. pulling: the drag has passed the touch slop and now moves the header.
	 */
	private boolean recording;
	private boolean pulling;
	private float startY;
	private boolean loading;
	/**
	 * loading is true from a footer tap until onLoadMoreComplete; allLoaded makes further taps do
	 * nothing.
	 */
	private boolean allLoaded;

	public DragListView(Context context) {
		super(context);
		init(context);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DragListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		headerHeight = (int) (HEADER_HEIGHT_DP * density + 0.5f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		headerView = new LinearLayout(context);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		headerText.setText("下拉刷新");
		headerView.addView(headerText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
		// A top padding of minus its own height pushes the header out of view; pulling works by
		// raising this padding toward 0.
		headerView.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(headerView, null, false);

		footerView = new TextView(context);
		footerView.setGravity(Gravity.CENTER);
		footerView.setMinHeight(headerHeight);
		footerView.setText("加载更多");
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(footerView, null, false);
	}

	public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
		this.listener = listener;
	}

	/** Hides the header again and goes back to 下拉刷新. */
	public void onRefreshComplete() {
		pulling = false;
		recording = false;
		setState(STATE_DONE);
	}

	/**
	 * true: 已加载全部 and no more onLoadMore; false: 加载更多 again. The adapters also call it from
	 * getCount() while the list measures, so it is cheap; as the answer to onLoadMore it also
	 * redraws the list, whose page may have grown.
	 */
	public void onLoadMoreComplete(boolean allLoaded) {
		boolean answered = loading;
		loading = false;
		this.allLoaded = allLoaded;
		setTextIfChanged(footerView, allLoaded ? "已加载全部" : "加载更多");
		if (answered) {
			invalidateViews();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getCount() says 已加载全部 again while every row fits; otherwise more are left to load
		boolean before = allLoaded;
		// Cleared before measuring so that only a getCount() call made during this pass can set it
		// true again.
		allLoaded = false;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// While loading, the footer keeps 正在加载… and onLoadMoreComplete sets the final text.
		if (allLoaded != before && !loading) {
			setTextIfChanged(footerView, allLoaded ? "已加载全部" : "加载更多");
		}
	}

	private void loadMore() {
		if (loading || allLoaded || listener == null) {
			return;
		}
		loading = true;
		setTextIfChanged(footerView, "正在加载…");
		Log.i(TAG, "DragListView onLoadMore");
		listener.onLoadMore();
	}

	/** Sets the text only when it differs, so that an unchanged header or footer asks no new layout. */
	private static void setTextIfChanged(TextView view, String text) {
		if (!text.contentEquals(view.getText())) {
			view.setText(text);
		}
	}

	private void setHeaderTop(int top) {
		if (headerView.getPaddingTop() != top) {
			headerView.setPadding(0, top, 0, 0);
		}
	}

	private void setState(int newState) {
		state = newState;
		switch (newState) {
		case STATE_PULL:
			setTextIfChanged(headerText, "下拉刷新");
			break;
		case STATE_RELEASE:
			setTextIfChanged(headerText, "松开刷新");
			break;
		case STATE_REFRESHING:
			setHeaderTop(0);
			setTextIfChanged(headerText, "正在刷新");
			break;
		default:
			setHeaderTop(-headerHeight);
			setTextIfChanged(headerText, "下拉刷新");
			break;
		}
	}

	private boolean atTop() {
		if (getFirstVisiblePosition() != 0) {
			return false;
		}
		// The list counts as at its top only when the first row is shown and not scrolled partly
		// above the edge; an empty list counts as at the top.
		return getChildCount() == 0 || getChildAt(0).getTop() >= 0;
	}

	private void recordDown(MotionEvent ev) {
		pulling = false;
		// A new gesture cannot start a pull while a refresh is running or while the list is
		// scrolled down.
		recording = state != STATE_REFRESHING && atTop();
		startY = ev.getY();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercept sees ACTION_DOWN even when a row consumes it and onTouchEvent never gets it,
		// so the starting point is recorded here too.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			recordDown(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			recordDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == STATE_REFRESHING) {
				break;
			}
			float y = ev.getY();
			// A drag that scrolls the list back to its top starts recording from that point, so
			// the pull is measured from where the top was reached.
			if (!recording && atTop()) {
				recording = true;
				startY = y;
			}
			if (recording && !pulling && y - startY > touchSlop) {
				pulling = true;
				// the list must not treat this gesture as a tap or a scroll any more
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (pulling) {
				// The slop is not subtracted. With headerHeight 100 px, a finger 250 px below
				// startY gives offset 125, header top 25 and RELEASE; 120 px gives offset 60, top
				// -40 and PULL.
				int offset = (int) ((y - startY) / RATIO);
				if (offset <= 0) {
					setHeaderTop(-headerHeight);
					setState(STATE_PULL);
				} else {
					setHeaderTop(offset - headerHeight);
					setState(offset >= headerHeight ? STATE_RELEASE : STATE_PULL);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			recording = false;
			if (pulling) {
				pulling = false;
				// Only a lift in RELEASE refreshes; a CANCEL, or a lift before the threshold,
				// snaps the header back.
				if (state == STATE_RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					setState(STATE_REFRESHING);
					Log.i(TAG, "DragListView onRefresh");
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setState(STATE_DONE);
				}
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}
}
