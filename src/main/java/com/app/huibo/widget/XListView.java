/*
 * A ListView with a hand-driven pull-down header for refresh and an optional footer for loading
 * more rows. onScroll records the visible range. onScrollStateChanged uses that range on idle to
 * request images and, at the bottom, to start load-more. onTouchEvent turns drags at the top into
 * header states 3 (collapsed), 1 (pulling), 0 (release to refresh) and 2 (refreshing). Callers end
 * a refresh with showRefreshResult and a load with completeLoadMore, which return the states to
 * idle. Header and footer states are plain ints shared by the touch, scroll and click handlers.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class XListView extends ListView implements AbsListView.OnScrollListener {

    private LayoutInflater inflater;

    private LinearLayout headView;

    private TextView headTipsText;
    private TextView headLastUpdatedText;

    private ImageView headArrowImage;
    private ImageView headProgressImage;

    /**
     * 0 means release-to-refresh, 1 pull-to-refresh, 2 refreshing and 3 collapsed. Touch handling
     * treats 4 like 2.
     */
    private int headState;
    /**
     * 1 means loading more, 2 waiting for a tap, and 3 loading automatically at the bottom.
     */
    private int footState;

    private RotateAnimation flipUpAnimation;
    private RotateAnimation flipDownAnimation;

    private int headWidth;
    private int headHeight;

    private int firstVisibleIndex;
    /**
     * Both indexes subtract 2 from the raw end positions, so their equality still means the last
     * adapter position, the footer, is on screen.
     */
    private int lastVisibleIndex;
    private int lastItemIndex;

    /**
     * The touch Y where the current pull began. Header padding and state thresholds are measured
     * from it.
     */
    private int startY;
    private boolean isPulling;
    /**
     * Set on reaching the release state, so that falling back to pulling plays the flip-down arrow
     * animation once.
     */
    private boolean isReadyToRefresh;
    private boolean canLoadMore = false;
    private boolean canRefresh = false;
    /**
     * True when there are more rows than fit on screen. Footer contents and load-more both depend
     * on it.
     */
    private boolean hasScrollableContent;
    private boolean autoLoadMore = true;
    private boolean moveToFirstAfterRefresh = false;
    private View footerView;
    private ProgressBar footerProgressBar;
    private TextView footerText;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private OnLoadImageListener loadImageListener;
    private OnScrollingListener scrollingListener;

    /**
     * Every constructor builds the header and turns off the divider above footers.
     */
    public XListView(Context context, AttributeSet set) {
        super(context, set);
        initView(context);
        setFooterDividersEnabled(false);
    }

    public XListView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        initView(context);
        setFooterDividersEnabled(false);
    }

    public XListView(Context context) {
        super(context);
        initView(context);
        setFooterDividersEnabled(false);
    }

    /**
     * Enabling adds a footer only if none is attached. Disabling takes effect at the next
     * scroll-state change, which removes a visible footer.
     */
    public void setCanLoadMore(boolean pEnable) {
        canLoadMore = pEnable;
        if (canLoadMore) {
            if (getFooterViewsCount() == 0) {
                initFooter();
            }
        }

    }

    /**
     * This only gates onTouchEvent. setOnRefreshListener also sets it to true.
     */
    public void setCanRefresh(boolean pEnable) {
        canRefresh = pEnable;
    }

    public void setAutoLoadMore(boolean pAutoLoadMore) {
        autoLoadMore = pAutoLoadMore;
    }

    public void setMoveToFirstItemAfterRefresh(boolean pAutoScroll) {
        moveToFirstAfterRefresh = pAutoScroll;
    }

    //显示进度条
    public void showHeadLoading(){
        ((RelativeLayout)headView.findViewById(R.id.rl_chat_progress)).setVisibility(View.VISIBLE);
        // Reveals the header's loading block and paints the header white.
        headView.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * The header is built and measured first, so headHeight is known before any touch. An
     * animation duration of 0 selects the 250 ms default.
     */
    private void initView(Context context) {
        inflater = LayoutInflater.from(context);
        initHeader();
        setOnScrollListener(this);
        initAnimations(0);
    }

    private void initHeader() {
        headView = (LinearLayout) inflater.inflate(R.layout.plug_head, null);

        headArrowImage = (ImageView) headView.findViewById(R.id.head_arrowImageView);
        headArrowImage.setMinimumWidth(70);
        headArrowImage.setMinimumHeight(50);
        headProgressImage = (ImageView) headView.findViewById(R.id.head_progressBar);
        headTipsText = (TextView) headView.findViewById(R.id.head_tipsTextView);
        headLastUpdatedText = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

        // The header is measured before layout so that its height can be used to hide it and to
        // set the pull thresholds.
        measureView(headView);
        headHeight = headView.getMeasuredHeight();
        headWidth = headView.getMeasuredWidth();

        // Negative top padding equal to the header's height pushes it fully above the list top.
        // Dragging reduces this offset.
        headView.setPadding(0, -1 * headHeight, 0, 0);
        headView.invalidate();

        // Added as a non-selectable header, so taps on it do not fire the item-click listener.
        addHeaderView(headView, null, false);
        // Starts collapsed, which is the state onTouchEvent expects before a pull.
        headState = 3;//初始下拉刷新的标志
    }

    private void initFooter() {
        footerView = inflater.inflate(R.layout.plug_listfooter_more, null);
        footerView.setVisibility(View.VISIBLE);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.pull_to_refresh_progress);
        footerText = (TextView) footerView.findViewById(R.id.load_more);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap starts loading only if load-more is on, no load is running and content
                // overflows. When refresh is enabled, it also waits until no refresh is running,
                // so the two never run at once from a tap.
                if (canLoadMore) {
                    if (canRefresh) {//显示下拉刷新

                        if ((footState != 1) && (headState != 2) && (hasScrollableContent)) {
                            footState = 1;
                            triggerLoadMore();
                        }

                    } else {

                        if ((footState != 1) && (hasScrollableContent)) {
                            footState = 1;
                            triggerLoadMore();
                        }

                    }
                }
            }
        });
        addFooterView(footerView);
        // The initial footer state follows the loading mode: 3 waits for scroll-to-bottom, 2 waits
        // for a tap.
        if (autoLoadMore) {
            footState = 3;
        } else {
            footState = 2;
        }
    }

    private void initAnimations(int pDuration) {

        // Zero or negative durations fall back to 250 ms.
        if (pDuration <= 0) {
            pDuration = 250;
        }

        LinearInterpolator lir = new LinearInterpolator();

        // Both rotations pivot on the arrow's centre. fillAfter keeps the arrow at its final angle
        // after the animation ends.
        flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(lir);
        flipUpAnimation.setDuration(pDuration);
        flipUpAnimation.setFillAfter(true);

        flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(lir);
        flipDownAnimation.setDuration(pDuration);
        flipDownAnimation.setFillAfter(true);
    }

    /**
     * Measures a view that has no parent yet. Missing params default to match-parent width and
     * wrap-content height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
                0, params.width);
        int lpHeight = params.height;
        int childHeightSpec;
        // A fixed positive height is measured exactly; otherwise the height is unspecified, so the
        // view reports its natural content height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        child.measure(childWidthSpec, childHeightSpec);
    }

    //显示的item
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        firstVisibleIndex = firstVisibleItem;
        // For example, first 5, visible 6, total 11 gives lastVisibleIndex 9 and lastItemIndex 9,
        // which means the bottom is reached.
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;//减去底部
        lastItemIndex = totalItemCount - 2;
        // Content counts as scrollable only when total rows, header and footer included, exceed
        // the visible rows.
        if (totalItemCount > visibleItemCount) {
            hasScrollableContent = true;
        } else {
            hasScrollableContent = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //当控件的滚动状态改变时回调这个方法。
        //scrollState有三种状态，分别是SCROLL_STATE_IDLE、SCROLL_STATE_TOUCH_SCROLL(手指拖动)和SCROLL_STATE_FLING（用户抛动）。
        if (scrollingListener != null) {
            // Fired on every scroll-state change, including the change back to idle.
            scrollingListener.onScrolling();
        }
        // Images are requested once scrolling stops. Adding 2 back gives firstVisible plus
        // visibleCount as the end, as the listener receives it.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            loadImages(firstVisibleIndex, lastVisibleIndex + 2);//显示加载时当两行
        }
        // 显示或隐藏footview的内容
        if (this.footerView != null) {
            // The footer's text and spinner are shown only when the list can scroll.
            if (this.hasScrollableContent) {
                this.footerText.setVisibility(View.VISIBLE);
                this.footerProgressBar.setVisibility(View.VISIBLE);
            } else {
                this.footerText.setVisibility(View.GONE);
                this.footerProgressBar.setVisibility(View.GONE);
            }
        }
        if (canLoadMore) {
            // Load-more needs the bottom reached, the list idle and no load already running.
            if ((lastVisibleIndex == lastItemIndex) && (scrollState == OnScrollListener.SCROLL_STATE_IDLE) && (footState != 1)) {
                if (autoLoadMore) {
                    if (canRefresh) {
                        // With refresh enabled, a running refresh (state 2) blocks load-more.
                        if ((headState != 2) && (hasScrollableContent)) {
                            footState = 1;
                            triggerLoadMore();
                            updateFooterView();
                        }
                    } else {
                        if (hasScrollableContent) {
                            footState = 1;
                            triggerLoadMore();
                            updateFooterView();// 显示load_more执行加载更多操作
                        }
                    }
                } else {
                    // In tap mode, reaching the bottom only shows the tap-to-load text.
                    footState = 2;
                    updateFooterView();
                }
            }
        } else {//不可以加载更多得时候隐藏footview
            // Removal happens only while the footer is visible. Afterwards, getFooterViewsCount is
            // 0, so a later setCanLoadMore(true) builds a new footer.
            if (footerView != null && footerView.getVisibility() == View.VISIBLE) {
                footerView.setVisibility(View.GONE);
                removeFooterView(footerView);
            }
        }
    }

    /**
     * States 1 and 2 change the footer. State 3 has no case, so the footer keeps its last look.
     */
    private void updateFooterView() {
        if (canLoadMore) {

            switch (footState) {
                case 1:
                    // If the footer already shows the loading text, the redundant update is
                    // skipped.
                    if (footerText.getText().toString().equals(getResources().getString(R.string.p2refresh_doing_end_refresh))) {
                        break;
                    }

                    footerText.setText(R.string.p2refresh_doing_end_refresh);
                    footerText.setVisibility(View.VISIBLE);
                    footerProgressBar.setVisibility(View.VISIBLE);
                    break;


                case 2:
                    footerText.setText(R.string.p2refresh_end_click_load_more);
                    footerText.setVisibility(View.VISIBLE);
                    footerProgressBar.setVisibility(View.GONE);
                    footerView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (canRefresh) {
            // During load-more, pull handling is skipped entirely and the event goes straight to
            // ListView.
            if (canLoadMore && (footState == 1)) {//Loadingmore("doingLoadMore")
                return super.onTouchEvent(event);
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A pull is tracked only when the gesture starts with the first position, the
                    // header, on screen.
                    if (firstVisibleIndex == 0 && !isPulling) {
                        isPulling = true;
                        startY = (int) event.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // On release, a short pull (state 1) collapses the header. A pull past the
                    // threshold (state 0) starts refreshing and calls the listener. A running
                    // refresh is left alone.
                    if (headState != 2 && headState != 4) {//不是doingRefresh  并且不是loadingingLayout

                        if (headState == 1) {//是否 pullToRefresh
                            headState = 3;
                            updateHeaderState();
                        }

                        if (headState == 0) {//是否 releaseToRefresh
                            headState = 2;
                            updateHeaderState();
                            notifyRefresh();
                        }

                    }
                    // Tracking is cleared after every release, so the next gesture needs a fresh
                    // start point.
                    isPulling = false;
                    isReadyToRefresh = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int moveY = (int) event.getY();

                    // A drag that began lower in the list starts tracking the moment the top is
                    // reached, with the current Y as the origin.
                    if (!isPulling && firstVisibleIndex == 0) {
                        isPulling = true;
                        startY = moveY;
                    }

                    if (headState != 2 && isPulling && headState != 4) {//不是doingRefresh  正在下拉  并且不是loadingLayout
                        if (headState == 0) {// 是releaseToRefresh


                            // Keeps the list pinned to its first position while the header is
                            // being dragged.
                            setSelection(0);

                            // Drag distance is divided by 3 to give resistance. Below the header
                            // height, the state drops back to pulling; dragging above the start
                            // point collapses the header.
                            if (((moveY - startY) / 3 < headHeight) && (moveY - startY) > 0) {
                                headState = 1;
                                updateHeaderState();
                            } else if (moveY - startY <= 0) {//网上滑动了一把。要隐藏这"上拉刷新"
                                headState = 3;
                                updateHeaderState();
                            }

                        }

                        if (headState == 1) {//是pullToRresh

                            setSelection(0);

                            // With headHeight 60, the release state is reached once moveY - startY
                            // is at least 180. Integer division makes 179 give 59.
                            if ((moveY - startY) / 3 >= headHeight) {
                                headState = 0;
                                isReadyToRefresh = true;
                                updateHeaderState();
                            } else if (moveY - startY <= 0) {//网上滑动了一把。要隐藏这"开始刷新"
                                headState = 3;
                                updateHeaderState();
                            }
                        }

                        // The first downward move from the collapsed state enters pulling. The
                        // padding lines below then apply in the same event.
                        if (headState == 3 && (moveY - startY) > 0) {
                            headState = 1;
                            updateHeaderState();
                        }

                        // With headHeight 60 and a drag of 90, padding is -60 + 30 = -30, so half
                        // the header shows.
                        if (headState == 1) {
                            headView.setPadding(0, -1 * headHeight + ((moveY - startY) / 3), 0,0);
                        }

                        // Past the threshold, padding grows above 0, so the header slides down
                        // with a gap on top.
                        if (headState == 0) {
                            headView.setPadding(0, ((moveY - startY) / 3) - headHeight, 0,0);
                        }
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    private void updateHeaderState() {
        switch (headState) {
            case 0:

                headArrowImage.setVisibility(View.VISIBLE);
                showHeaderSpinner(false);

                headTipsText.setVisibility(View.VISIBLE);
                headLastUpdatedText.setVisibility(View.VISIBLE);

                headArrowImage.clearAnimation();
                // The arrow flips to point up when the pull passes the threshold.
                headArrowImage.startAnimation(flipUpAnimation);

                headTipsText.setText(R.string.p2refresh_release_refresh);
                break;


            case 1:

                showHeaderSpinner(false);

                headTipsText.setVisibility(View.VISIBLE);
                headLastUpdatedText.setVisibility(View.VISIBLE);

                headArrowImage.clearAnimation();
                headArrowImage.setVisibility(View.VISIBLE);

                // Only a return from the release state plays the reverse flip, and the flag is
                // cleared so it plays once.
                if (isReadyToRefresh) {
                    isReadyToRefresh = false;
                    headArrowImage.clearAnimation();
                    headArrowImage.startAnimation(flipDownAnimation);

                    headTipsText.setText(R.string.p2refresh_pull_to_refresh);
                } else {
                    headTipsText.setText(R.string.p2refresh_pull_to_refresh);
                }
                break;

            case 2:
                // Zero padding shows the whole header while the spinner runs.
                headView.setPadding(0, 0, 0, 0);

                showHeaderSpinner(true);

                headArrowImage.clearAnimation();
                headArrowImage.setVisibility(View.GONE);
                headTipsText.setText(R.string.p2refresh_doing_head_refresh);
                headLastUpdatedText.setVisibility(View.VISIBLE);
                break;

            case 3:
                // Collapses the header back above the top and resets the arrow image.
                headView.setPadding(0, -1 * headHeight, 0, 0);

                showHeaderSpinner(false);
                headProgressImage.setVisibility(View.GONE);

                headArrowImage.clearAnimation();
                headArrowImage.setImageResource(R.mipmap.xia);
                headTipsText.setText(R.string.p2refresh_pull_to_refresh);
                headLastUpdatedText.setVisibility(View.VISIBLE);

                break;
        }
    }

    /**
     * Reacts only when pAllSize is below pPageSize.
     */
    public void checkEndOfList(int pDataSize, int pPageSize, int pAllSize) {
        if (pAllSize < pPageSize) {
            // For example, with page size 20, pAllSize 0 and pDataSize 3, the end message is shown
            // and the footer is hidden 2000 ms later through message 18. With pDataSize 1, the
            // footer is hidden at once.
            if (pDataSize > 1 && pAllSize == 0) {
                setEndRootViewMsg("已经到底了哟");
                Message msg = new Message();
                msg.what = 18;
                handler.sendMessageDelayed(msg, 2000);
            } else if (pDataSize == 1 && pAllSize < pPageSize) hideFooter();  //列表只有一屏时隐藏尾部
        }
    }

    /**
     * A Handler built with no Looper binds to the thread constructing the view. Only message 18 is
     * handled.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 18)
                hideFooter();
        }
    };

    private void showHeaderSpinner(boolean show) {
        // Requires the progress image's background to be an AnimationDrawable; any other drawable
        // makes this cast throw.
        AnimationDrawable spinner = (AnimationDrawable) headProgressImage.getBackground();

        if (show) {
            headProgressImage.setVisibility(View.VISIBLE);
            spinner.start();
        } else {
            headProgressImage.setVisibility(View.GONE);
            spinner.stop();
        }
    }

    /**
     * Only hides the footer; it stays attached, so it still takes its list position.
     */
    public void hideFooter() {
        if (footerView != null) {
            if (footerView.getVisibility() == View.VISIBLE)
                footerView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the footer to exist, meaning setCanLoadMore(true) or setOnLoadListener must have run,
     * otherwise footerText is null.
     */
    public void setEndRootViewMsg(String pMsg) {
        footerText.setText(pMsg);
        footerText.setVisibility(View.VISIBLE);
        footerProgressBar.setVisibility(View.GONE);
        footerView.setVisibility(View.VISIBLE);
    }

    public OnScrollingListener getScrollingListener() {
        return scrollingListener;
    }

    public void setScrollingListener(OnScrollingListener pScrollingListener) {
        scrollingListener = pScrollingListener;
    }

    /**
     * A null listener is ignored. A non-null one also enables pull-to-refresh.
     */
    public void setOnRefreshListener(OnRefreshListener pRefreshListener) {
        if (pRefreshListener != null) {
            refreshListener = pRefreshListener;
            canRefresh = true;
        }
    }

    /**
     * A null listener is ignored. A non-null one enables load-more and builds the footer if none
     * is attached.
     */
    public void setOnLoadListener(OnLoadMoreListener pLoadMoreListener) {
        if (pLoadMoreListener != null) {
            loadMoreListener = pLoadMoreListener;
            canLoadMore = true;
            if (getFooterViewsCount() == 0) {
                initFooter();
            }
        }
    }

    public void setCanLoadImageListener(OnLoadImageListener pLoadImageListener) {
        if (pLoadImageListener != null) {
            loadImageListener = pLoadImageListener;
        }
    }

    public void loadImages(int pStartIndex, int pEndIndex) {
        if (loadImageListener != null) {
            loadImageListener.onLoadImage(pStartIndex, pEndIndex);
        }
    }

    /**
     * Called by onTouchEvent right after the header enters state 2.
     */
    public void notifyRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    Handler uiHandler = new Handler();

    /**
     * On a background thread: after 1500 ms, the header shows a success or failure note chosen by
     * current connectivity; after another 1000 ms, it restores the normal header. Both UI changes
     * are posted to uiHandler, not applied from the worker.
     */
    public void showRefreshResult() {

        new Thread() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                uiHandler.post(new Runnable() {
                    public void run() {
                        //显示刷新成功
                        headView.findViewById(R.id.loadok_div).setVisibility(View.VISIBLE);
                        TextView textView = (TextView) headView.findViewById(R.id.textView1);
                        if (CommonUtils.isNetworkConnected())
                            textView.setText("刷新成功");
                        else
                            textView.setText("刷新失败");
                        headView.findViewById(R.id.head_contentLayout).setVisibility(View.GONE);

                    }
                });

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                uiHandler.post(new Runnable() {
                    public void run() {
                        headView.findViewById(R.id.loadok_div).setVisibility(View.GONE);
                        headView.findViewById(R.id.head_contentLayout).setVisibility(View.VISIBLE);

                        //刷新完成后滑到顶部
                        if (moveToFirstAfterRefresh) {
                            setSelection(0);
                        }

                        // Returning to state 3 is what ends the refresh. updateHeaderState then
                        // collapses the header and touch pulls work again.
                        headState = 3;
                        // The last-updated line is rewritten with the current time in yyyy/MM/dd
                        // HH:mm form.
                        headLastUpdatedText.setText(getResources().getString(R.string.p2refresh_refresh_lasttime) +
                                new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA).format(new Date()));
                        updateHeaderState();
                    }
                });
            }
        }.start();
    }

    /**
     * Does nothing without a listener. The footer switches to its loading look before the listener
     * runs, so a synchronous callback can still change it.
     */
    private void triggerLoadMore() {// 显示load_more执行加载更多操作
        if (loadMoreListener != null) {

            footerText.setText(R.string.p2refresh_doing_end_refresh);
            footerText.setVisibility(View.VISIBLE);
            footerProgressBar.setVisibility(View.VISIBLE);

            footerView.setVisibility(View.VISIBLE);
            loadMoreListener.onLoadMore();
        }
    }

    /**
     * Call when a load finishes. footState leaves 1, so the next bottom idle or tap can load
     * again. In automatic mode (3), updateFooterView leaves the footer as it is.
     */
    public void completeLoadMore() {// 触发加载更多动作完成后的设置

        if (autoLoadMore) {
            footState = 3;
        } else {
            footState = 2;
        }

        updateFooterView();
    }


    /**
     * This overloads rather than overrides setAdapter, so only calls whose argument has static
     * type BaseAdapter stamp the last-updated time.
     */
    public void setAdapter(BaseAdapter adapter) {//添加一个适配器
        headLastUpdatedText.setText(getResources().getString(R.string.p2refresh_refresh_lasttime) +
                new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA).format(new Date()));
        super.setAdapter(adapter);
    }


    //SetOnRefresh
    public interface OnRefreshListener {
        public void onRefresh();
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
    }

    public interface OnLoadImageListener {
        /**
         * Receives the first visible position and that position plus the visible count.
         */
        public void onLoadImage(int pStartIndex, int pEndIndex);
    }

    public interface OnScrollingListener {
        public void onScrolling();
    }

}
