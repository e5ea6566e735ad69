/*
 * Shows one page of the guide screen. Glide loads the image string from the arguments into the
 * page's ImageView. A page flagged isEnd also reveals the start button, which opens MainActivity
 * and finishes the hosting activity.
 */
package com.ice.yizhuangyuan.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ice.yizhuangyuan.MainActivity
import com.ice.yizhuangyuan.R

class GuideFragment:BaseFragment() {
    companion object {
        fun getInstance(image:String,isEnd: Boolean = false): Fragment {
            val fragment = GuideFragment()
            val bundle = Bundle()
            bundle.putString("image", image)
            bundle.putBoolean("isEnd", isEnd)
            fragment.arguments = bundle
            return fragment
        }
    }
    override fun getLayoutId(): Int {
        return R.layout.fragment_guide
    }

    override fun initView() {
        // If the "image" argument is missing, Glide is given an empty string.
        Glide.with(activity!!).load(arguments!!.getString("image","")).into(contentView.findViewById<ImageView>(R.id.imageView))
        // The start button's visibility is changed only here, so pages without isEnd keep whatever
        // visibility the layout gives it.
        if(arguments!!.getBoolean("isEnd",false)){
            contentView.findViewById<TextView>(R.id.tv_start).visibility = View.VISIBLE
        }
        contentView.findViewById<TextView>(R.id.tv_start).setOnClickListener {
            // Finishing the host activity after starting MainActivity takes the guide out of the
            // back stack.
            startActivity(Intent(activity, MainActivity::class.java))
            activity!!.finish()
        }
    }

    override fun initData() {

    }
}
