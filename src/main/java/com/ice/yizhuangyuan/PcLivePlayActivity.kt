/*
 * Plays a live RTMP stream and pairs it with a group chat and an HTML detail page for one live
 * item. onCreate restores the url and dgid, registers with EventBus and asks the server for the
 * group id. Once the id arrives it joins the group and posts a join message, while initView sets
 * up the tabs, the send button and the player. onStart reloads the user's nickname and the detail
 * page each time the screen becomes visible. Incoming messages arrive as main-thread EventBus
 * events, and onDestroy posts an exit message, quits the group, stops the player and unregisters.
 */
package com.ice.yizhuangyuan

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ice.yizhuangyuan.adapter.PcLiveMsgAdapter
import com.ice.yizhuangyuan.bean.OnGroupDelete
import com.ice.yizhuangyuan.bean.OnLivePersonRefresh
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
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

import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class PcLivePlayActivity : BaseActivity() {

    /**
     * Assigned in initView and used to scroll the chat list to its newest row, both for incoming
     * messages and after a send succeeds.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Created in initView, so onPause, onResume and onDestroy depend on initView having run during
     * onCreate.
     */
    lateinit var txLivePlayer: TXLivePlayer
    /**
     * Holds the chat rows; the size of its msgList gives the index of the newest row for
     * scrolling.
     */
    private val pcLiveMsgAdapter = PcLiveMsgAdapter()
    /**
     * Stays empty until the group id request sets it from the Imid field; the join step in
     * onCreate is skipped while it is empty.
     */
    private var chatRoomId = ""
    /**
     * Nickname filled by getUserInfo and shown as the sender of rows this screen adds itself; it
     * stays empty until that request succeeds.
     */
    private var username = ""

    companion object {
        /**
         * Stream address passed to startPlay in initView.
         */
        var url = ""
        /**
         * Server id of the live item, sent as id for the group lookup and as dgid for the detail
         * page.
         */
        var dgid = 0

        /**
         * The URL and dgid travel in these static fields, so another call to open() replaces the
         * values an already running instance reads. The Intent extras restore them in onCreate
         * after a process restart.
         */
        fun open(context: Context, url: String, dgid: Int) {
            PcLivePlayActivity.url = url
            PcLivePlayActivity.dgid = dgid
            context.startActivity(Intent(context, PcLivePlayActivity::class.java).putExtra("url", url).putExtra("dgid", dgid))
        }
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    fun refreshCount(onLivePersonRefresh: OnLivePersonRefresh) {
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    /**
     * Each text element becomes its own row, so a message with two text elements adds two rows,
     * and elements of other types add nothing. A row is added only when the message's conversation
     * peer equals chatRoomId, so messages for other groups are dropped.
     */
    fun refreshMsg(timMessage: TIMMessage) {
        for (i in 0 until timMessage.elementCount) {
            val elem = timMessage.getElement(i.toInt())
            when (elem.type) {
                TIMElemType.Text -> {
                    if (timMessage.conversation.peer == chatRoomId) {
                        pcLiveMsgAdapter.addMsg(PcLiveMsgAdapter.PcMsgItem(timMessage.sender,
                                (elem as TIMTextElem).text))
                        // After the add, size minus one is the new row; with five rows the list
                        // scrolls to position 4.
                        linearLayoutManager.scrollToPosition(pcLiveMsgAdapter.msgList.size - 1)
                    }
                }
            }
        }
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    /**
     * Closing here still runs onDestroy, which sends the exit message and quits the group.
     */
    fun groupDelete(onGroupDelete: OnGroupDelete) {
        finish()
    }

    private fun getGroupMemberCount() {
        TIMGroupManager.getInstance().getGroupMembers(chatRoomId,
                object : TIMValueCallBack<List<TIMGroupMemberInfo>> {

                    override fun onSuccess(p0: List<TIMGroupMemberInfo>?) {
                    }

                    override fun onError(p0: Int, p1: String?) {

                    }
                })
    }

    /**
     * Posts dgid as id to mobile/jt/dgim and stores the returned Imid in chatRoomId. block is
     * called from onFinish, not onSuccess, so it runs whether or not an id was stored, and the
     * caller has to check chatRoomId itself.
     */
    private fun getGroupId(block: () -> Unit) {
        val params = HashMap<String, String>()
        params["id"] = dgid.toString()
        HttpUtil.post(this, "mobile/jt/dgim", params, object :
                HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                val jsonObject = JSONObject(data)
                chatRoomId = jsonObject.getString("Imid")
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }
        })
    }

    private fun isPortrait(): Boolean {
        // Only portrait counts, so onBackPressed and setView treat every other orientation value
        // like landscape.
        return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pc_live_play)
        // The Intent extras win; if the url extra is missing, or dgid is absent, the value already
        // in the companion fields is kept.
        url = intent.getStringExtra("url") ?: url
        dgid = intent.getIntExtra("dgid", dgid)
        // Registration is paired with the unregister call at the end of onDestroy.
        EventBus.getDefault().register(this)
        // The group is joined and the first message is sent only after the group id request
        // finishes, and only when it gave an id and the screen is not yet destroyed.
        getGroupId {
            if (chatRoomId.isEmpty() || isDestroyed) return@getGroupId
            TIMGroupManager.getInstance().applyJoinGroup(chatRoomId, "any",
                    object : TIMCallBack {

                        override fun onSuccess() {
                            val timMessage = TIMMessage()
                            val timTextElem = TIMTextElem()
                            timTextElem.text = "加入直播间"
                            timMessage.addElement(timTextElem)
                            TIMManager.getInstance().getConversation(TIMConversationType.Group, chatRoomId)
                                    .sendMessage(timMessage, object : TIMValueCallBack<TIMMessage> {

                                        override fun onSuccess(message: TIMMessage?) {

                                        }

                                        override fun onError(code: Int, msg: String?) {
                                            // A failed join message only shows the SDK error text;
                                            // the group stays joined.
                                            MyUtils.toast(this@PcLivePlayActivity, msg!!)
                                        }
                                    })
                        }

                        override fun onError(code: Int, msg: String?) {
                            // On a failed join, the error text is shown and no join message is
                            // sent.
                            MyUtils.toast(this@PcLivePlayActivity, msg!!)
                        }
                    })
        }
        initView()
    }

    /**
     * Posts dgid to mobile/jt/zbst and fills the page from the reply: the hd field as HTML in the
     * WebView, the title, a one-character category badge and a download button for src.
     */
    private fun getInfo() {
        val params = HashMap<String, String>()
        params["dgid"] = dgid.toString()
        HttpUtil.post(this, "mobile/jt/zbst", params, object :
                HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                val jsonObject = JSONObject(data)
                findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
                // The script runs on window load and gives every img a max width of 100% and an
                // automatic height, so images scale down to the WebView width.
                val varjs = "<script type='text/javascript'> window.onload = function(){var " +
                        "\$img = document.getElementsByTagName('img');for(var p in  \$img){" +
                        "\$img[p].style.maxWidth = '100%'; \$img[p].style.height ='auto'}}" +
                        "</script>"
                // The hd HTML is loaded as a string with the script placed in front of it.
                findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
                        null, varjs + jsonObject.getString("hd"), "text/html", "utf-8", null
                )
                findViewById<TextView>(R.id.tv_title).text = jsonObject.getString("title")
                // A kemu of "" or the literal text "null" hides the badge; otherwise only the
                // first character is shown, so "math" becomes "m".
                if (jsonObject.getString("kemu") != "" && jsonObject.getString("kemu") != "null") {
                    findViewById<TextView>(R.id.tv_cat).text =
                            jsonObject.getString("kemu").substring(0, 1)
                } else {
                    findViewById<TextView>(R.id.tv_cat).visibility = View.GONE
                }
                // take(1) yields the same first character as the badge but returns an empty string
                // instead of throwing when kemu is empty.
                findViewById<ImageView>(R.id.iv_download).setOnClickListener {
                    HttpUtil.download(
                            this@PcLivePlayActivity, jsonObject.getString("src"), 1,
                            jsonObject.getString("title"), jsonObject.getString("kemu")
                            .take(1))
                }
            }
        })
    }

    /**
     * Both requests repeat on every start, so coming back from the background reloads the detail
     * page and the nickname.
     */
    override fun onStart() {
        super.onStart()
        getUserInfo()
        getInfo()
    }

    private fun getUserInfo() {
        val params = HashMap<String, String>()
        // The user id comes from shared preferences and is sent as user_id.
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        HttpUtil.post(this, "mobile/user/userMsg", params,
                object : HttpUtil.OnHttpCallBack() {
                    override fun onSuccess(data: String) {
                        username = JSONObject(data).getString("nickname")
                    }
                })
    }

    /**
     * In landscape, back only rotates to portrait; a second back then leaves the screen.
     */
    override fun onBackPressed() {
        if (isPortrait()) {
            super.onBackPressed()
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    /**
     * Resets both tabs to gray before the clicked tab is set to black.
     */
    private fun initTab() {
        findViewById<TextView>(R.id.tv_tab1).setTextColor(Color.GRAY)
        findViewById<TextView>(R.id.tv_tab2).setTextColor(Color.GRAY)
    }

    /**
     * Applies the layout for the current orientation. Portrait shows a 16:9 video with the send
     * bar on the chat tab; landscape goes fullscreen and hides the send bar.
     */
    private fun setView() {
        if (isPortrait()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            findViewById<ImageView>(R.id.iv_back).setOnClickListener {
                finish()
            }
            // The video height is the screen width times 9/16, truncated; a width of 1080 gives
            // 607.5, so the height is 607.
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            findViewById<FrameLayout>(R.id.fl_video).layoutParams.height =
                    (dm.widthPixels.toDouble() * 9 / 16).toInt()
            findViewById<ImageView>(R.id.iv_full_screen).setOnClickListener {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            // The send bar copies the chat list's visibility, so after rotating back to portrait
            // it shows only when the chat tab is active.
            findViewById<LinearLayout>(R.id.ll_send).visibility = findViewById<RecyclerView>(R.id.recyclerView).visibility
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // In landscape, both back and full screen return to portrait.
            findViewById<ImageView>(R.id.iv_back).setOnClickListener {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
            findViewById<FrameLayout>(R.id.fl_video).layoutParams.height =
                    ViewGroup.LayoutParams.MATCH_PARENT
            findViewById<ImageView>(R.id.iv_full_screen).setOnClickListener {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
            findViewById<LinearLayout>(R.id.ll_send).visibility = View.GONE
        }
    }

    /**
     * This runs only for changes the activity handles itself; setView then re-lays out the
     * existing views, so the player and chat list keep their state.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        setView()
    }

    private fun initView() {
        // setView runs first, so the video frame is sized before the player is attached.
        setView()

        // The chat tab shows the message list and the send bar and hides the WebView.
        findViewById<TextView>(R.id.tv_tab1).setOnClickListener {
            initTab()
            findViewById<TextView>(R.id.tv_tab1).setTextColor(Color.BLACK)
            findViewById<WebView>(R.id.webView).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_send).visibility = View.VISIBLE
        }

        // The detail tab hides the list and the send bar and shows the WebView.
        findViewById<TextView>(R.id.tv_tab2).setOnClickListener {
            initTab()
            findViewById<TextView>(R.id.tv_tab2).setTextColor(Color.BLACK)
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_send).visibility = View.GONE
            findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.tv_send).setOnClickListener {
            // Only exactly empty text is refused; text made only of spaces is still sent.
            if (findViewById<EditText>(R.id.et_content).text.toString() == "") {
                MyUtils.toast(this, "请输入内容")
                return@setOnClickListener
            }
            val timMessage = TIMMessage()
            val timTextElem = TIMTextElem()
            timTextElem.text = findViewById<EditText>(R.id.et_content).text.toString()
            timMessage.addElement(timTextElem)
            // The message goes to the group in chatRoomId; the row is added only from the success
            // callback.
            TIMManager.getInstance().getConversation(TIMConversationType.Group, chatRoomId).sendMessage(
                    timMessage, object : TIMValueCallBack<TIMMessage> {

                        override fun onSuccess(message: TIMMessage?) {
                            // The row shows the text that was sent. The field is cleared only while
                            // it still holds that text, so text typed during the send stays.
                            pcLiveMsgAdapter.addMsg(
                                    PcLiveMsgAdapter.PcMsgItem(
                                            username, timTextElem.text
                                    )
                            )
                            if (findViewById<EditText>(R.id.et_content).text.toString() == timTextElem.text)
                                findViewById<EditText>(R.id.et_content).setText("")
                            // Scrolls to the row just added, as in refreshMsg.
                            linearLayoutManager.scrollToPosition(pcLiveMsgAdapter.msgList.size - 1)
                        }

                        override fun onError(code: Int, msg: String?) {
                            MyUtils.toast(this@PcLivePlayActivity, msg!!)
                        }
                    })
        }

        // The player is bound to the video view and starts the static url as a live RTMP stream,
        // with the fill-screen render mode set right after.
        txLivePlayer = TXLivePlayer(this)
        txLivePlayer.setPlayerView(findViewById(R.id.txCloudVideoView))
        txLivePlayer.startPlay(url, TXLivePlayer.PLAY_TYPE_LIVE_RTMP)

        txLivePlayer.setRenderMode(TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN)

        // The chat list is vertical and gets the adapter shared with refreshMsg and the send
        // callback.
        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = pcLiveMsgAdapter
    }

    override fun onPause() {
        super.onPause()
        // Playback pauses when the screen loses the foreground, and onResume restarts it.
        txLivePlayer.pause()
    }

    override fun onResume() {
        super.onResume()
        txLivePlayer.resume()
    }

    /**
     * The exit message is sent first, and the group is quit once that send succeeds or fails.
     */
    override fun onDestroy() {
        super.onDestroy()
        val timMessage = TIMMessage()
        val timTextElem = TIMTextElem()
        timTextElem.text = "退出直播间"
        timMessage.addElement(timTextElem)
        TIMManager.getInstance().getConversation(TIMConversationType.Group, chatRoomId)
                .sendMessage(timMessage, object : TIMValueCallBack<TIMMessage> {
                    override fun onSuccess(message: TIMMessage?) {
                        TIMGroupManager.getInstance().quitGroup(chatRoomId, object : TIMCallBack {

                            override fun onSuccess() {

                            }

                            override fun onError(code: Int, msg: String?) {
                                MyUtils.toast(this@PcLivePlayActivity, msg!!)
                            }
                        })
                    }

                    override fun onError(code: Int, msg: String?) {
                        onSuccess(null)
                        MyUtils.toast(this@PcLivePlayActivity, msg!!)
                    }
                })
        // The player stops and its view is released while the exit send is still pending.
        txLivePlayer.stopPlay(true)
        findViewById<TXCloudVideoView>(R.id.txCloudVideoView).onDestroy()
        // After this, EventBus no longer delivers messages or group events to this instance.
        EventBus.getDefault().unregister(this)
    }
}
