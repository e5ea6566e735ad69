/*
 * Shows a list of category text tabs, coloring the tab at selectIndex with the primary color and
 * every other tab black. Callers swap the data or the selection through the setters, each of which
 * redraws every row, and hear taps as adapter positions through OnItemClickListener. Each bind
 * also sizes its tab against the screen width.
 */
package com.ice.yizhuangyuan.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ice.yizhuangyuan.R;

import java.util.List;

public class CatTabAdapter extends RecyclerView.Adapter<CatTabAdapter.ViewHolder> {

    private Activity activity;
    private List<String> cats;
    /**
     * No range check is made; a value outside the list simply leaves every tab black.
     */
    private int selectIndex;

    public List<String> getCats() {
        return cats;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setCats(List<String> cats) {
        this.cats = cats;
        this.notifyDataSetChanged();
    }

    /**
     * Redrawing every row is what turns the previously selected tab back to black.
     */
    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
        this.notifyDataSetChanged();
    }

    public CatTabAdapter(Activity activity, List<String> list, int index) {
        this.activity = activity;
        this.cats = list;
        this.selectIndex = index;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gv_cat_tab, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.tv.setText(cats.get(position));
        if (selectIndex == position)
            holder.tv.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.colorPrimary));
        else
            holder.tv.setTextColor(holder.itemView.getContext().getResources().getColor(android.R.color.black));
        // The listener is read at bind time, so it must be set before rows are bound to reach
        // them; the lambda keeps the position passed to this bind.
        if (null != onItemClickListener)
            holder.tv.setOnClickListener(v -> onItemClickListener.onItemClick(position));
        // Both specs are UNSPECIFIED, so the text view reports its natural width, unbounded by its
        // parent.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        holder.tv.measure(w, h);
        int tvWidth = holder.tv.getMeasuredWidth();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Each tab decides from its own width times the count: with sw 1080, four tabs of width
        // 200 need 800, so each gets 1080 / 4 = 270 pixels; at width 300 they need 1200 and keep
        // wrap content.
        int sw = dm.widthPixels;
        // Spread tabs evenly across the screen when they all fit, otherwise let them wrap
        if (sw > getItemCount() * tvWidth)
            holder.tv.setLayoutParams(new LinearLayout.LayoutParams(sw / getItemCount(), LinearLayout.LayoutParams.WRAP_CONTENT));
        else
            holder.tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public int getItemCount() {
        return cats.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
