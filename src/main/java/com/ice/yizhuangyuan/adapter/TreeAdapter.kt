/*
 * Shows a flat list of TreeItem nodes as a collapsible tree in a RecyclerView. treeItems holds
 * every node. getItemCount rebuilds `list` from the level-1 nodes plus the nodes marked visible,
 * and onBindViewHolder indexes into that rebuilt list, so the two must stay in step. Tapping a
 * branch row flips its isOpen flag and calls openChild or closeChild. Those change isVisible on
 * nodes whose pid matches and then call notifyDataSetChanged, which triggers a fresh rebuild.
 * Tapping a leaf row (isEnd) passes its position to OnItemClickListener.
 */
package com.ice.yizhuangyuan.adapter

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.bean.TreeItem
import com.ice.yizhuangyuan.utils.MyUtils

class TreeAdapter(private val context: Context, private var treeItems: List<TreeItem>) :
    RecyclerView.Adapter<TreeAdapter.ViewHolder>()
{
    /**
     * Rows currently shown, in treeItems order. It is replaced on every getItemCount call, so a
     * child only appears under its parent if treeItems already lists it after that parent.
     */
    var list: List<TreeItem> = ArrayList()
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener)
    {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * The new nodes are used with whatever isOpen and isVisible flags they already carry.
     */
    fun setTreeItems(treeItems: List<TreeItem>)
    {
        this.treeItems = treeItems
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder
    {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_recycler_tree, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int)
    {
        val tvIndicator = viewHolder.itemView.findViewById<TextView>(R.id.tv_indicator)
        tvIndicator.typeface = (Typeface.createFromAsset(context.assets, "iconfont/iconfont.ttf"))
        // A closed branch gets the open glyph and an open branch gets the close glyph. A leaf gets
        // the dot whatever its isOpen value, because isEnd is checked in both of the first two
        // cases.
        when
        {
            !list[position].isOpen && !list[position].isEnd ->
            {
                viewHolder.itemView.findViewById<TextView>(R.id.tv_indicator).setText(R.string.open)
            }
            list[position].isOpen && !list[position].isEnd ->
            {
                viewHolder.itemView.findViewById<TextView>(R.id.tv_indicator).setText(R.string.close)
            }
            else ->
            {
                viewHolder.itemView.findViewById<TextView>(R.id.tv_indicator).setText(R.string.dot)
            }
        }

        viewHolder.itemView.findViewById<TextView>(R.id.tv_name).text = list[position].name
        // Same test as getItemCount. Left padding grows 12dp per level, so a level-3 row is
        // indented 36dp. Rows failing the test collapse to zero size.
        if (list[position].level == 1 || list[position].isVisible)
        {
            viewHolder.itemView.findViewById<TextView>(R.id.tv_name).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.tv_indicator).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_root).setPadding(
                MyUtils.dp2px(context, 12f * list[position].level),
                MyUtils.dp2px(context, 12f),
                MyUtils.dp2px(context, 12f),
                MyUtils.dp2px(context, 12f)
            )
        }
        else
        {
            viewHolder.itemView.findViewById<TextView>(R.id.tv_name).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.tv_indicator).visibility = View.GONE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_root).setPadding(0, 0, 0, 0)
        }
        // Top-level rows are white and all deeper rows are light grey.
        if (list[position].level == 1)
        {
            viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_root).setBackgroundColor(context.getResources().getColor(android.R.color.white))
        }
        else
        {
            viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_root).setBackgroundColor(0xffeeeeee.toInt())
        }
        // The captured position is an index into the shown list, not into treeItems, and it is
        // fixed when the row is bound.
        viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_root).setOnClickListener { view ->
            if (list[position].isEnd)
            {
                if (onItemClickListener != null)
                {
                    onItemClickListener!!.onItemClick(position)
                }
            }
            else
            {
                if (list[position].isOpen)
                {
                    list[position].isOpen = false
                    closeChild(list[position].id)
                }
                else
                {
                    list[position].isOpen = true
                    openChild(list[position].id)
                }
            }
        }
    }
    /**
     * Only direct children (pid == id) become visible. Deeper descendants stay hidden because
     * closeChild cleared them.
     */
    private fun openChild(id: Int)
    {
        for (item in treeItems)
        {
            if (item.pid == id)
            {
                item.isVisible = true
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Recurses through the whole subtree, hiding each descendant and marking it closed. Reopening
     * the parent therefore shows only its direct children, all collapsed.
     */
    private fun closeChild(id: Int)
    {
        for (item in treeItems)
        {
            if (item.pid == id)
            {
                item.isVisible = false
                item.isOpen = false
                closeChild(item.id)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * For example, A (level 1), B (child of A, visible) and C (child of B, hidden) give a count of
     * 2.
     */
    override fun getItemCount(): Int
    {
        // Rebuild the list of shown rows: top-level items plus visible children
        list = ArrayList()
        for (item in treeItems)
        {
            if (item.level == 1 || item.isVisible)
            {
                // The cast works because `list` was just assigned a new ArrayList.
                val mList = list as MutableList<TreeItem>
                mList.add(item)
            }
        }
        return list.size
    }

    /**
     * The position passed is the row's index in the shown list.
     */
    interface OnItemClickListener
    {
        fun onItemClick(position: Int)
    }
}
