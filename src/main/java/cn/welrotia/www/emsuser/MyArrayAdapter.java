/*
 * Feeds a Spinner from an array and recolours each row the superclass builds: the closed view
 * takes the caller's text colour, and each drop-down row takes the background colour.
 */
package cn.welrotia.www.emsuser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner 用的 ArrayAdapter: 下拉列表行的背景色 bgColor, 收起时所选项的文字色 textColor.
 * 收起时用 R.layout.spinner_close, 下拉用系统的 simple_spinner_dropdown_item.
 */
public class MyArrayAdapter<T> extends ArrayAdapter<T> {
    private int mBgColor;
    private int mTextColor;

    public MyArrayAdapter(Context context, T[] objects, int bgColor, int textColor) {
        super(context, R.layout.spinner_close, objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBgColor = bgColor;
        mTextColor = textColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter built with only a layout id needs that layout's root to be a TextView, so
        // the cast holds for spinner_close.
        TextView tv = (TextView) super.getView(position, convertView, parent);
        tv.setTextColor(mTextColor);
        return tv;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        // Set on every call, so a recycled convertView gets the colour too.
        v.setBackgroundColor(mBgColor);
        return v;
    }
}
