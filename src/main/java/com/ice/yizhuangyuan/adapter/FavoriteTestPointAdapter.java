/*
 * Binds a JSON array of test points to rows showing the course name and a favorite marker drawn in
 * an icon font. Each row reports three kinds of taps by adapter position: the whole row, its share
 * area and its favorite area, each through its own listener. Callers replace the data through
 * setJsonArray, which redraws every row, so a changed is_collect value shows once the updated
 * array is set.
 */
package com.ice.yizhuangyuan.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ice.yizhuangyuan.R;

import org.json.JSONArray;
import org.json.JSONException;

public class FavoriteTestPointAdapter extends RecyclerView.Adapter<FavoriteTestPointAdapter.ViewHolder> {

    /**
     * Starts empty so no rows appear before data is set.
     */
    private JSONArray jsonArray = new JSONArray();

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
        this.notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_title)
        TextView tvTitle;
        @BindView(R.id.tv_favorite)
        TextView tvFavorite;
        @BindView(R.id.ll_favorite)
        LinearLayout llFavorite;
        @BindView(R.id.tv_share)
        TextView tvShare;
        @BindView(R.id.ll_share)
        LinearLayout llShare;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Binding must come first, since the two text fields stay null until ButterKnife fills
            // them.
            ButterKnife.bind(this, itemView);
            // The font is loaded from assets once per holder created, not once per bind.
            Typeface iconfont = Typeface.createFromAsset(itemView.getContext().getAssets(), "iconfont/iconfont.ttf");
            tvFavorite.setTypeface(iconfont);
            tvShare.setTypeface(iconfont);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lv_favorite_test_point, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each listener is read at bind time and attached only if already set; the lambdas keep
        // the position given to this bind.
        if (null != onItemClickListener)
            holder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(position));
        if (null != onShareClickListener)
            holder.llShare.setOnClickListener(v -> onShareClickListener.onShareClick(position));
        if (null != onFavoriteClickListener)
            holder.llFavorite.setOnClickListener(v -> onFavoriteClickListener.onFavoriteClick(position));
        try {
            // A missing key skips the rest of this row's updates, so a recycled view can keep the
            // previous row's title or favorite marker.
            holder.tvTitle.setText(jsonArray.getJSONObject(position).getString("course_name"));
            // Only 0 counts as not collected and is shown gray; any other value, such as 1 or 2,
            // shows the primary color and the favorite text.
            if (jsonArray.getJSONObject(position).getInt("is_collect") == 0) {
                holder.tvFavorite.setTextColor(Color.GRAY);
                holder.tvFavorite.setText(R.string.no_favorite);
            } else {
                holder.tvFavorite.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.colorPrimary));
                holder.tvFavorite.setText(R.string.has_favorite);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnShareClickListener {
        void onShareClick(int position);
    }

    public interface OnFavoriteClickListener {
        void onFavoriteClick(int position);
    }

    /**
     * Null until set; an unset listener leaves its matching area without a click handler.
     */
    private OnItemClickListener onItemClickListener;
    private OnShareClickListener onShareClickListener;
    private OnFavoriteClickListener onFavoriteClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnShareClickListener(OnShareClickListener onShareClickListener) {
        this.onShareClickListener = onShareClickListener;
    }

    public void setOnFavoriteClickListener(OnFavoriteClickListener onFavoriteClickListener) {
        this.onFavoriteClickListener = onFavoriteClickListener;
    }
}
