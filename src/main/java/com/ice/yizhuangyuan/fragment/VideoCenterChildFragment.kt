/*
 * Shows the videos of one category and lets the user buy them. The video list comes from the
 * server using the category id in the fragment arguments and the stored user id. The adapter's
 * jsonArray is the shared state: the list draws from it, and the buy handlers read each video's id
 * and price from it by position. A buy tap first asks canPayState for a status code, then shows a
 * set-password dialog, an already-bought toast, a not-enough-money popup or a password popup. The
 * password popup calls buyVideo, which reloads the list when the purchase succeeds.
 */
package com.ice.yizhuangyuan.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.ice.yizhuangyuan.BaseActivity
import com.ice.yizhuangyuan.MyPurseActivity
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.SetPayPasswordActivity
import com.ice.yizhuangyuan.adapter.VideoCenterAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.jungly.gridpasswordview.GridPasswordView
import org.json.JSONArray

// 视频中心 fragment
class VideoCenterChildFragment : BaseFragment() {

    companion object {
        /**
         * Stores cat_id in the arguments bundle. getList reads it with a default of 0, so a
         * fragment built without this factory sends kemuid "0".
         */
        fun getInstance(cat_id: Int): Fragment {
            val fragment = VideoCenterChildFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", cat_id)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * The adapter's jsonArray is replaced on every load, and the click handlers index into it by
     * the position they receive.
     */
    private var videoCenterAdapter = VideoCenterAdapter()
    /**
     * alert holds the set-password confirm dialog and alertDialog the buy-first notice. They are
     * fields so the dialogs' own buttons, built before show() returns, can reach them later to
     * dismiss them.
     */
    private var alert: AlertDialog? = null
    private var alertDialog: AlertDialog? = null

    override fun getLayoutId(): Int = R.layout.fragment_video_center_child

    /**
     * The first load needs no follow-up, so its completion block is empty.
     */
    override fun initData() {
        getList {

        }
    }

    /**
     * Sends type "2", the category id and the user id. The block runs only after the adapter has
     * received the new array, which lets callers such as refresh finish their work afterwards.
     */
    private fun getList(block: () -> Unit) {
        val params = HashMap<String, String>()
        params["type"] = "2"
        params["kemuid"] = arguments!!.getInt("cat_id", 0).toString()
        params["user_id"] = SharedPreferenceUtil.init(activity).get("user_id")
        HttpUtil.post(activity, "mobile/Web/dspcx", params, object : HttpUtil.OnHttpCallBack() {
            // Starts empty, so if onSuccess never parses a body, onFinish still hands an empty
            // array to the adapter.
            var jsonArray = JSONArray()
            override fun onSuccess(data: String?) {
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                // Assigned in onFinish rather than onSuccess so the adapter is set on every finish
                // path this callback sees.
                videoCenterAdapter.jsonArray = jsonArray
                block()
            }
        })
    }

    // spid        视频ID
    private fun canPayState(spid: Int, block: (state: Int) -> Unit) {
        val params = HashMap<String, String>()
        params["spid"] = spid.toString()
        params["user_id"] = SharedPreferenceUtil.init(activity).get("user_id")
        HttpUtil.post(activity, "mobile/stud/st", params, object : HttpUtil.OnHttpCallBack() {
            // Stays 201 unless onSuccess parses a body. The caller then gets the same code as a
            // server reply of 201 and shows the set-password dialog.
            var state = 201
            override fun onSuccess(data: String?) {
                // The response body is expected to be a bare integer such as "202".
                state = data!!.toInt()
            }

            override fun onFinish() {
                super.onFinish()
                block(state)
            }
        })
    }

    override fun initView() {
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        // Load-more is switched off, which is why onLoadMore below does nothing.
        contentView.findViewById<XRecyclerView>(R.id.recyclerView).setLoadingMoreEnabled(false)
        contentView.findViewById<XRecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        // position is not used, so every row tap shows the same buy-first notice.
        videoCenterAdapter.onItemClickListener = { position ->
            val builder = AlertDialog.Builder(this.activity!!)
            val inflater = LayoutInflater.from(activity)
            val dialogView = inflater.inflate(R.layout.dialog_alert, activity!!.window.decorView as ViewGroup, false)
            dialogView.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
                // Checked because the OK listener is created before builder.show() assigns
                // alertDialog.
                if (alertDialog != null) {
                    if (alertDialog!!.isShowing) alertDialog!!.dismiss()
                }
            }
            dialogView.findViewById<TextView>(R.id.tv_msg).text = "请先购买视频、在”我的“-”课程·订单“中查看"
            builder.setView(dialogView)
            alertDialog = builder.show()
        }

        // The id of the tapped item's JSON object is the spid sent to the server. For example, a
        // row at position 3 with id 12 queries spid 12.
        videoCenterAdapter.onBuyClickListener = { position ->
            canPayState(videoCenterAdapter.jsonArray.getJSONObject(position).getInt("id"), {
                // 201 means set a pay password first, 202 means already bought, and 203 means not
                // enough balance. Any other code goes to the password entry.
                when (it) {
                    201 -> {
                        val builder = AlertDialog.Builder(activity!!)
                        val inflater = LayoutInflater.from(activity!!)
                        val dialogView = inflater.inflate(R.layout.dialog_confirm, activity!!.window.decorView as ViewGroup, false)
                        dialogView.findViewById<TextView>(R.id.tv_content).text = "请先设置支付密码"
                        dialogView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                            if (alert != null) {
                                if (alert!!.isShowing) alert!!.dismiss()
                            }
                        }
                        dialogView.findViewById<TextView>(R.id.tv_ok).text = "前往"
                        dialogView.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
                            if (alert != null) {
                                if (alert!!.isShowing) alert!!.dismiss()
                            }
                            startActivity(Intent(activity, SetPayPasswordActivity::class.java))
                        }
                        builder.setView(dialogView)
                        // Not cancelable, so only the cancel or go buttons close this dialog.
                        builder.setCancelable(false)
                        alert = builder.show()
                    }
                    202 -> {
                        MyUtils.toast(activity, "您已购买")
                    }
                    203 -> {
                        val outMetrics = DisplayMetrics()
                        activity!!.windowManager.defaultDisplay.getMetrics(outMetrics)

                        val popupView = LayoutInflater.from(activity).inflate(R.layout.popup_not_enough_money, activity!!.window.decorView as ViewGroup, false)

                        // The popup width is 70% of the screen width. For example, 1080 px wide
                        // gives (1080 * 0.7).toInt() = 756.
                        val popupWindow = PopupWindow(popupView, (outMetrics.widthPixels * 0.7).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT, true)

                        // Shows the price string of the same row, prefixed with the yuan sign.
                        popupView.findViewById<TextView>(R.id.tv_num).text = "￥${videoCenterAdapter.jsonArray.getJSONObject(position).getString("price")}"
                        popupView.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                            popupWindow.dismiss()
                        }
                        popupView.findViewById<LinearLayout>(R.id.ll_to_recharge).setOnClickListener {
                            startActivity(Intent(activity, MyPurseActivity::class.java))
                        }
                        // Hides ll_parent_pay, so only close and recharge remain as actions here.
                        popupView.findViewById<LinearLayout>(R.id.ll_parent_pay).visibility = View.GONE

                        popupWindow.isTouchable = true

                        // set bg color, and support click to close
                        popupWindow.setBackgroundDrawable(resources.getDrawable(R.drawable.popup_bg_round))
                        // Restores full window alpha on dismiss, undoing the 0.5 dim applied right
                        // after showing.
                        popupWindow.setOnDismissListener { MyUtils.backgroundAlpha(activity!!, 1f) }

                        popupWindow.showAtLocation(activity!!.window.decorView, Gravity.CENTER, 0, 0)
                        // The window is dimmed after showAtLocation, so the popup itself is not
                        // covered by the dim.
                        MyUtils.backgroundAlpha(activity!!, 0.5f)
                    }
                    else -> {
                        val outMetrics = DisplayMetrics()
                        activity!!.windowManager.defaultDisplay.getMetrics(outMetrics)

                        val popupView = LayoutInflater.from(activity).inflate(R.layout.popup_pay_password, activity!!.window.decorView as ViewGroup, false)

                        // Same 70%-width popup as the 203 branch, but it inflates the
                        // password-entry layout.
                        val popupWindow = PopupWindow(popupView, (outMetrics.widthPixels * 0.7).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT, true)

                        popupView.findViewById<TextView>(R.id.tv_num).text = "￥${videoCenterAdapter.jsonArray.getJSONObject(position).getString("price")}"
                        popupView.findViewById<ImageView>(R.id.iv_close).setOnClickListener { popupWindow.dismiss() }
                        popupView.findViewById<GridPasswordView>(R.id.passwordView).setOnPasswordChangedListener(object : GridPasswordView.OnPasswordChangedListener {
                            override fun onTextChanged(psw: String?) {

                            }

                            // Runs once every cell of the grid is filled. The typed password goes
                            // straight to buyVideo with this row's id.
                            override fun onInputFinish(psw: String?) {
                                buyVideo(videoCenterAdapter.jsonArray.getJSONObject(position).getInt("id"), psw!!) {
                                    // Runs from buyVideo's onFinish, so the popup closes after
                                    // success and in any other case that reaches onFinish.
                                    popupWindow.dismiss()
                                    // The keyboard is hidden only when a view holds focus, since
                                    // its window token is needed. The host activity must be a
                                    // BaseActivity for the cast.
                                    if (activity!!.currentFocus != null) {
                                        (activity as BaseActivity).hideSoftInput(activity!!.currentFocus!!.windowToken)
                                    }
                                }
                            }
                        })

                        popupWindow.isTouchable = true

                        // set bg color, and support click to close
                        popupWindow.setBackgroundDrawable(resources.getDrawable(R.drawable.popup_bg_round))
                        popupWindow.setOnDismissListener { MyUtils.backgroundAlpha(activity!!, 1f) }

                        popupWindow.showAtLocation(activity!!.window.decorView, Gravity.CENTER, 0, 0)
                        MyUtils.backgroundAlpha(activity!!, 0.5f)
                    }
                }
            })
        }

        contentView.findViewById<XRecyclerView>(R.id.recyclerView).setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                // Refreshing reloads the list, and refreshComplete stops the spinner once the
                // adapter holds the new array.
                getList {
                    contentView.findViewById<XRecyclerView>(R.id.recyclerView).refreshComplete()
                }
            }

            override fun onLoadMore() {

            }
        })
        // The adapter is attached after its click listeners are set.
        contentView.findViewById<XRecyclerView>(R.id.recyclerView).adapter = videoCenterAdapter
    }

    /**
     * Posts only spid and password, with no user_id as the other requests send.
     */
    private fun buyVideo(spid: Int, password: String, block: () -> Unit) {
        val params = HashMap<String, String>()
        params["spid"] = spid.toString()
        params["password"] = password
        HttpUtil.post(activity, "mobile/stud/gmsp", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                // On success the list is reloaded so the bought video shows its new state.
                MyUtils.toast(activity, "购买成功")
                getList {

                }
            }

            override fun onFinish() {
                super.onFinish()
                // block dismisses the password popup, independent of the list reload started in
                // onSuccess.
                block()
            }
        })
    }
}
