/*
 * Shows a list of information posts in a RecyclerView, one row per JSONObject in a JSONArray.
 * setJsonArray swaps the whole array and redraws, and onBindViewHolder reads the row's object by
 * position to fill the holder's views. Those view fields are filled through ButterKnife by
 * InformationAdapter$ViewHolder_ViewBinding. Taps on the row and on the share, favorite, like and
 * follow controls go to whichever listeners are registered. Each listener gets only the row
 * position, so the owner reads the data again through getJsonArray. Listeners are attached only
 * while a row is bound, so they must be set before rows are bound.
 */
package com.ice.yizhuangyuan.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.ice.yizhuangyuan.R;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class InformationAdapter extends RecyclerView.Adapter<InformationAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 before any data arrives; setJsonArray replaces it
     * rather than merging.
     */
    private JSONArray jsonArray = new JSONArray();

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    /**
     * The array must not be null, since getItemCount calls length() on it directly;
     * notifyDataSetChanged makes every visible row bind again.
     */
    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the layout params from item_rx_information apply.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_rx_information, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        // These four views show glyphs from the icon font in assets; the typeface is loaded again
        // on every bind.
        viewHolder.tvShare.setTypeface(Typeface.createFromAsset(viewHolder.itemView.getContext().getAssets(), "iconfont/iconfont.ttf"));
        viewHolder.tvFavorite.setTypeface(Typeface.createFromAsset(viewHolder.itemView.getContext().getAssets(), "iconfont/iconfont.ttf"));
        viewHolder.tvTop.setTypeface(Typeface.createFromAsset(viewHolder.itemView.getContext().getAssets(), "iconfont/iconfont.ttf"));
        viewHolder.tvRead.setTypeface(Typeface.createFromAsset(viewHolder.itemView.getContext().getAssets(), "iconfont/iconfont.ttf"));
        try {
            // The follow card shows only when role is above 2 (role 3 shows it, role 2 hides it).
            // Both branches set visibility because a recycled row keeps the previous row's state.
            if (jsonArray.getJSONObject(i).getInt("role")>2) {
                viewHolder.cvFocus.setVisibility(View.VISIBLE);
            } else {
                viewHolder.cvFocus.setVisibility(View.GONE);
            }
            // gzst 1 means already followed and shows grey text; any other value shows the red
            // follow prompt.
            if (jsonArray.getJSONObject(i).getInt("gzst") == 1) {
                viewHolder.tvFocus.setTextColor(0xff555555);
                viewHolder.tvFocus.setText("已关注");
            } else {
                viewHolder.tvFocus.setTextColor(0xffff4444);
                viewHolder.tvFocus.setText("关注");
            }
            // dzst 1 shows the liked icon; any other value shows the unliked one.
            if (jsonArray.getJSONObject(i).getInt("dzst") == 1) {
                viewHolder.ivZan.setImageResource(R.drawable.has_zan);
            } else {
                viewHolder.ivZan.setImageResource(R.drawable.no_zan_white);
            }
            // Each lambda captures the position i this row was bound at. When the listener is null
            // nothing is attached, so a recycled row keeps whatever click listener it had before.
            if (onZanClickListener != null) {
                viewHolder.ivZan.setOnClickListener(v -> onZanClickListener.onZanClick(i));
            }
            if (onFocusClickListener != null) {
                viewHolder.tvFocus.setOnClickListener(v -> onFocusClickListener.onFocusClick(i));
            }
            // is_collect 0 shows the grey not-favorited label; any other value shows the favorited
            // label in the primary color.
            if (jsonArray.getJSONObject(i).getInt("is_collect") == 0) {
                viewHolder.tvFavorite.setTextColor(Color.GRAY);
                viewHolder.tvFavorite.setText(R.string.no_favorite);
            } else {
                viewHolder.tvFavorite.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.colorPrimary));
                viewHolder.tvFavorite.setText(R.string.has_favorite);
            }
            if (onFavoriteClickListener != null) {
                viewHolder.tvFavorite.setOnClickListener(v -> onFavoriteClickListener.onFavoriteClick(i));
            }
            if (onShareClickListener != null) {
                viewHolder.tvShare.setOnClickListener(v -> onShareClickListener.onShareClick(i));
            }
            if (onItemClickListener != null) {
                viewHolder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(i));
            }
            // head_pic and image hold paths that are appended to the host; Glide loads them
            // asynchronously into the rounded views.
            Glide.with(viewHolder.itemView.getContext()).load("http://www.app-host.example/" + jsonArray.getJSONObject(i).getString("head_pic")).into(viewHolder.ivIcon);
            viewHolder.tvName.setText(jsonArray.getJSONObject(i).getString("nickname"));
            Glide.with(viewHolder.itemView.getContext()).load("http://www.app-host.example/" + jsonArray.getJSONObject(i).getString("image")).into(viewHolder.ivCover);
            viewHolder.tvTitle.setText(jsonArray.getJSONObject(i).getString("title"));
            // Concatenating with an empty string turns the count into text. setText with a bare
            // int would treat the number as a string resource id.
            viewHolder.tvReadCount.setText("" + jsonArray.getJSONObject(i).getInt("played"));
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA);
            // add_time is in seconds
            Date date = new Date(jsonArray.getJSONObject(i).getLong("add_time") * 1000);
            viewHolder.tvTime.setText(format.format(date));
            // Province and city are joined by a single space.
            viewHolder.tvAddress.setText(jsonArray.getJSONObject(i).getString("province") + " " + jsonArray.getJSONObject(i).getString("city"));
            viewHolder.tvZanCount.setText("" + jsonArray.getJSONObject(i).getInt("zan"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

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

    private OnZanClickListener onZanClickListener;

    public interface OnZanClickListener {
        void onZanClick(int i);
    }

    public void setOnZanClickListener(OnZanClickListener onZanClickListener) {
        this.onZanClickListener = onZanClickListener;
    }

    private OnFocusClickListener onFocusClickListener;

    public interface OnFocusClickListener {
        void onFocusClick(int i);
    }

    public void setOnFocusClickListener(OnFocusClickListener onFocusClickListener) {
        this.onFocusClickListener = onFocusClickListener;
    }

    /**
     * Fields are package-visible rather than private so the binding class in the same package can
     * assign them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.iv_cover)
        RoundedImageView ivCover;
        @BindView(R.id.iv_icon)
        RoundedImageView ivIcon;
        @BindView(R.id.tv_name)
        TextView tvName;
        @BindView(R.id.tv_share)
        TextView tvShare;
        @BindView(R.id.tv_favorite)
        TextView tvFavorite;
        @BindView(R.id.tv_top)
        TextView tvTop;
        @BindView(R.id.tv_title)
        TextView tvTitle;
        @BindView(R.id.tv_read)
        TextView tvRead;
        @BindView(R.id.tv_read_count)
        TextView tvReadCount;
        @BindView(R.id.tv_time)
        TextView tvTime;
        @BindView(R.id.tv_address)
        TextView tvAddress;
        @BindView(R.id.iv_zan)
        ImageView ivZan;
        @BindView(R.id.tv_focus)
        TextView tvFocus;
        @BindView(R.id.cv_focus)
        CardView cvFocus;
        @BindView(R.id.tv_zan_count)
        TextView tvZanCount;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Fills the annotated fields from itemView and throws if any id is absent from
            // item_rx_information.
            ButterKnife.bind(this, itemView);
        }
    }
}
