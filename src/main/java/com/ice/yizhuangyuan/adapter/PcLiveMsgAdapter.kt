/*
 * Keeps chat messages in memory and shows each one as a username view and a content view. addMsg
 * appends a message and refreshes every row, but msgList itself stays public and can be changed
 * without a refresh.
 */
package com.ice.yizhuangyuan.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ice.yizhuangyuan.R

class PcLiveMsgAdapter: RecyclerView.Adapter<PcLiveMsgAdapter.ViewHolder>(){
    val msgList = ArrayList<PcMsgItem>()

    data class PcMsgItem(var username: String, var content: String)

    /**
     * New messages go to the end, so they show last. Items added straight to msgList appear only
     * after the next notify.
     */
    fun addMsg(pcMsgItem: PcMsgItem){
        msgList.add(pcMsgItem)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PcLiveMsgAdapter.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_recycler_pc_live_msg, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return msgList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // A full-width colon is appended, so "user1" shows as "user1：".
        viewHolder.itemView.findViewById<TextView>(R.id.tv_username).text = msgList[position].username + "："
        viewHolder.itemView.findViewById<TextView>(R.id.tv_content).text = msgList[position].content
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
