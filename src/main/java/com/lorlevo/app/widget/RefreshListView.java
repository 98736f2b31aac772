/*
 * Adds pull-to-refresh and load-more to a ListView. The header is hidden by a negative top padding
 * equal to its measured height. Drags in onTouchEvent shrink that padding and move a small state
 * machine, whose only writer is setHeadState; that method also redraws the arrow, spinner and tip.
 * A release past the full height calls the refresh listener, and the owner must call
 * onRefreshComplete to close the header again. Load-more runs from a tap on the footer or, in auto
 * mode, from scrolling to the end, and stays locked until onLoadMoreComplete.
 */
package com.lorlevo.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrevia.app5512.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ListView with a pull-down refresh header (refresh_head) and a load-more footer (load_more).
 * The header is list row 0, so item positions passed to listeners count it.
 */
public class RefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;
    // Finger travel per pixel the header opens.
    private static final int RATIO = 3;

    private final View mHeadView;
    private final ImageView mArrowImageView;
    private final ProgressBar mHeadProgressBar;
    private final TextView mTipsTextView;
    private final TextView mLastUpdatedTextView;
    /**
     * Natural header height, measured once. The top padding runs from -mHeadHeight (hidden) to 0
     * (fully shown), and above 0 while the user pulls further.
     */
    private final int mHeadHeight;

    private final View mLoadMoreView;
    private final ProgressBar mLoadMoreProgressBar;
    private final TextView mLoadMoreTextView;

    private int mHeadState = DONE;
    /**
     * True while a drag is tracked from mStartY; it is set only when row 0 is on screen, so drags
     * in the middle of the list never open the header.
     */
    private boolean mRecording;
    private float mStartY;
    /**
     * Blocks a second onLoadMore until onLoadMoreComplete clears it.
     */
    private boolean mLoadingMore;

    private boolean mCanRefresh;
    private boolean mCanLoadMore;
    private boolean mDoRefreshOnUIChanged;
    private boolean mAutoLoadMore;
    private boolean mMoveToFirstItemAfterRefresh;

    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        mHeadView = inflater.inflate(R.layout.refresh_head, this, false);
        mArrowImageView = mHeadView.findViewById(R.id.head_arrowImageView);
        mHeadProgressBar = mHeadView.findViewById(R.id.head_progressBar);
        mTipsTextView = mHeadView.findViewById(R.id.head_tipsTextView);
        mLastUpdatedTextView = mHeadView.findViewById(R.id.head_lastUpdatedTextView);
        // The view is not attached yet, so it is measured with UNSPECIFIED specs to get its
        // natural height for the hidden padding.
        mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeadHeight = mHeadView.getMeasuredHeight();
        setHeadPadding(-mHeadHeight);
        // Not selectable, so the header row can't be clicked or selected like an item.
        addHeaderView(mHeadView, null, false);

        View footView = inflater.inflate(R.layout.load_more, this, false);
        // The part that is clicked and hidden is the load_more view inside the inflated layout,
        // not the footer root that is added below.
        mLoadMoreView = footView.findViewById(R.id.load_more);
        mLoadMoreProgressBar = footView.findViewById(R.id.pull_to_refresh_progress);
        mLoadMoreTextView = footView.findViewById(R.id.text_loading);
        mLoadMoreView.setOnClickListener(v -> startLoadMore());
        // The footer row stays; only its content is shown or hidden.
        mLoadMoreView.setVisibility(View.GONE);
        addFooterView(footView, null, false);
    }

    public void setCanRefresh(boolean canRefresh) {
        mCanRefresh = canRefresh;
    }

    public boolean isCanRefresh() {
        return mCanRefresh;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        mCanLoadMore = canLoadMore;
        // Turning load-more off hides the footer content; turning it on does not show it, so
        // showLoadMoreView must still be called.
        if (!canLoadMore) {
            hideLoadMoreView();
        }
    }

    public boolean isCanLoadMore() {
        return mCanLoadMore;
    }

    /**
     * When set, a change of the list's size (such as its first layout) starts a refresh.
     */
    public void setDoRefreshOnUIChanged(boolean doRefreshOnUIChanged) {
        mDoRefreshOnUIChanged = doRefreshOnUIChanged;
    }

    /**
     * When set, scrolling to the visible footer loads more; otherwise only a tap on it does.
     */
    public void setAutoLoadMore(boolean autoLoadMore) {
        mAutoLoadMore = autoLoadMore;
    }

    public boolean isAutoLoadMore() {
        return mAutoLoadMore;
    }

    public void setMoveToFirstItemAfterRefresh(boolean moveToFirstItemAfterRefresh) {
        mMoveToFirstItemAfterRefresh = moveToFirstItemAfterRefresh;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void showLoadMoreView() {
        // Ignored while load-more is off, so the footer content is visible only while loading more
        // is allowed.
        if (mCanLoadMore) {
            mLoadMoreView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadMoreView() {
        mLoadMoreView.setVisibility(View.GONE);
    }

    /**
     * Closes the header. After a refresh it also stamps the update time.
     */
    public void onRefreshComplete() {
        // The state must be read before setHeadState(DONE) overwrites it; called after a plain
        // pull or when idle, this only resets the header and sets no time.
        boolean wasRefreshing = mHeadState == REFRESHING;
        setHeadState(DONE);
        if (wasRefreshing) {
            String time = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
            mLastUpdatedTextView.setText(getContext().getString(R.string.p2refresh_refresh_lasttime) + time);
            mLastUpdatedTextView.setVisibility(View.VISIBLE);
            if (mMoveToFirstItemAfterRefresh) {
                // Row 0 is the header, now collapsed, so this brings the first data row to the
                // top.
                setSelection(0);
            }
        }
    }

    public void onLoadMoreComplete() {
        mLoadingMore = false;
        mLoadMoreProgressBar.setVisibility(View.GONE);
        // Back to the tap prompt; the footer stays visible, so the user can ask for more again.
        mLoadMoreTextView.setText(R.string.p2refresh_end_click_load_more);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every down event passes here, also when a clickable row takes it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A drag is tracked only if the header row is on screen at the down event, and it is
            // measured from the y of that first touch.
            mRecording = getFirstVisiblePosition() == 0;
            mStartY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While refreshing, or with refresh off, touches scroll the list normally and the header
        // stays as it is.
        if (!mCanRefresh || mHeadState == REFRESHING) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A drag that began lower in the list starts tracking when it brings row 0 into
                // view, measured from that point, so the header doesn't jump open.
                if (!mRecording && getFirstVisiblePosition() == 0) {
                    mRecording = true;
                    mStartY = ev.getY();
                }
                if (mRecording) {
                    // Example with mHeadHeight 60: a 150 px drag gives offset 50, PULL_TO_REFRESH
                    // and padding -10; a drag of 180 px or more gives 60, RELEASE_TO_REFRESH and a
                    // fully open header.
                    int offset = (int) ((ev.getY() - mStartY) / RATIO);
                    if (offset > 0) {
                        setHeadState(offset >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
                        setHeadPadding(offset - mHeadHeight);
                        // setSelection(0) keeps the header row pinned at the top, and returning
                        // true stops the list from also scrolling.
                        setSelection(0);
                        return true;
                    }
                    // Pushing back above the start point collapses the header again without a
                    // refresh.
                    if (mHeadState != DONE) {
                        setHeadState(DONE);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mRecording = false;
                // CANCEL is handled like UP: past the threshold it refreshes, and a shorter pull
                // snaps the header shut. Either way the event is consumed.
                if (mHeadState == RELEASE_TO_REFRESH) {
                    startRefresh();
                    return true;
                }
                if (mHeadState == PULL_TO_REFRESH) {
                    setHeadState(DONE);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skipped while a refresh runs, so repeated size changes don't call onRefresh again before
        // onRefreshComplete.
        if (mDoRefreshOnUIChanged && mCanRefresh && mHeadState != REFRESHING) {
            startRefresh();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // AbsListView calls this on every item scroll.
        super.onScrollChanged(l, t, oldl, oldt);
        // Fires when the last row, the footer, is on screen with its content visible. The
        // mLoadingMore guard in startLoadMore keeps the many scroll callbacks from calling
        // onLoadMore more than once.
        if (mAutoLoadMore && getCount() > 0 && getLastVisiblePosition() >= getCount() - 1
                && mLoadMoreView.getVisibility() == View.VISIBLE) {
            startLoadMore();
        }
    }

    private void startRefresh() {
        // The state is set before the listener runs, so a listener that calls onRefreshComplete at
        // once still finds REFRESHING and gets the update time.
        setHeadState(REFRESHING);
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh();
        }
    }

    private void startLoadMore() {
        // A refresh and a load-more never run at once; a tap on the footer passes through this
        // same check.
        if (!mCanLoadMore || mLoadingMore || mHeadState == REFRESHING) {
            return;
        }
        mLoadingMore = true;
        mLoadMoreProgressBar.setVisibility(View.VISIBLE);
        mLoadMoreTextView.setText(R.string.p2refresh_doing_end_refresh);
        if (mLoadMoreListener != null) {
            mLoadMoreListener.onLoadMore();
        }
    }

    private void setHeadState(int state) {
        mHeadState = state;
        switch (state) {
            case PULL_TO_REFRESH:
            case RELEASE_TO_REFRESH:
                mHeadProgressBar.setVisibility(View.GONE);
                mArrowImageView.setVisibility(View.VISIBLE);
                // The arrow is turned 180 degrees once a release would refresh, and back to 0
                // while only pulling.
                mArrowImageView.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
                mTipsTextView.setText(state == RELEASE_TO_REFRESH
                        ? R.string.p2refresh_release_refresh : R.string.p2refresh_pull_to_refresh);
                break;
            case REFRESHING:
                // Refreshing pins the header fully open at padding 0, however far the drag went.
                setHeadPadding(0);
                mHeadProgressBar.setVisibility(View.VISIBLE);
                mArrowImageView.setVisibility(View.GONE);
                mTipsTextView.setText(R.string.p2refresh_doing_head_refresh);
                break;
            default:
                // DONE, and any other value, hides the header again and resets it to the pull
                // prompt.
                setHeadPadding(-mHeadHeight);
                mHeadProgressBar.setVisibility(View.GONE);
                mArrowImageView.setVisibility(View.VISIBLE);
                mArrowImageView.setRotation(0);
                mTipsTextView.setText(R.string.p2refresh_pull_to_refresh);
                break;
        }
    }

    private void setHeadPadding(int top) {
        // Only the top padding changes; the other three keep their values.
        mHeadView.setPadding(mHeadView.getPaddingLeft(), top, mHeadView.getPaddingRight(), mHeadView.getPaddingBottom());
    }
}
