/*
 * Supplies a RecyclerView adapter base whose row count comes from a JSONArray and whose rows all
 * use one layout chosen by the subclass through getLayoutId. Assigning any of the three mutable
 * properties triggers a full notifyDataSetChanged. Binding only installs a click handler, which
 * records the tapped position and then calls the listener.
 */
package com.ice.yizhuangyuan.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.json.JSONArray

abstract class BaseRecyclerAdapter : RecyclerView.Adapter<BaseRecyclerAdapter.ViewHolder>() {
    /**
     * Layout resource inflated for every row, whatever the viewType.
     */
    abstract fun getLayoutId(): Int

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(
            getLayoutId(),
            viewGroup,
            false
        )
        return ViewHolder(view)
    }

    var onItemClickListener: ((Int) -> Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    var jsonArray: JSONArray = JSONArray()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var selectPosition: Int = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Subclasses that override binding must keep this handler. It stores the position before
        // invoking the listener, so selectPosition is already updated when the listener runs.
        viewHolder.itemView.setOnClickListener {
            selectPosition = position
            onItemClickListener?.invoke(position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
