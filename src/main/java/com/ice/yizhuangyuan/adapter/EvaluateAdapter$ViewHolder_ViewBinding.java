/*
 * Fills the four view fields of an evaluation row holder from its inflated row view, and clears
 * them again on unbind.
 */
package com.ice.yizhuangyuan.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.makeramen.roundedimageview.RoundedImageView;

public class EvaluateAdapter$ViewHolder_ViewBinding implements Unbinder {

    private EvaluateAdapter.ViewHolder target;

    @UiThread
    public EvaluateAdapter$ViewHolder_ViewBinding(EvaluateAdapter.ViewHolder target, View source) {
        this.target = target;

        // Each lookup throws if the view is missing or has another type, naming the field in the
        // message.
        target.ivIcon = Utils.findRequiredViewAsType(source, 2131296491, "field 'ivIcon'", RoundedImageView.class);
        target.tvName = Utils.findRequiredViewAsType(source, 2131296914, "field 'tvName'", TextView.class);
        target.tvTime = Utils.findRequiredViewAsType(source, 2131296968, "field 'tvTime'", TextView.class);
        target.tvContent = Utils.findRequiredViewAsType(source, 2131296873, "field 'tvContent'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        EvaluateAdapter.ViewHolder target = this.target;
        // A second unbind throws, since the target reference is dropped on the first.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Nulling the fields lets the holder stop referencing the row's views.
        target.ivIcon = null;
        target.tvName = null;
        target.tvTime = null;
        target.tvContent = null;
    }
}
