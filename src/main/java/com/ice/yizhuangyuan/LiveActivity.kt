/*
 * Runs the broadcaster's screen. TXLivePusher pushes the camera preview, while a chat column and
 * an online-count label follow the IM group. App posts IM traffic on EventBus, and this activity
 * listens from onCreate to onDestroy. It keeps text from its own group and re-reads the member
 * list on each group event. Sent lines go to the group conversation and are added locally once the
 * send succeeds. The url and group id come from the companion, which open fills before starting
 * the activity.
 */
package com.ice.yizhuangyuan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.WindowManager

import com.ice.yizhuangyuan.adapter.LiveMsgAdapter
import com.ice.yizhuangyuan.bean.OnLivePersonRefresh
import com.ice.yizhuangyuan.utils.MyUtils
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMGroupMemberInfo
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.rtmp.TXLivePushConfig
import com.tencent.rtmp.TXLivePusher

import kotlinx.android.synthetic.main.activity_live.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The teacher's broadcast: the camera is pushed to url, and the room chats in the IM group chatRoomId.
 */
class LiveActivity : BaseActivity() {

    /**
     * Created in onCreate and used again in onDestroy to stop pushing and the preview.
     */
    private lateinit var txLivePusher: TXLivePusher
    /**
     * Holds the chat rows; addMsg appends to it.
     */
    private val liveMsgAdapter = LiveMsgAdapter()

    /**
     * Any group event seen by App leads here, and the count is fetched again rather than adjusted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshCount(onLivePersonRefresh: OnLivePersonRefresh) {
        getGroupMemberCount()
    }

    /**
     * Only text elements of this room's group are shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMsg(timMessage: TIMMessage) {
        // Each text element becomes its own row, so a message with two text elements adds two rows
        // under the same sender. Messages of other groups and non-text elements are skipped.
        for (i in 0 until timMessage.elementCount) {
            // The loop runs over a Long range, so each index is narrowed for getElement.
            val timElem = timMessage.getElement(i.toInt())
            if (timElem.type == TIMElemType.Text && timMessage.conversation.peer == chatRoomId) {
                addMsg(timMessage.sender, (timElem as TIMTextElem).text)
            }
        }
    }

    private fun addMsg(username: String, content: String) {
        liveMsgAdapter.addMsg(LiveMsgAdapter.MsgItem(username, content))
        // Scrolls to size - 1, the row just added; with one row that is position 0.
        recyclerView.scrollToPosition(liveMsgAdapter.msgList.size - 1)
    }

    private fun getGroupMemberCount() {
        // The online figure is the size of the returned member list: 12 members show as 在线人数：12.
        // An error leaves the label unchanged.
        TIMGroupManager.getInstance().getGroupMembers(chatRoomId, object : TIMValueCallBack<List<TIMGroupMemberInfo>> {
            override fun onError(p0: Int, p1: String?) {
            }

            override fun onSuccess(members: List<TIMGroupMemberInfo>?) {
                tv_person_num.text = "在线人数：${members!!.size}"
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fullscreen flag is set on the window before the layout is inflated.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_live)
        // Pairs with the unregister in onDestroy; in between, refreshMsg and refreshCount receive
        // App's posts.
        EventBus.getDefault().register(this)

        txLivePusher = TXLivePusher(this)
        txLivePusher.setConfig(TXLivePushConfig())
        // The preview starts on txCloudVideoView before pushing to url, the value open last
        // stored.
        txLivePusher.startCameraPreview(txCloudVideoView)
        txLivePusher.startPusher(url)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = liveMsgAdapter
        // First count on entry; later counts come from refreshCount.
        getGroupMemberCount()

        tv_send.setOnClickListener {
            val text = et_content.text.toString()
            // Only an exactly empty string is refused; text made only of spaces is sent.
            if (text == "") {
                MyUtils.toast(this, "请输入内容")
                return@setOnClickListener
            }
            // One message with a single text element, sent to the Group conversation of
            // chatRoomId.
            val timMessage = TIMMessage()
            val timTextElem = TIMTextElem()
            timTextElem.text = text
            timMessage.addElement(timTextElem)
            TIMManager.getInstance().getConversation(TIMConversationType.Group, chatRoomId).sendMessage(timMessage, object : TIMValueCallBack<TIMMessage> {
                override fun onSuccess(p0: TIMMessage?) {
                    // The row and the cleared field wait for success, so a failed send keeps the
                    // typed text for another try.
                    addMsg("我", text)
                    et_content.setText("")
                }

                override fun onError(code: Int, msg: String?) {
                    MyUtils.toast(this@LiveActivity, msg!!)
                }
            })
        }
        tv_close.setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pushing stops before the camera preview; true asks stopCameraPreview to clear the last
        // frame.
        txLivePusher.stopPusher()
        txLivePusher.stopCameraPreview(true)
        txCloudVideoView.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * url and chatRoomId are shared statics. Each open overwrites them, and the activity reads the
     * current values in onCreate, refreshMsg, the member count and sends.
     */
    companion object {
        var url = ""
        var chatRoomId = ""

        /**
         * Like LivePlayActivity.open, the values go into the companion. id (the channel of mobile/zhibo/cjpd) is not needed here.
         */
        fun open(context: Context, url: String, id: String, chatRoomId: String) {
            Companion.url = url
            Companion.chatRoomId = chatRoomId
            context.startActivity(Intent(context, LiveActivity::class.java))
        }
    }
}
