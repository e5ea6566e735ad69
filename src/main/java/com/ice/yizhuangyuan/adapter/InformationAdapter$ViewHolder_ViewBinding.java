/*
 * Wires the views of one InformationAdapter row into the holder's fields and clears them again.
 * The constructor looks up each view in the inflated row by id and stores it in the matching
 * holder field. unbind nulls the same fields so the holder stops referencing the views. A binding
 * is single-use: a second unbind throws.
 */
package com.ice.yizhuangyuan.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ice.yizhuangyuan.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class InformationAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled; it is set to null once unbind has run, which is how a repeated
   * unbind is detected.
   */
  private InformationAdapter.ViewHolder target;

  @UiThread
  public InformationAdapter$ViewHolder_ViewBinding(InformationAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup is a required one: if the row has no view with this id, or the view is of
    // another type, the call throws, and the quoted string names the field in that message.
    target.ivCover = Utils.findRequiredViewAsType(source, R.id.iv_cover, "field 'ivCover'", RoundedImageView.class);
    target.ivIcon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'ivIcon'", RoundedImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvShare = Utils.findRequiredViewAsType(source, R.id.tv_share, "field 'tvShare'", TextView.class);
    target.tvFavorite = Utils.findRequiredViewAsType(source, R.id.tv_favorite, "field 'tvFavorite'", TextView.class);
    target.tvTop = Utils.findRequiredViewAsType(source, R.id.tv_top, "field 'tvTop'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvRead = Utils.findRequiredViewAsType(source, R.id.tv_read, "field 'tvRead'", TextView.class);
    target.tvReadCount = Utils.findRequiredViewAsType(source, R.id.tv_read_count, "field 'tvReadCount'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.tvAddress = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'tvAddress'", TextView.class);
    target.ivZan = Utils.findRequiredViewAsType(source, R.id.iv_zan, "field 'ivZan'", ImageView.class);
    target.tvFocus = Utils.findRequiredViewAsType(source, R.id.tv_focus, "field 'tvFocus'", TextView.class);
    target.cvFocus = Utils.findRequiredViewAsType(source, R.id.cv_focus, "field 'cvFocus'", CardView.class);
    target.tvZanCount = Utils.findRequiredViewAsType(source, R.id.tv_zan_count, "field 'tvZanCount'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The field is read and cleared before the views are released, so a later call finds null and
    // throws instead of clearing twice.
    InformationAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field assigned in the constructor is cleared here, so a field added there needs a
    // matching line here.
    target.ivCover = null;
    target.ivIcon = null;
    target.tvName = null;
    target.tvShare = null;
    target.tvFavorite = null;
    target.tvTop = null;
    target.tvTitle = null;
    target.tvRead = null;
    target.tvReadCount = null;
    target.tvTime = null;
    target.tvAddress = null;
    target.ivZan = null;
    target.tvFocus = null;
    target.cvFocus = null;
    target.tvZanCount = null;
  }
}
