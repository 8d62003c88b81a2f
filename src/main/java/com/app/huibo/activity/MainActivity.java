package com.app.huibo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.StatParams;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.utils.UpdateChecker;

import java.util.HashMap;

/**
 * 主界面: home, companies, messages, find and my center, switched by the bottom bar. Index 5 is
 * the blue-collar home, shown in the home slot while AppPreferences.getChange() is on.
 */
public class MainActivity extends BaseActivity {
    public static MainActivity instance = null;
    /**
     * App update: 0 none known, 1 available (red dots), 2 downloading.
     */
    public static int resumeNoticeState = 0;
    public static boolean createResumeNoticeShown = false;
    /**
     * On while a filter popup of the company tab is open; back then closes it.
     */
    public static boolean interceptBack = false;

    private static final int HOME = 0, COMPANY = 1, MESSAGE = 2, FIND = 3, MY_CENTER = 4, BLUE_HOME = 5;
    private static final int[] TAB_IDS = {R.id.rl_tabHome, R.id.rl_tabCompany, R.id.rl_tabMessage,
            R.id.rl_tabFind, R.id.rl_tabMyCenter};
    private static final int[] TAB_TEXT_IDS = {R.id.tv_tabHome, R.id.tv_tabCompany, R.id.tv_tabMessage,
            R.id.tv_tabFind, R.id.tv_tabMyCenter};

    private Fragment[] fragments = new Fragment[6];
    private TextView[] tabTexts = new TextView[5];
    private TextView messageBadge, findBadge, myCenterBadge;
    private int currentIndex = -1;
    private BackListener backListener;
    private long lastBackTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewWithClick(TAB_IDS[i], true);
            tabTexts[i] = findView(TAB_TEXT_IDS[i]);
        }
        messageBadge = findView(R.id.tv_tabMessageBadge);
        findBadge = findView(R.id.tv_tabFindBadge);
        myCenterBadge = findView(R.id.tv_tabMyCenterBadge);
        refreshBadge(1);
        refreshBadge(2);
        handleIntent(getIntent());
        if (resumeNoticeState == 0) {
            UpdateChecker.checkVersion(this, new UpdateChecker.UpdateCallback() {
                @Override
                public void onVersionChecked(boolean needUpdate) {
                    if (needUpdate) {
                        resumeNoticeState = 1;
                        setMyCenterBadgeVisible(true);
                    }
                }
            });
        }
    }

    /**
     * Picks the first tab, follows a pending push (StatParams "9"/"10" from PushMessageActivity)
     * and opens the resume editor when the sender asked to create a resume.
     */
    private void handleIntent(Intent intent) {
        int index = homeIndex();
        String pushPage = StatParams.get("9");
        if ("MessageFragment".equals(pushPage)) {
            index = MESSAGE;
        } else if ("X5WebView".equals(pushPage) && !TextUtils.isEmpty(StatParams.get("10"))) {
            CommonUtils.launchActivityWithExtra(this, X5WebView.class, "url", StatParams.get("10"));
        }
        StatParams.putExtra("", "");
        selectTab(index, false);
        if (!TextUtils.isEmpty(intent.getStringExtra("comeFromThatActivity"))
                || intent.getIntExtra("CHANGE_FRAGMENT_VALUE", 0) == 2) {
            CommonUtils.launchActivity(this, AppPreferences.getChange()
                    ? BlueCreateAndEditResumeActivity.class : ResumeEditActivity.class);
        }
    }

    private Fragment createFragment(int index) {
        switch (index) {
            case COMPANY:
                // A map without whichPage puts the fragment in recommend mode.
                return SearchCompanyFragment.newInstance(new HashMap<String, String>());
            case MESSAGE:
                return new MessageFragment();
            case FIND:
                return new FindFragment();
            case MY_CENTER:
                return new MyCenterFragment();
            case BLUE_HOME:
                return new BlueHomePageFragment();
            default:
                return new HomePageFragment();
        }
    }

    /**
     * Shows the fragment of index (0-5); the fragments are kept and their views rebuilt on each
     * show. The container has no scrolling, so smoothScroll is not used.
     */
    public void selectTab(int index, boolean smoothScroll) {
        if (index == currentIndex) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentIndex >= 0) {
            fragments[currentIndex].setUserVisibleHint(false);
            transaction.detach(fragments[currentIndex]);
        }
        if (fragments[index] == null) {
            fragments[index] = createFragment(index);
            transaction.add(R.id.fl_mainContainer, fragments[index]);
        } else {
            fragments[index].setUserVisibleHint(true);
            transaction.attach(fragments[index]);
        }
        transaction.commitAllowingStateLoss();
        currentIndex = index;
        int slot = index == BLUE_HOME ? HOME : index;
        for (int i = 0; i < tabTexts.length; i++) {
            tabTexts[i].setTextColor(i == slot ? ContextCompat.getColor(this, R.color.base_color)
                    : Color.parseColor("#666666"));
        }
    }

    /**
     * kind 1: message tab from the chat and notice unread counts; kind 2: find tab from the
     * gossip counts.
     */
    public void refreshBadge(int kind) {
        if (kind == 1) {
            int count = AppConfig.unreadCount + AppConfig.unreadMessageCount;
            messageBadge.setText(count > 99 ? "99+" : String.valueOf(count));
            messageBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        } else if (kind == 2) {
            findBadge.setVisibility(AppConfig.unwatchGossipCount + AppConfig.newGossipCount > 0
                    ? View.VISIBLE : View.GONE);
        }
    }

    public void setMyCenterBadgeVisible(boolean visible) {
        myCenterBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBackListener(BackListener listener) {
        backListener = listener;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (v.getId() == TAB_IDS[i]) {
                selectTab(i == HOME ? homeIndex() : i, false);
            }
        }
    }

    /** The home slot shows the blue-collar home while that mode is on. */
    private static int homeIndex() {
        return AppPreferences.getChange() ? BLUE_HOME : HOME;
    }

    /**
     * Closes the company tab's popup when one is open; otherwise a second back within 2 s leaves.
     */
    @Override
    public void onBackPressed() {
        if (interceptBack && backListener != null) {
            backListener.onBack();
        } else if (System.currentTimeMillis() - lastBackTime < 2000) {
            finish();
        } else {
            lastBackTime = System.currentTimeMillis();
            ToastUtils.showToast("再按一次退出程序");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    public interface BackListener {
        void onBack();
    }
}
