/*
 * Shows a list of courses from a JSONArray, one row per object, with a title, play count, optional
 * text and a favorite label. setJsonArray replaces the array and redraws. onBindViewHolder reads
 * the row's object by position, sets the views, then attaches row, favorite and share click
 * listeners that report the position. The holder looks its views up once with findViewById, so
 * binding only sets content.
 */
package com.ice.yizhuangyuan.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ice.yizhuangyuan.R;

import org.json.JSONArray;
import org.json.JSONException;

public class MethodLvAdapter extends RecyclerView.Adapter<MethodLvAdapter.ViewHolder> {
    /**
     * Starts empty, so the list shows no rows until setJsonArray is called.
     */
    private JSONArray jsonArray = new JSONArray();

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
        notifyDataSetChanged();
    }

    /**
     * Listeners are read at bind time, so one set after rows are shown takes effect only for rows
     * bound later.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int i);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private OnShareClickListener onShareClickListener;

    public interface OnShareClickListener {
        void onShareClick(int i);
    }

    public void setOnShareClickListener(OnShareClickListener onShareClickListener) {
        this.onShareClickListener = onShareClickListener;
    }

    private OnFavoriteClickListener onFavoriteClickListener;

    public interface OnFavoriteClickListener {
        void onFavoriteClick(int i);
    }

    public void setOnFavoriteClickListener(OnFavoriteClickListener onFavoriteClickListener) {
        this.onFavoriteClickListener = onFavoriteClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_lv_method, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        // The icon glyphs need the icon font, which is loaded from assets on every bind.
        viewHolder.tvEye.setTypeface(Typeface.createFromAsset(viewHolder.itemView.getContext().getAssets(), "iconfont/iconfont.ttf"));
        viewHolder.tvFavorite.setTypeface(Typeface.createFromAsset(viewHolder.itemView.getContext().getAssets(), "iconfont/iconfont.ttf"));
        viewHolder.tvShare.setTypeface(Typeface.createFromAsset(viewHolder.itemView.getContext().getAssets(), "iconfont/iconfont.ttf"));

        try {
            viewHolder.tvTitle.setText(jsonArray.getJSONObject(i).getString("course_name"));
            // Appending an empty string turns the count into text; setText with a bare int would
            // look up a string resource.
            viewHolder.tvRead.setText(jsonArray.getJSONObject(i).getInt("played") + "");
            // An empty text hides the content view so the row takes no space for it. Both branches
            // set visibility because the view may come from a recycled row.
            if (TextUtils.isEmpty(jsonArray.getJSONObject(i).getString("text"))) {
                viewHolder.tvContent.setVisibility(View.GONE);
            } else {
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.tvContent.setText(jsonArray.getJSONObject(i).getString("text"));
            }
            // is_collect 0 shows the grey not-favorited label; any other value shows the
            // primary-colored favorited one.
            if (jsonArray.getJSONObject(i).getInt("is_collect") == 0) {
                viewHolder.tvFavorite.setTextColor(Color.GRAY);
                viewHolder.tvFavorite.setText(R.string.no_favorite);
            } else {
                viewHolder.tvFavorite.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.colorPrimary));
                viewHolder.tvFavorite.setText(R.string.has_favorite);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (onItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(i));
        }
        if (onFavoriteClickListener != null) {
            viewHolder.tvFavorite.setOnClickListener(v -> onFavoriteClickListener.onFavoriteClick(i));
        }
        if (onShareClickListener != null) {
            viewHolder.tvShare.setOnClickListener(v -> onShareClickListener.onShareClick(i));
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    /**
     * Views are looked up once per holder; an id absent from item_lv_method leaves its field null,
     * which then fails when the row is bound.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvEye;
        TextView tvRead;
        TextView tvFavorite;
        TextView tvShare;
        TextView tvContent;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvEye = itemView.findViewById(R.id.tv_eye);
            tvRead = itemView.findViewById(R.id.tv_read);
            tvFavorite = itemView.findViewById(R.id.tv_favorite);
            tvShare = itemView.findViewById(R.id.tv_share);
            tvContent = itemView.findViewById(R.id.tv_content);
        }
    }
}
