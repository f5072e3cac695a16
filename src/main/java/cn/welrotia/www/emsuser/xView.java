/*
 * Adds a focus listener that multiplies a view's background by yellow while it has focus and
 * clears the filter when focus leaves.
 */
package cn.welrotia.www.emsuser;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 界面辅助: 按键导航时按钮获得焦点变色
 */
public class xView {

    /** set color change: 获得焦点时给背景加色, 失去焦点时还原 */
    public static void setPicViewFocusChanged(View view) {
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Drawable d = v.getBackground();
                // A view without a background stays as it is.
                if (d == null) return;
                // Without mutate the filter would also tint other views sharing the same drawable
                // state.
                d = d.mutate();
                if (hasFocus)
                    d.setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
                else
                    d.clearColorFilter();
            }
        });
    }
}
