/*
 * Lists categories from a JSONArray, showing each entry's "kemuname" and colouring the selected
 * row with colorPrimary while the others are black. Tapping a row first hands its position to the
 * click callback and then calls setSelectIndex. That rebinds every row, so the highlight moves to
 * the tapped row. Each setter calls notifyDataSetChanged.
 */
package com.ice.yizhuangyuan.adapter

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ice.yizhuangyuan.R
import kotlinx.android.synthetic.main.item_recycler_cat.view.*
import org.json.JSONArray

class VideoCatAdapter(jsonArray: JSONArray) : RecyclerView.Adapter<VideoCatAdapter.ViewHolder>()
{
    private var onItemClickListener: ((Int) -> Unit)? = null
    /**
     * Starts at 0, so the first row is highlighted before any tap.
     */
    private var selectIndex: Int = 0
    private var jsonArray: JSONArray = JSONArray()

    init
    {
        // Goes through the setter, so construction also triggers a refresh.
        setJsonArray(jsonArray)
    }
    fun getJsonArray(): JSONArray
    {
        return jsonArray
    }
    fun setJsonArray(value: JSONArray)
    {
        jsonArray = value
        notifyDataSetChanged()
    }
    fun getSelectIndex(): Int
    {
        return selectIndex
    }
    fun setSelectIndex(value: Int)
    {
        selectIndex = value
        notifyDataSetChanged()
    }
    fun getOnItemClickListener(): ((Int) -> Unit)?
    {
        return onItemClickListener
    }
    fun setOnItemClickListener(value: ((Int) -> Unit)?)
    {
        onItemClickListener = value
        notifyDataSetChanged()
    }
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_recycler_cat, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int
    {
        return jsonArray.length()
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int)
    {
        // getString throws a JSONException if an entry has no "kemuname" key.
        viewHolder.itemView.tv.text = jsonArray.getJSONObject(position).getString("kemuname")
        if(selectIndex == position)
        {
            viewHolder.itemView.tv.setTextColor(viewHolder.itemView.context.resources.getColor(R.color.colorPrimary))
        }
        else
        {
            viewHolder.itemView.tv.setTextColor(Color.BLACK)
        }
        // The callback sees the tapped position before the highlight moves, so getSelectIndex
        // still returns the previous value inside it.
        viewHolder.itemView.setOnClickListener{
            run{
                onItemClickListener?.invoke(position)
            }
            setSelectIndex(position)
        }
    }
}
