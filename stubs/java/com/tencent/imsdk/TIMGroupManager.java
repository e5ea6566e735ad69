// Stand-in for Tencent IM (com.tencent.imsdk, TIM API): in-process groups and messages; not the library's code.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Groups live in the process: a group is created on its first join; members are the users logged in when joining. */
public class TIMGroupManager {
    private static final TIMGroupManager instance = new TIMGroupManager();
    private final Map<String, Set<String>> groups = new HashMap<>();

    public static TIMGroupManager getInstance() {
        return instance;
    }

    public void applyJoinGroup(final String groupId, String reason, final TIMCallBack callBack) {
        if (groupId.isEmpty()) {
            TIMManager.post(new Runnable() {
                public void run() {
                    callBack.onError(10015, "invalid group id");
                }
            });
            return;
        }
        Set<String> members = groups.get(groupId);
        // Joining an unknown id creates the group in this stub, whereas the IM service answers
        // with an error for a group that was never created.
        if (members == null) groups.put(groupId, members = new LinkedHashSet<>());
        members.add(TIMManager.getInstance().getLoginUser());
        succeed(callBack);
        TIMManager.getInstance().groupTips(groupId);
    }

    public void quitGroup(String groupId, TIMCallBack callBack) {
        Set<String> members = groups.get(groupId);
        if (members != null) members.remove(TIMManager.getInstance().getLoginUser());
        succeed(callBack);
        TIMManager.getInstance().groupTips(groupId);
    }

    /** Removes the group and sends its members a message holding a TIMGroupSystemElem. */
    public void deleteGroup(String groupId, TIMCallBack callBack) {
        groups.remove(groupId);
        succeed(callBack);
        TIMMessage msg = new TIMMessage();
        msg.addElement(new TIMGroupSystemElem(groupId));
        msg.conversation = new TIMConversation(groupId);
        TIMManager.getInstance().deliver(msg);
    }

    public void getGroupMembers(String groupId, final TIMValueCallBack<List<TIMGroupMemberInfo>> callBack) {
        final List<TIMGroupMemberInfo> list = new ArrayList<>();
        Set<String> members = groups.get(groupId);
        for (String user : members == null ? Collections.<String>emptySet() : members) list.add(new TIMGroupMemberInfo(user));
        TIMManager.post(new Runnable() {
            public void run() {
                callBack.onSuccess(list);
            }
        });
    }

    private void succeed(final TIMCallBack callBack) {
        TIMManager.post(new Runnable() {
            public void run() {
                callBack.onSuccess();
            }
        });
    }
}
