/*
 * Binds a JSON array of evaluations to list rows, each showing the author's avatar, nickname,
 * posting time and text. Callers replace the whole array through setJsonArray, which redraws every
 * row.
 */
package com.ice.yizhuangyuan.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class EvaluateAdapter extends RecyclerView.Adapter<EvaluateAdapter.ViewHolder> {

    /**
     * Starts empty so the list shows zero rows until data is set.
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

        @BindView(R.id.iv_icon)
        RoundedImageView ivIcon;
        @BindView(R.id.tv_name)
        TextView tvName;
        @BindView(R.id.tv_time)
        TextView tvTime;
        @BindView(R.id.tv_content)
        TextView tvContent;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lv_evaluate, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A missing or mistyped key throws and skips the remaining fields of this row only,
        // leaving them as the recycled view had them; fields are set in the order content, avatar,
        // name, time.
        try {
            holder.tvContent.setText(jsonArray.getJSONObject(position).getString("content"));
            // head_pic is a path appended to the fixed server base URL.
            Glide.with(holder.itemView.getContext()).load("http://www.appserver.example/" + jsonArray.getJSONObject(position).getString("head_pic")).into(holder.ivIcon);
            holder.tvName.setText(jsonArray.getJSONObject(position).getString("nickname"));
            // add_time is in seconds and Date expects milliseconds, so 90 becomes 90000; the
            // pattern prints year.month.day and 24-hour time.
            holder.tvTime.setText((new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA)).format(new Date(jsonArray.getJSONObject(position).getLong("add_time") * 1000)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

}
