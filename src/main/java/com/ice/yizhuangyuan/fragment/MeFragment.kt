package com.ice.yizhuangyuan.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import com.bumptech.glide.Glide
import com.ice.yizhuangyuan.BindParentActivity
import com.ice.yizhuangyuan.ClassOrderActivity
import com.ice.yizhuangyuan.ContributionCoinActivity
import com.ice.yizhuangyuan.FavoriteTypeActivity
import com.ice.yizhuangyuan.MainActivity
import com.ice.yizhuangyuan.MsgCenterActivity
import com.ice.yizhuangyuan.MyChildrenActivity
import com.ice.yizhuangyuan.MyPublishActivity
import com.ice.yizhuangyuan.MyPublishTeacherActivity
import com.ice.yizhuangyuan.MyPurseActivity
import com.ice.yizhuangyuan.PersonInfoActivity
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.SettingActivity
import com.ice.yizhuangyuan.WebViewActivity
import com.ice.yizhuangyuan.bean.OnChageUserInfo
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import kotlinx.android.synthetic.main.fragment_me.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class MeFragment : BaseFragment() {

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(onChageUserInfo: OnChageUserInfo) {
        getUserInfo()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_me
    }

    override fun initView() {
        // Once per fragment: initView runs again whenever a pager rebuilds the view
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        contentView.rl_msg.setOnClickListener {
            startActivity(Intent(activity, MsgCenterActivity::class.java))
        }
        contentView.ll_contribution_coin.setOnClickListener {
            startActivity(Intent(activity, ContributionCoinActivity::class.java))
        }

        contentView.ll_setting.setOnClickListener {
            startActivity(Intent(activity, SettingActivity::class.java))
        }

        contentView.ll_favorite.setOnClickListener {
            startActivity(Intent(activity, FavoriteTypeActivity::class.java))
        }

        contentView.ll_hot_line.setOnClickListener {
            checkCallPermission()
        }

        contentView.ll_class_manage.setOnClickListener {
            startActivity(Intent(activity, ClassOrderActivity::class.java))
        }

        contentView.ll_parent.setOnClickListener {
            startActivity(Intent(activity, BindParentActivity::class.java))
        }
        contentView.ll_my_children.setOnClickListener {
            startActivity(Intent(activity, MyChildrenActivity::class.java))
        }

        contentView.ll_teacher.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            val bundle = Bundle()
            bundle.putString("url", "http://www.host.example/yizhuangyuanvue/#/MyFocusTeacher")
            intent.putExtras(bundle)
            startActivity(intent)
        }

        contentView.ll_dynamics.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            val bundle = Bundle()
            bundle.putString("url", "http://www.host.example/yizhuangyuanvue/#/MyDynamics")
            intent.putExtras(bundle)
            startActivity(intent)
        }

        contentView.ll_class.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            val bundle = Bundle()
            bundle.putString("url", "http://www.host.example/yizhuangyuanvue/#/MyClass")
            intent.putExtras(bundle)
            startActivity(intent)
        }

        contentView.ll_organization.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            val bundle = Bundle()
            bundle.putString("url", "http://www.host.example/yizhuangyuanvue/#/MyFocusOrganization")
            intent.putExtras(bundle)
            startActivity(intent)
        }

        contentView.ll_teacher_organization.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            val bundle = Bundle()
            bundle.putString("url", "http://www.host.example/yizhuangyuanvue/#/Teacher/Organization")
            intent.putExtras(bundle)
            startActivity(intent)
        }
        contentView.ll_fans.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            val bundle = Bundle()
            bundle.putString("url", "http://www.host.example/yizhuangyuanvue/#/MyFans")
            intent.putExtras(bundle)
            startActivity(intent)
        }
        contentView.ll_cooperation_teacher.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            val bundle = Bundle()
            bundle.putString("url", "http://www.host.example/yizhuangyuanvue/#/CooperationTeacher")
            intent.putExtras(bundle)
            startActivity(intent)
        }

        contentView.ll_share.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            val bundle = Bundle()
            bundle.putString("url", "http://www.host.example/web/invitation.html")
            intent.putExtras(bundle)
            startActivity(intent)
        }

    }

    @SuppressLint("SetTextI18n")
    fun setNotReadNum(num: Int) {
        if (contentView == null) {
            return
        }
        if (num == 0) {
            contentView.rl_num!!.visibility = View.GONE
            contentView.tv_num!!.text = "0"
        } else {
            contentView.rl_num!!.visibility = View.VISIBLE
            contentView.tv_num!!.text = num.toString()
        }
    }

    private val REQUEST_PERMISSION_CALL_PHONE = 1
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION_CALL_PHONE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MyUtils.callPhone(activity!!, contentView.tv_hot_line.text.toString())
            } else {
                MyUtils.toast(activity!!.applicationContext, "没有权限")
            }
        }
    }

    private fun checkCallPermission() {
        if (ContextCompat.checkSelfPermission(
                activity!!, Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.CALL_PHONE), REQUEST_PERMISSION_CALL_PHONE
            )
        } else {
            MyUtils.callPhone(activity!!, contentView.tv_hot_line.text.toString())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initData() {
        setNotReadNum((activity as MainActivity).getNum())
        getUserInfo()
    }

    // Loads the user's profile and shows the menu entries that fit the user's role
    @SuppressLint("SetTextI18n")
    private fun getUserInfo() {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(activity)["user_id"]
        HttpUtil.post(activity, "mobile/user/userMsg", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                // The user may have left the tabs before the profile arrived
                if (activity == null) return
                val jsonObject = JSONObject(data)
                when (jsonObject.getInt("role")) {
                    1 -> {
                        contentView.ll_favorite.visibility = View.VISIBLE
                        contentView.ll_my_information.visibility = View.VISIBLE
                        contentView.ll_contribution_coin.visibility = View.VISIBLE
                        contentView.ll_parent.visibility = View.VISIBLE
                        contentView.ll_teacher.visibility = View.VISIBLE
                        contentView.ll_organization.visibility = View.VISIBLE
                        contentView.ll_my_information.setOnClickListener {
                            startActivity(Intent(activity, MyPublishActivity::class.java))
                        }
                    }
                    2 -> {
                        contentView.ll_favorite.visibility = View.VISIBLE
                        contentView.ll_my_information.visibility = View.VISIBLE
                        contentView.ll_contribution_coin.visibility = View.VISIBLE
                        contentView.ll_my_children.visibility = View.VISIBLE
                        contentView.ll_teacher.visibility = View.VISIBLE
                        contentView.ll_organization.visibility = View.VISIBLE

                        contentView.ll_my_information.setOnClickListener {
                            startActivity(Intent(activity, MyPublishActivity::class.java))
                        }
                    }
                    3 -> {
                        contentView.ll_favorite.visibility = View.VISIBLE
                        contentView.ll_my_information.visibility = View.VISIBLE
                        contentView.ll_contribution_coin.visibility = View.VISIBLE
                        contentView.ll_dynamics.visibility = View.VISIBLE
                        contentView.ll_class.visibility = View.VISIBLE
                        contentView.ll_teacher_organization.visibility = View.VISIBLE
                        contentView.ll_fans.visibility = View.VISIBLE
                        contentView.ll_teacher.visibility = View.VISIBLE
                        contentView.ll_organization.visibility = View.VISIBLE
                        contentView.ll_share.visibility = View.VISIBLE

                        contentView.ll_my_information.setOnClickListener {
                            startActivity(Intent(activity, MyPublishTeacherActivity::class.java))
                        }

                    }
                    4 -> {
                        contentView.ll_favorite.visibility = View.VISIBLE
                        contentView.ll_my_information.visibility = View.VISIBLE
                        contentView.ll_contribution_coin.visibility = View.VISIBLE
                        contentView.ll_dynamics.visibility = View.VISIBLE
                        contentView.ll_cooperation_teacher.visibility = View.VISIBLE
                        contentView.ll_teacher.visibility = View.VISIBLE
                        contentView.ll_fans.visibility = View.VISIBLE
                        contentView.ll_organization.visibility = View.VISIBLE
                        contentView.ll_share.visibility = View.VISIBLE

                        contentView.ll_my_information.setOnClickListener {
                            startActivity(Intent(activity, MyPublishTeacherActivity::class.java))
                        }
                    }
                }
                Glide.with(activity!!).load("http://www.host.example/${jsonObject.getString("head_pic")}")
                    .into(contentView.iv_icon)
                contentView.tv_username!!.text = jsonObject.getString("nickname")
                contentView.tv_mobile.text = jsonObject.getString("mobile")

                contentView.ll_info.setOnClickListener {
                    startActivity(Intent(activity, PersonInfoActivity::class.java))
                }

                contentView.ll_purse.setOnClickListener {
                    when (jsonObject.getInt("role")) {
                        1 -> {
                            startActivity(Intent(activity, MyPurseActivity::class.java))
                        }
                        2 -> {
                            startActivity(Intent(activity, MyPurseActivity::class.java))
                        }
                        3 -> {
                            val intent = Intent(activity, WebViewActivity::class.java)
                            val bundle = Bundle()
                            bundle.putString("url", "http://www.host.example/yizhuangyuanvue/#/MyPurse")
                            intent.putExtras(bundle)
                            startActivity(intent)
                        }
                        4 -> {
                            contentView.ll_favorite.visibility = View.VISIBLE
                            contentView.ll_my_information.visibility = View.VISIBLE
                            contentView.ll_contribution_coin.visibility = View.VISIBLE
                            contentView.ll_dynamics.visibility = View.VISIBLE
                            contentView.ll_cooperation_teacher.visibility = View.VISIBLE
                            contentView.ll_teacher.visibility = View.VISIBLE
                            contentView.ll_fans.visibility = View.VISIBLE
                            val intent = Intent(activity, WebViewActivity::class.java)
                            val bundle = Bundle()
                            bundle.putString("url", "http://www.host.example/yizhuangyuanvue/#/MyPurse")
                            intent.putExtras(bundle)
                            startActivity(intent)
                        }
                    }
                }
            }
        })
    }
}
