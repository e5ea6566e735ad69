/*
 * Shows a list of test items whose title is HTML, rendering each row's title in a WebView beside a
 * play count and favorite and share controls. setJsonArray replaces the array and redraws.
 * onBindViewHolder loads the row's HTML, fills the count and attaches listeners that report the
 * row position. Because the WebView's touch listener consumes every touch, it raises the item
 * click itself. Icon typefaces are set once per holder in its constructor.
 */
package com.ice.yizhuangyuan.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ice.yizhuangyuan.R;

import org.json.JSONArray;
import org.json.JSONException;

public class TestAdapter extends RecyclerView.Adapter<TestAdapter.ViewHolder> {
    private JSONArray jsonArray = new JSONArray();

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
        notifyDataSetChanged();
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

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_recycler_test, viewGroup, false);
        return new ViewHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        try {
            // JavaScript must be enabled for the injected onload handler to run.
            viewHolder.webView.getSettings().setJavaScriptEnabled(true);
            // Scales images in the HTML so they fit the view width
            String varjs = "<script type='text/javascript'> window.onload = function(){var $img = document.getElementsByTagName('img');for(var p in  $img){$img[p].style.maxWidth = '100%'; $img[p].style.height ='auto'}}</script>";
            // The script is prepended to the title HTML. With a null base URL the page loads
            // against about:blank, so relative resource paths in the HTML have nothing to resolve
            // against.
            viewHolder.webView.loadDataWithBaseURL(null, varjs + jsonArray.getJSONObject(i).getString("title"), "text/html", "utf-8", null);
            // The WebView consumes touches, so a tap on it is forwarded as an item click
            viewHolder.webView.setOnTouchListener((v, event) -> {
                // Returning true for every action consumes all touches, so the WebView never
                // scrolls or follows links itself. Only ACTION_UP does more: it calls the item
                // listener, so a tap fires once, on release.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(i);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        return true;
                    }
                    default:
                        return true;
                }
                return true;
            });
            // get(...).toString() accepts played as either a number or a string, unlike getInt.
            viewHolder.tvReadCount.setText(jsonArray.getJSONObject(i).get("played").toString());
            // is_collect 0 shows the grey not-favorited label; any other value shows the
            // primary-colored favorited one.
            if (jsonArray.getJSONObject(i).getInt("is_collect") == 0) {
                viewHolder.tvFavorite.setTextColor(Color.GRAY);
                viewHolder.tvFavorite.setText(R.string.no_favorite);
            } else {
                viewHolder.tvFavorite.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.colorPrimary));
                viewHolder.tvFavorite.setText(R.string.has_favorite);
            }
            if (onItemClickListener != null) {
                // This covers taps on the row outside the WebView; taps on the WebView go through
                // the touch listener above.
                viewHolder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(i));
            }
            if (onFavoriteClickListener != null) {
                // Favorite and share taps are caught on the surrounding layouts rather than on the
                // icon text, so the whole area reacts.
                viewHolder.llFavorite.setOnClickListener(v -> onFavoriteClickListener.onFavoriteClick(i));
            }
            if (onShareClickListener != null) {
                viewHolder.llShare.setOnClickListener(v -> onShareClickListener.onShareClick(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvEye;
        TextView tvReadCount;
        TextView tvFavorite;
        TextView tvShare;
        WebView webView;
        LinearLayout llFavorite;
        LinearLayout llShare;

        /**
         * Lookups and the typeface happen once per holder, not per bind, so a missing view fails
         * here, when the holder is created.
         */
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvEye = itemView.findViewById(R.id.tv_eye);
            tvReadCount = itemView.findViewById(R.id.tv_read_count);
            tvFavorite = itemView.findViewById(R.id.tv_favorite);
            tvShare = itemView.findViewById(R.id.tv_share);
            webView = itemView.findViewById(R.id.webView);
            llFavorite = itemView.findViewById(R.id.ll_favorite);
            llShare = itemView.findViewById(R.id.ll_share);

            // One Typeface is shared by the three icon views of this holder.
            Typeface iconfont = Typeface.createFromAsset(itemView.getContext().getAssets(), "iconfont/iconfont.ttf");
            tvEye.setTypeface(iconfont);
            tvFavorite.setTypeface(iconfont);
            tvShare.setTypeface(iconfont);
        }
    }
}
