/*
 * Fills the five view fields of a favorite test point row holder, namely the title, the favorite
 * and share labels and their clickable containers, and clears them on unbind.
 */
package com.ice.yizhuangyuan.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FavoriteTestPointAdapter$ViewHolder_ViewBinding implements Unbinder {

    private FavoriteTestPointAdapter.ViewHolder target;

    @UiThread
    public FavoriteTestPointAdapter$ViewHolder_ViewBinding(FavoriteTestPointAdapter.ViewHolder target, View source) {
        this.target = target;

        // Each lookup throws if the view is missing or of another type, with the field name in the
        // message.
        target.tvTitle = Utils.findRequiredViewAsType(source, 2131296970, "field 'tvTitle'", TextView.class);
        target.tvFavorite = Utils.findRequiredViewAsType(source, 2131296885, "field 'tvFavorite'", TextView.class);
        target.llFavorite = Utils.findRequiredViewAsType(source, 2131296561, "field 'llFavorite'", LinearLayout.class);
        target.tvShare = Utils.findRequiredViewAsType(source, 2131296947, "field 'tvShare'", TextView.class);
        target.llShare = Utils.findRequiredViewAsType(source, 2131296594, "field 'llShare'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        FavoriteTestPointAdapter.ViewHolder target = this.target;
        // Unbinding twice throws, because the first call drops the target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Clearing the fields releases the holder's hold on the row's views.
        target.tvTitle = null;
        target.tvFavorite = null;
        target.llFavorite = null;
        target.tvShare = null;
        target.llShare = null;
    }
}
