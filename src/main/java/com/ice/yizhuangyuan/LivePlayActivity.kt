/*
 * Plays a live RTMP stream full screen and attaches the stream's group chat room to it. onCreate
 * reads url and dgid from the Intent, falling back to the companion values. It registers with
 * EventBus, asks the server for the room's group id, then joins that group, posts a join text and
 * shows the member count. Incoming texts arrive as EventBus events and are listed only when they
 * belong to chatRoomId, and the input row sends to the same group. onStart reloads the user's
 * profile and the follow state, and onDestroy posts a leave text, quits the group, stops the
 * player and unregisters.
 */
package com.ice.yizhuangyuan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ice.yizhuangyuan.adapter.LiveMsgAdapter
import com.ice.yizhuangyuan.bean.OnGroupDelete
import com.ice.yizhuangyuan.bean.OnLivePersonRefresh
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.makeramen.roundedimageview.RoundedImageView
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMGroupMemberInfo
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.rtmp.TXLiveConstants
import com.tencent.rtmp.TXLivePlayer
import com.tencent.rtmp.ui.TXCloudVideoView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class LivePlayActivity : BaseActivity() {

    /**
     * Created in initView, which onCreate calls last; onPause, onResume and onDestroy all use it.
     */
    lateinit var txLivePlayer: TXLivePlayer

    /**
     * Owns msgList, the rows shown in the barrage list; scrolling uses its size minus one as the
     * last position.
     */
    val liveMsgAdapter = LiveMsgAdapter()
    /**
     * Starts false, so the first tap on iv_barrage sets it true, shows barrage_on and makes the
     * list visible.
     */
    private var barrageSwitch = false
    /**
     * Filled from the Imid field by getGroupId; it stays "" if that lookup fails, and every join,
     * send, count and quit call uses it as the group id.
     */
    var chatRoomId = ""

    /**
     * Assigned in initView and used to keep the newest message row in view.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Stays 0 until getInfo first returns; the follow button sends whatever value it holds at tap
     * time.
     */
    private var jsUserId = 0

    /**
     * Runs on the main thread for each OnLivePersonRefresh event and re-reads the member count
     * from the group.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshCount(onLivePersonRefresh: OnLivePersonRefresh) {
        getGroupMemberCount()
    }

    /**
     * Each text element of a message whose conversation peer equals chatRoomId becomes its own row
     * named by the sender id; other element types and other groups are skipped. A message with two
     * text elements adds two rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMsg(timMessage: TIMMessage) {
        for (i in 0 until timMessage.elementCount) {
            // The loop index is converted because getElement takes an Int.
            val timElem = timMessage.getElement(i.toInt())
            if (timElem.type == TIMElemType.Text) {
                if (timMessage.conversation.peer == chatRoomId) {
                    timElem as TIMTextElem
                    liveMsgAdapter.addMsg(LiveMsgAdapter.MsgItem(timMessage.sender, timElem.text))
                    // With 5 rows in msgList this scrolls to position 4, the newest row.
                    linearLayoutManager.scrollToPosition(liveMsgAdapter.msgList.size - 1)
                }
            }

        }
    }

    /**
     * An OnGroupDelete event closes the screen, which leads into onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun groupDelete(onGroupDelete: OnGroupDelete) {
        finish()
    }

    /**
     * The shown count is the size of the member list returned for chatRoomId; on error the label
     * keeps its previous text.
     */
    fun getGroupMemberCount() {
        TIMGroupManager.getInstance()
            .getGroupMembers(chatRoomId, object : TIMValueCallBack<List<TIMGroupMemberInfo>> {
                override fun onError(p0: Int, p1: String?) {

                }

                override fun onSuccess(members: List<TIMGroupMemberInfo>?) {
                    findViewById<TextView>(R.id.tv_person_num).text = "在线人数：${members!!.size}"
                }
            })
    }

    /**
     * Posts dgid to mobile/jt/dgim and stores the Imid field of the reply as chatRoomId; block is
     * passed to onFinish rather than onSuccess, so it is called whether or not the request
     * succeeded.
     */
    private fun getGroupId(block: () -> Unit) {
        val params = HashMap<String, String>()
        params["id"] = dgid.toString()
        HttpUtil.post(this, "mobile/jt/dgim", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                chatRoomId = JSONObject(data).getString("Imid")
            }

            override fun onFinish() {
                super.onFinish()
                block.invoke()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContentView so the layout is drawn without the status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_live_play)
        // The Intent extra wins; the companion value is kept only when the extra is missing.
        url = intent.getStringExtra("url") ?: url
        dgid = intent.getIntExtra("dgid", dgid)
        // Registered before the room lookup starts so member, message and delete events reach this
        // instance; unregistered at the end of onDestroy.
        EventBus.getDefault().register(this)

        // The join runs from onFinish, so it is skipped when the room lookup failed (chatRoomId
        // still "") or the screen was destroyed meanwhile.
        getGroupId {
            if (chatRoomId.isEmpty() || isDestroyed) return@getGroupId
            // Joins with the reason text "any"; success posts the join text and refreshes the
            // count, and failure shows the error text.
            TIMGroupManager
                .getInstance()
                .applyJoinGroup(
                    chatRoomId,
                    "any",
                    object : TIMCallBack {
                        override fun onSuccess() {


                            val timMessage = TIMMessage()
                            //添加文本内容
                            val timTextElem = TIMTextElem()
                            timTextElem.text = "加入直播间"
                            timMessage.addElement(timTextElem)

                            //获取会话扩展实例
                            val conversation =
                                TIMManager.getInstance()
                                    .getConversation(TIMConversationType.Group, chatRoomId)
                            //发送消息
                            conversation.sendMessage(timMessage, object : TIMValueCallBack<TIMMessage> {
                                override fun onSuccess(p0: TIMMessage?) {

                                }

                                override fun onError(code: Int, msg: String?) {
                                    MyUtils.toast(this@LivePlayActivity, msg!!)
                                }
                            })

                            // Called right after the join succeeds, without waiting for the join
                            // message send to finish.
                            getGroupMemberCount()

                        }

                        override fun onError(code: Int, msg: String?) {
                            MyUtils.toast(this@LivePlayActivity, msg!!)
                        }
                    })
        }

        // Runs after the room lookup has started, so the send button and message list are wired
        // before chatRoomId may be known.
        initView()
    }

    /**
     * Runs on every start, not only the first, so coming back to the screen re-fetches the profile
     * and the follow state.
     */
    override fun onStart() {
        super.onStart()
        getUserInfo()
        getInfo()
    }

    /**
     * Posts the streamer id to mobile/Stud/xsfollow; on success the label is rebuilt by getInfo
     * from the server's gzst rather than flipped locally.
     */
    private fun focus(jsUserId: Int) {
        val params = HashMap<String, String>()
        params["js_user_id"] = jsUserId.toString()
        HttpUtil.post(this, "mobile/Stud/xsfollow", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                getInfo()
            }
        })
    }

    /**
     * Posts dgid to mobile/jt/zbst; the reply sets the follow label and supplies the js_user_id
     * that the follow button sends.
     */
    private fun getInfo() {
        val params = HashMap<String, String>()
        params["dgid"] = dgid.toString()
        HttpUtil.post(this, "mobile/jt/zbst", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                JSONObject(data).apply {
                    // A value of 1 greys the label and reads 已关注; any other value reads 关注 in red.
                    if (getInt("gzst") == 1) {
                        findViewById<TextView>(R.id.tv_focus).setTextColor(0xff555555.toInt())
                        findViewById<TextView>(R.id.tv_focus).text = "已关注"
                    } else {
                        findViewById<TextView>(R.id.tv_focus).setTextColor(0xffff4444.toInt())
                        findViewById<TextView>(R.id.tv_focus).text = "关注"
                    }
                    jsUserId = getInt("js_user_id")
                }
            }
        })
    }


    private fun zan() {
        val params = HashMap<String, String>()
        params["dgid"] = dgid.toString()
        HttpUtil.post(this, "mobile/jt/zbdz", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                getInfo()
            }
        })
    }

    /**
     * The user id is read from shared preferences and sent to mobile/user/userMsg.
     */
    private fun getUserInfo() {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        HttpUtil.post(this, "mobile/user/userMsg", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                val jsonObject = JSONObject(data)
                // head_pic is treated as a relative path and appended to the fixed host before
                // Glide loads it into iv_icon.
                Glide.with(this@LivePlayActivity)
                    .load("http://www.sample-host.example/${jsonObject.getString("head_pic")}").into(
                        findViewById<RoundedImageView>(R.id.iv_icon)
                    )

                // This name also labels the user's own rows after a successful send.
                findViewById<TextView>(R.id.tv_username).text = jsonObject.getString("nickname")
            }
        })
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_focus).setOnClickListener {
            focus(jsUserId)
        }
        // Each tap flips barrageSwitch and sets both the icon and the list visibility from the new
        // value.
        findViewById<ImageView>(R.id.iv_barrage).setOnClickListener {
            barrageSwitch = !barrageSwitch
            if (barrageSwitch) {
                findViewById<ImageView>(R.id.iv_barrage).setImageResource(R.mipmap.barrage_on)
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.iv_barrage).setImageResource(R.mipmap.barrage_off)
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            }
        }
        // Tapping the root or the list shows the icon row and hides the send row; iv_msg does the
        // reverse, so each of these taps leaves exactly one of the two rows visible.
        findViewById<RelativeLayout>(R.id.rl_root).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_icon).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_send).visibility = View.GONE
        }
        findViewById<RecyclerView>(R.id.recyclerView).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_icon).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_send).visibility = View.GONE

        }
        findViewById<ImageView>(R.id.iv_msg).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_icon).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_send).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tv_send).setOnClickListener {
            // Only an empty field is rejected; text of spaces alone is still sent.
            if (findViewById<EditText>(R.id.et_content).text.toString() == "") {
                MyUtils.toast(this, "请输入内容")
                return@setOnClickListener
            }

            val timMessage = TIMMessage()
            //添加文本内容
            val timTextElem = TIMTextElem()
            timTextElem.text = findViewById<EditText>(R.id.et_content).text.toString()
            timMessage.addElement(timTextElem)

            //获取会话扩展实例
            val conversation =
                TIMManager.getInstance().getConversation(TIMConversationType.Group, chatRoomId)
            // Own messages are added to the list from this callback; refreshMsg only adds messages
            // that arrive as EventBus events.
            conversation.sendMessage(timMessage, object : TIMValueCallBack<TIMMessage> {
                // The row shows the text that was sent. The field is cleared only while it still
                // holds that text, so text typed during the send stays.
                override fun onSuccess(p0: TIMMessage?) {
                    //发送消息成功
                    liveMsgAdapter.addMsg(
                        LiveMsgAdapter.MsgItem(
                            findViewById<TextView>(R.id.tv_username).text.toString(),
                            timTextElem.text)
                    )
                    if (findViewById<EditText>(R.id.et_content).text.toString() == timTextElem.text)
                        findViewById<EditText>(R.id.et_content).setText("")
                    linearLayoutManager.scrollToPosition(liveMsgAdapter.msgList.size - 1)
                }


                override fun onError(code: Int, msg: String?) {
                    MyUtils.toast(this@LivePlayActivity, msg!!)
                }

            })
        }

        findViewById<CardView>(R.id.cv_close).setOnClickListener {
            finish()
        }

        // The player is bound to txCloudVideoView, plays url as live RTMP and fills the screen.
        txLivePlayer = TXLivePlayer(this)
        txLivePlayer.setPlayerView(findViewById<TXCloudVideoView>(R.id.txCloudVideoView))
        txLivePlayer.startPlay(url, TXLivePlayer.PLAY_TYPE_LIVE_RTMP)
        txLivePlayer.setRenderMode(TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN)

        // A vertical manager lists messages top to bottom, so the newest row is at the end.
        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = liveMsgAdapter
    }

    override fun onPause() {
        super.onPause()
        // Pauses playback while the screen is not in the foreground; onResume continues it.
        txLivePlayer.pause()
    }

    override fun onResume() {
        super.onResume()
        txLivePlayer.resume()
    }

    /**
     * The group is left once the leave message is sent or its send fails.
     */
    override fun onDestroy() {
        super.onDestroy()

        // The leave text is sent to chatRoomId before the group is quit.
        val timMessage = TIMMessage()
        //添加文本内容
        val timTextElem = TIMTextElem()
        timTextElem.text = "退出直播间"
        timMessage.addElement(timTextElem)

        //获取会话扩展实例
        val conversation =
            TIMManager.getInstance().getConversation(TIMConversationType.Group, chatRoomId)
        conversation.sendMessage(timMessage, object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(p0: TIMMessage?) {
                TIMGroupManager.getInstance().quitGroup(chatRoomId, object : TIMCallBack {
                    override fun onSuccess() {


                    }

                    override fun onError(code: Int, msg: String?) {
                        MyUtils.toast(this@LivePlayActivity, msg!!)
                    }
                })
            }


            override fun onError(code: Int, msg: String?) {
                onSuccess(null)
                MyUtils.toast(this@LivePlayActivity, msg!!)
            }

        })



        // The player and its view are released after the leave message is queued; EventBus is
        // unregistered last so no further events reach this instance.
        txLivePlayer.stopPlay(true);
        findViewById<TXCloudVideoView>(R.id.txCloudVideoView).onDestroy();
        EventBus.getDefault().unregister(this)
    }


    /**
     * Holds the url and dgid of the most recent open call, shared by every instance of this
     * activity.
     */
    companion object {

        var url = ""
        var dgid = 0

        /**
         * The url and dgid are kept in shared companion fields, so call this before the activity
         * starts. A later call overwrites them for any instance already open. The Intent extras
         * restore them in onCreate after a process restart.
         */
        fun open(context: Context, url: String, dgid: Int) {
            Companion.url = url
            Companion.dgid = dgid
            context.startActivity(Intent(context, LivePlayActivity::class.java).putExtra("url", url).putExtra("dgid", dgid))
        }
    }
}
