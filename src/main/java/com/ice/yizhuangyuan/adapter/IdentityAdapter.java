/*
 * Feeds an AdapterView a list of identity names, each row showing a check glyph from an icon font
 * that is filled for selectIndex and empty otherwise. updateData swaps the list and selection
 * together and redraws. Rows are recycled through the view tag so inflation and view lookups
 * happen only for new views.
 */
package com.ice.yizhuangyuan.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ice.yizhuangyuan.R;

import java.util.List;

public class IdentityAdapter extends BaseAdapter {

    private Context context;
    private List<String> list;
    /**
     * Loaded once in the constructor and applied to the check glyph on every row.
     */
    private Typeface iconfont;
    /**
     * No range check; an index outside the list leaves every row unchecked.
     */
    private int selectIndex;
    private LayoutInflater layoutInflater;

    public void updateData(List<String> list, int index) {
        this.list = list;
        this.selectIndex = index;
        notifyDataSetChanged();
    }

    public IdentityAdapter(Context context, List<String> list, int index) {
        this.list = list;
        this.selectIndex = index;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.iconfont = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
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
        // Ids are the positions themselves, so they do not follow items across data changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_lv_identity, parent, false);
            holder.tvCheck = convertView.findViewById(R.id.tv_check);
            holder.tvName = convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        // Glyph, text and color are rewritten on every call so a reused row never keeps an old
        // selection state.
        holder.tvCheck.setTypeface(iconfont);
        if (position == selectIndex) {
            holder.tvCheck.setText(R.string.check_select);
            holder.tvCheck.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            holder.tvCheck.setText(R.string.check_no);
            holder.tvCheck.setTextColor(context.getResources().getColor(android.R.color.black));
        }
        holder.tvName.setText(list.get(position));
        return convertView;
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvCheck;
    }
}
