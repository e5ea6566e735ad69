/*
 * Adapts a list of strings to a grid, one item_gv_type cell per entry. The cell at selectIndex
 * gets the primary colour and the others black. Changing the list or the selection redraws the
 * grid, and the selection index is kept when the list is replaced.
 */
package com.ice.yizhuangyuan.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ice.yizhuangyuan.R;

import java.util.List;

/**
 * Grid of names for the choose-type popup; the item at selectIndex uses the primary color.
 */
public class TypeGridAdapter extends BaseAdapter {

    private List<String> list;
    /**
     * A value outside 0..size-1, such as -1, highlights nothing.
     */
    private int selectIndex;

    public TypeGridAdapter(List<String> list, int selectIndex) {
        this.list = list;
        this.selectIndex = selectIndex;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
        notifyDataSetChanged();
    }

    public void setList(List<String> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reused cells skip inflation. Text and colour are set again on every call, so a recycled
        // cell drops its old highlight.
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gv_type, parent, false);
        TextView tv = convertView.findViewById(R.id.tv);
        tv.setText(list.get(position));
        tv.setTextColor(parent.getResources().getColor(position == selectIndex ? R.color.colorPrimary : android.R.color.black));
        return convertView;
    }
}
