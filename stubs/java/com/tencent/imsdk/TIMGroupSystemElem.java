// Stand-in for Tencent IM (com.tencent.imsdk, TIM API): in-process groups and messages; not the library's code.
package com.tencent.imsdk;

/** A group was deleted. Its getType() is null (TIMElemType lists Text only). */
public class TIMGroupSystemElem extends TIMElem {
    private final String groupId;

    TIMGroupSystemElem(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
