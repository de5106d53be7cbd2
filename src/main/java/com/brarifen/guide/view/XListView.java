/*
 * ListView with a pull-down refresh header and a tap-to-load footer. Dragging at the top grows the
 * header. Releasing past its natural height calls onRefresh, and the caller then calls
 * stopRefresh. The footer shows only when pull-load is enabled and the adapter has rows, and
 * tapping it calls onLoadMore until the caller calls stopLoadMore. mRefreshing and mLoading keep
 * the two actions from overlapping or firing twice.
 */
package com.brarifen.guide.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarifen.guide.R;

/**
 * 下拉刷新、点击加载更多的列表。头部占第0行，数据从第1行开始
 *
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private IXListViewListener mListener;
	private View mHeaderContent;
	private View mHeaderArrow;
	private View mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * The header's natural height, read from its layout before it is collapsed. It is both the
	 * release threshold and the height held while refreshing.
	 */
	private int mHeaderHeight;
	private View mFooterContent;
	private View mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad;
	private boolean mRefreshing;
	private boolean mLoading;
	/**
	 * Last raw touch Y. It stays -1 until the first ACTION_DOWN.
	 */
	private float mLastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		// The header starts collapsed and appears only when pulled.
		setHeaderHeight(0);
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer stays hidden until setPullLoadEnable(true).
		mFooterContent.setVisibility(View.GONE);
		addFooterView(footer, null, false);
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(adapter);
		// Keeps the footer in step with the data. For example, clearing the adapter gives count 0
		// and hides "more".
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				showFooter(adapter.getCount());
			}
		});
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void startRefresh() {
		mRefreshing = true;
		// Also callable from code to show the refresh state without a drag. The listener is called
		// at once.
		setHeaderHeight(mHeaderHeight);
		mHeaderArrow.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	public void stopRefresh() {
		mRefreshing = false;
		setHeaderHeight(0);
		mHeaderArrow.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	/**
	 * @param count 列表中的条数，没有数据时不显示“更多”
	 */
	public void stopLoadMore(int count) {
		// For example, stopLoadMore(0) ends loading and hides the footer because there is nothing
		// to page.
		stopLoadMore();
		showFooter(count);
	}

	private void showFooter(int count) {
		mFooterContent.setVisibility(mEnablePullLoad && count > 0 ? View.VISIBLE : View.GONE);
	}

	private void startLoadMore() {
		// Ignored while a load or refresh runs, or with no listener, so a double tap loads only
		// once.
		if (!mLoading && !mRefreshing && mListener != null) {
			mLoading = true;
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterHint.setText(R.string.xlistview_footer_hint_ready);
			mListener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		// Negative heights are clamped to 0, so dragging upward cannot shrink the header below
		// collapsed.
		mHeaderContent.getLayoutParams().height = Math.max(height, 0);
		mHeaderContent.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen Y is used so that resizing the header, which moves the list's content,
			// does not change the measured distance.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int height = mHeaderContent.getLayoutParams().height;
			// Acts only when no refresh is running, the header row is visible, and the finger
			// moves down or the header is already open. Returning true then keeps the list from
			// scrolling.
			if (!mRefreshing && getFirstVisiblePosition() == 0 && (deltaY > 0 || height > 0)) {
				// The header grows by half the finger's travel. For example, from 0 a 60px move
				// gives 30.
				setHeaderHeight(height + (int) (deltaY / 2));
				// Uses the height from before this move, so the hint lags the drag by one event.
				mHeaderHint.setText(height > mHeaderHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				return true;
			}
			break;
		default:
			// Any other action, such as ACTION_UP or ACTION_CANCEL, counts as release: past the
			// natural height it starts a refresh, otherwise the header collapses.
			if (!mRefreshing) {
				if (mHeaderContent.getLayoutParams().height > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
