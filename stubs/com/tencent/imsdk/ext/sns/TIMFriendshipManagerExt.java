// Stand-in for the Tencent IM SDK's TIMFriendshipManagerExt: each login user's black list, in
// memory; callbacks run on the main thread.
package com.tencent.imsdk.ext.sns;

import android.os.Handler;
import android.os.Looper;

import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TIMFriendshipManagerExt {

    private static final TIMFriendshipManagerExt instance = new TIMFriendshipManagerExt();

    /**
     * The black lists live only in this map, keyed by login user and lost with the process; the
     * SDK keeps them on the server.
     */
    private final Map<String, List<String>> blackLists = new HashMap<>();

    public static TIMFriendshipManagerExt getInstance() {
        return instance;
    }

    /**
     * Every call answers onSuccess and never onError, unlike the SDK, which reports network and
     * server failures through onError.
     */
    public void getBlackList(TIMValueCallBack<List<String>> callBack) {
        answer(callBack, new ArrayList<>(userBlackList()));
    }

    public void addBlackList(List<String> identifiers, TIMValueCallBack<List<TIMFriendResult>> callBack) {
        List<TIMFriendResult> results = new ArrayList<>();
        for (String identifier : identifiers) {
            if (!userBlackList().contains(identifier)) {
                userBlackList().add(identifier);
            }
            results.add(new TIMFriendResult(identifier));
        }
        answer(callBack, results);
    }

    public void delBlackList(List<String> identifiers, TIMValueCallBack<List<TIMFriendResult>> callBack) {
        List<TIMFriendResult> results = new ArrayList<>();
        for (String identifier : identifiers) {
            userBlackList().remove(identifier);
            results.add(new TIMFriendResult(identifier));
        }
        answer(callBack, results);
    }

    /** Whether the login user has blocked identifier (TIMManager.receiveMessage drops its messages). */
    public boolean isBlocked(String identifier) {
        return userBlackList().contains(identifier);
    }

    private List<String> userBlackList() {
        String user = TIMManager.getInstance().getLoginUser();
        List<String> list = blackLists.get(user);
        if (list == null) {
            list = new ArrayList<>();
            blackLists.put(user, list);
        }
        return list;
    }

    private static <T> void answer(final TIMValueCallBack<T> callBack, final T value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(value);
            }
        });
    }
}
