// Stand-in for Android-PickerView (com.bigkoo.pickerview): a bottom dialog of one to three linked NumberPickers that reports the chosen indexes; not the library's code.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.Collections;
import java.util.List;

public class OptionsPickerView<T> {
    private final OptionsPickerBuilder b;
    private List<? extends T> items1;
    private List<? extends List<? extends T>> items2;
    private List<? extends List<? extends List<? extends T>>> items3;
    private NumberPicker p1, p2, p3;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        b = builder;
    }

    // The option lists take wildcards so that Kotlin callers can pass MutableList<JsonBean> and ArrayList<ArrayList<String>> for T = Any.
    public void setPicker(List<? extends T> options1, List<? extends List<? extends T>> options2) {
        setPicker(options1, options2, null);
    }

    public void setPicker(List<? extends T> options1, List<? extends List<? extends T>> options2, List<? extends List<? extends List<? extends T>>> options3) {
        items1 = options1;
        items2 = options2;
        items3 = options3;
    }

    public void show() {
        final LinearLayout row = new LinearLayout(b.context);
        p1 = wheel(row);
        p2 = items2 == null ? null : wheel(row);
        p3 = items3 == null ? null : wheel(row);
        fill(p1, items1, b.option1);
        link(b.option2, b.option3);
        p1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                link(0, 0);
            }
        });
        if (p2 != null) p2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                link(newVal, 0);
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(b.context).setView(row)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // This stub passes the row of wheels as the view, while the library passes
                        // the view given to show(View), or null after show().
                        b.listener.onOptionsSelect(p1.getValue(), p2 == null ? 0 : p2.getValue(), p3 == null ? 0 : p3.getValue(), row);
                    }
                })
                .setNegativeButton("取消", null).create();
        // This stub shows a plain AlertDialog placed at the bottom of the window, while the
        // library shows its own bottom panel of wheel views that slides in.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
        if (b.submitColor != 0) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(b.submitColor);
        if (b.cancelColor != 0) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(b.cancelColor);
    }

    // Refills the dependent wheels from the current first (and second) choice.
    private void link(int option2, int option3) {
        if (p2 != null) fill(p2, at(items2, p1.getValue()), option2);
        if (p3 != null) fill(p3, at(at(items3, p1.getValue()), p2.getValue()), option3);
    }

    private static List<?> at(List<?> lists, int i) {
        return i < lists.size() ? (List<?>) lists.get(i) : Collections.emptyList();
    }

    private static NumberPicker wheel(LinearLayout row) {
        NumberPicker p = new NumberPicker(row.getContext());
        p.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        row.addView(p, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return p;
    }

    private static void fill(NumberPicker p, List<?> items, int selected) {
        String[] texts = new String[Math.max(items.size(), 1)];
        texts[0] = "";
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            texts[i] = o instanceof IPickerViewData ? ((IPickerViewData) o).getPickerViewText() : String.valueOf(o);
        }
        p.setDisplayedValues(null);
        p.setMinValue(0);
        p.setMaxValue(texts.length - 1);
        p.setDisplayedValues(texts);
        p.setValue(Math.min(selected, texts.length - 1));
    }
}
