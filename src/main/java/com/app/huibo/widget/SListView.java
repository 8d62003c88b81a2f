/*
 * A ListView that asks a listener for more rows when scrolling stops with the last row on screen.
 * It also keeps an attached SwipeRefreshLayout from reacting while a swipe-menu row is open.
 * onScroll records whether the content overflows the screen and whether the bottom is reached.
 * onScrollStateChanged uses those flags on idle to call requestLoadMore, which checks the network
 * and loadState, switches to loading and calls the listener. The caller reports the outcome
 * through onLoadDataOver, which moves loadState to loaded, no-more or failed. The footer only
 * exists after a non-null listener is passed to setUpPullRefreshListener, and tapping it forces a
 * retry.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ToastUtils;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

public class SListView extends ListView implements AbsListView.OnScrollListener {

    private LayoutInflater inflater;
    private View footerView;
    private ProgressBar footerProgressBar;
    private TextView footerHintText;
    //1加载中  2加载完成  3没有更多数据  4加载失败
    private int loadState = 0;
    /**
     * Values for loadState. The field starts at 0, which matches none of them, so the first
     * request at the bottom passes the state checks in requestLoadMore.
     */
    private final int stateLoading = 1, stateLoaded = 2, stateNoMore = 3, stateFailed = 4;

    private OnUpPullRefreshListener upPullRefreshListener;
    private OnDownPullRefreshListener downPullRefreshListener;

    /**
     * Rewritten on every onScroll callback. It is true when there are more rows than fit on
     * screen, and requestLoadMore refuses to run while it is false.
     */
    private boolean isScrollable = false;
    private boolean isAtBottom = false;
    private boolean isSwipeMenuOpen = false;
    /**
     * Time in ms when the no-more state was first shown, or 0 when unset. It is reset to 0 on
     * entering the loading or failed state, which restarts the five-minute window.
     */
    private long noMoreTimestamp = 0;

    public SListView(Context context) {
        this(context, null);
    }

    public SListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }


    private void initView(Context context) {
        inflater = LayoutInflater.from(context);
        setOnScrollListener(this);
    }

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The parent refresh control that onTouchEvent disables while a swipe menu is open. A null
     * layout is allowed, and every use below checks for it.
     */
    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#0ddfce"));
        }
    }

    //-------------------------上拉加载
    public interface OnUpPullRefreshListener {
        void onRefresh();
    }

    /**
     * A null listener is ignored. A non-null one also inflates and adds the footer, so load-more
     * depends on this call having been made.
     */
    public void setUpPullRefreshListener(OnUpPullRefreshListener listener) {
        if (listener != null) {
            upPullRefreshListener = listener;
            initFooterView();
        }
    }

    //-------------------------下拉刷新
    public interface OnDownPullRefreshListener {
    }

    public void setDownPullRefreshListener(OnDownPullRefreshListener listener) {
        this.downPullRefreshListener = listener;
    }

    /**
     * 滚动状态监听
     */
    private OnScrollStateListener scrollStateListener;

    public interface OnScrollStateListener {
        void onScrollState(int state);
    }

    public void setOnScrollStateListener(OnScrollStateListener listener) {
        scrollStateListener = listener;
    }


    /**
     * The footer starts hidden; onScroll shows it once the content overflows. A tap calls
     * requestLoadMore with force set, which is the only way out of the failed state besides a
     * successful load.
     */
    private void initFooterView() {
        footerView = inflater.inflate(R.layout.item_up_pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.pb_footerProgressBar);
        footerHintText = (TextView) footerView.findViewById(R.id.tv_footerHint);
        footerView.setVisibility(GONE);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLoadMore(true);
            }
        });
        addFooterView(footerView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("sdgsdrfghdfh", "onTouchEvent: --- ACTION_DOWN");
                // A non-null view cache from the swipe menu library is treated as an open menu.
                // Refresh is switched off and the menu closed before the gesture can scroll
                // anything.
                isSwipeMenuOpen = SwipeMenuLayout.getViewCache() != null;
                if (isSwipeMenuOpen) {
                    if (swipeRefreshLayout != null)
                        swipeRefreshLayout.setEnabled(false);
                    SwipeMenuLayout.getViewCache().quickClose();
                }
                // While a menu was open, parents are told not to intercept the gesture, so the
                // SwipeRefreshLayout cannot start a refresh from this drag.
                requestDisallowInterceptTouchEvent(isSwipeMenuOpen);
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d("sdgsdrfghdfh", "onTouchEvent: --- ACTION_MOVE");
                // The decision made on ACTION_DOWN holds for the whole gesture: refresh stays
                // disabled for moves that began on an open menu.
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setEnabled(!isSwipeMenuOpen);
                requestDisallowInterceptTouchEvent(isSwipeMenuOpen);
                break;
            case MotionEvent.ACTION_UP:
                Log.d("sdgsdrfghdfh", "onTouchEvent: --- ACTION_UP");
                // Refresh is re-enabled only if this gesture disabled it. The flag is then cleared
                // so the next touch starts fresh.
                if (isSwipeMenuOpen && swipeRefreshLayout != null)
                    swipeRefreshLayout.setEnabled(true);
                isSwipeMenuOpen = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (isSwipeMenuOpen && swipeRefreshLayout != null)
                    swipeRefreshLayout.setEnabled(true);
                isSwipeMenuOpen = false;
                break;
        }
        // While the flag is set, the event is consumed without reaching ListView. The touch that
        // closes a menu therefore neither scrolls nor clicks a row.
        if (isSwipeMenuOpen) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int state) {
        if (scrollStateListener != null)
            scrollStateListener.onScrollState(state);
        // Loading is attempted only when scrolling settles, not during a fling. This avoids firing
        // once for every onScroll callback at the bottom.
        if (state == OnScrollListener.SCROLL_STATE_IDLE) {
            Log.d("slistView", "onScrollStateChanged: ---SCROLL_STATE_IDLE");
            if (isAtBottom) {
                requestLoadMore(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Log.d("sdgsdrfghdfh", "onScroll: ---");
        isScrollable = totalItemCount > visibleItemCount;
        // The bottom counts as reached when the visible window ends at the last item. For example,
        // first 7 plus visible 3 equals total 10 gives true; first 6 gives false.
        isAtBottom = firstVisibleItem + visibleItemCount == totalItemCount;
        if (upPullRefreshListener == null || footerView == null)
            return;
        // With no overflow, the footer is hidden, since requestLoadMore would refuse to load
        // anyway.
        footerView.setVisibility(isScrollable ? VISIBLE : GONE);
    }

    private void updateFooterState() {
        if (upPullRefreshListener == null || footerView == null)
            return;
        // stateLoaded and 0 have no case here, so in those states the footer keeps whatever text
        // and spinner it last showed.
        switch (loadState) {
            case stateLoading:
                footerProgressBar.setVisibility(VISIBLE);
                footerHintText.setText("加载中...");
                noMoreTimestamp = 0;
                break;
            case stateNoMore:
                footerProgressBar.setVisibility(GONE);
                footerHintText.setText("没有更多了");
                // Only the first switch into no-more sets the time. Repeated no-more results keep
                // the original stamp instead of extending the window.
                if (noMoreTimestamp <= 0) {
                    noMoreTimestamp = System.currentTimeMillis();
                }
                break;
            case stateFailed:
                footerProgressBar.setVisibility(GONE);
                footerHintText.setText("点击加载更多");
                noMoreTimestamp = 0;
                break;
        }
    }

    private void requestLoadMore(boolean forceLoad) {
        if (this.upPullRefreshListener == null)
            return;
        // A request is dropped while one is in flight, or when everything already fits on screen.
        if (loadState == stateLoading || !isScrollable) {
            return;
        }
        // The network check comes before the no-more check, so going offline turns even a no-more
        // footer into the tap-to-retry failed state.
        if (!CommonUtils.isNetworkConnected()) {
            ToastUtils.showToast("网络不给力,请检查后重试");
            loadState = stateFailed;
            updateFooterState();
            return;
        }
        // After no-more, scrolling to the bottom again stays silent until the five-minute window
        // set in updateFooterState has passed.
        if (loadState == stateNoMore && !isNoMoreExpired()) {
            return;
        }
        // A failed state is retried only by a footer tap (forceLoad true), not by scrolling to the
        // bottom.
        if (loadState == stateFailed && !forceLoad) {
            return;
        }
        // The state is set to loading before the callback runs, so a second idle event during the
        // load is rejected at the check above.
        loadState = stateLoading;
        updateFooterState();
        this.upPullRefreshListener.onRefresh();
    }

    /**
     * 是否显示没有更多的时间已经过期
     * 目的是：让没有更多显示5min
     */
    private boolean isNoMoreExpired() {
        // Expired once more than 300000 ms have passed since the stamp. A stamp set at time T
        // expires at T+300001.
        return (System.currentTimeMillis() - noMoreTimestamp) > 5 * 60 * 1000;
    }

    /**
     * Called by the owner when a load ends. On success with more data, the state becomes loaded
     * without a footer update, so the next bottom idle can load again. Success with no more data,
     * or failure, updates the footer text.
     */
    public void onLoadDataOver(boolean dataLoadSuccess, boolean canLoadMoreData) {
        Log.v("tag", "loadDataOver");
        if (dataLoadSuccess) {
            if (!canLoadMoreData) {
                this.loadState = stateNoMore;
                updateFooterState();
            } else {
                this.loadState = stateLoaded;
            }
        } else {
            loadState = stateFailed;
            updateFooterState();
        }
    }

}
