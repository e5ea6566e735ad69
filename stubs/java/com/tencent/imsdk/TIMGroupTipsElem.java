// Stand-in for Tencent IM (com.tencent.imsdk, TIM API): in-process groups and messages; not the library's code.
package com.tencent.imsdk;

/** A member joined or quit a group. */
public class TIMGroupTipsElem {
    private final String groupId;

    TIMGroupTipsElem(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
