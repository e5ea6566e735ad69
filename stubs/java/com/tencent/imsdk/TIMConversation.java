// Stand-in for Tencent IM (com.tencent.imsdk, TIM API): in-process groups and messages; not the library's code.
package com.tencent.imsdk;

public class TIMConversation {
    private final String peer;

    TIMConversation(String peer) {
        this.peer = peer;
    }

    public String getPeer() {
        return peer;
    }

    /** Succeeds; the message reaches the message listeners as another member's (see TIMManager.deliver). */
    public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> callBack) {
        msg.conversation = this;
        msg.sender = TIMManager.getInstance().getLoginUser();
        TIMManager.post(new Runnable() {
            public void run() {
                callBack.onSuccess(msg);
            }
        });
        TIMManager.getInstance().deliver(msg);
    }
}
