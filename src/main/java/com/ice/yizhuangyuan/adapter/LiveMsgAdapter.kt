/*
 * Keeps an in-memory list of chat messages and shows each one as the username, a full-width colon,
 * and the content. addMsg appends a message and redraws the whole list.
 */
package com.ice.yizhuangyuan.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ice.yizhuangyuan.R

import java.util.ArrayList

class LiveMsgAdapter: RecyclerView.Adapter<LiveMsgAdapter.ViewHolder>() {
    /**
     * This list is public and mutable. Changes made to it directly appear only after something
     * notifies the adapter.
     */
    val msgList = ArrayList<MsgItem>()

    data class MsgItem(var username: String, var content: String)

    fun addMsg(msgItem: MsgItem) {
        msgList.add(msgItem)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): LiveMsgAdapter.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_recycler_live_msg, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return msgList.size
    }

    override fun onBindViewHolder(viewHolder: LiveMsgAdapter.ViewHolder, i: Int) {
        // A full-width colon "：" follows the username.
        viewHolder.itemView.findViewById<TextView>(R.id.tv_username).text = msgList[i].username + "："
        viewHolder.itemView.findViewById<TextView>(R.id.tv_content).text = msgList[i].content
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
