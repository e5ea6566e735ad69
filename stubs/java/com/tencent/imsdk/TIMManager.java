// Stand-in for Tencent IM (com.tencent.imsdk, TIM API): in-process groups and messages; not the library's code.
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One client in the process; every callback and listener runs on the main thread. */
public class TIMManager {
    private static final TIMManager instance = new TIMManager();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private final List<TIMMessageListener> listeners = new ArrayList<>();
    private TIMUserConfig userConfig = new TIMUserConfig();
    private String user = "";

    public static TIMManager getInstance() {
        return instance;
    }

    static void post(Runnable r) {
        main.post(r);
    }

    public void setUserConfig(TIMUserConfig config) {
        userConfig = config;
    }

    public void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
    }

    public void login(String identifier, String userSig, final TIMCallBack callBack) {
        user = identifier;
        post(new Runnable() {
            public void run() {
                callBack.onSuccess();
            }
        });
    }

    public void logout(final TIMCallBack callBack) {
        user = "";
        post(new Runnable() {
            public void run() {
                callBack.onSuccess();
            }
        });
    }

    /** "" when nobody is logged in. */
    public String getLoginUser() {
        return user;
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return new TIMConversation(peer);
    }

    /**
     * Hands msg to the message listeners unless its sender is the user logged in when it arrives (the service
     * sends a member's own messages to the others only). A test plays another member by logging in as them,
     * sending, and logging back in before the main looper runs.
     */
    void deliver(final TIMMessage msg) {
        post(new Runnable() {
            public void run() {
                if (msg.sender != null && msg.sender.equals(user)) return;
                for (TIMMessageListener l : new ArrayList<>(listeners)) l.onNewMessages(Collections.singletonList(msg));
            }
        });
    }

    void groupTips(final String groupId) {
        post(new Runnable() {
            public void run() {
                if (userConfig.groupEventListener != null) userConfig.groupEventListener.onGroupTipsEvent(new TIMGroupTipsElem(groupId));
            }
        });
    }
}
