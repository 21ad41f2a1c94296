/*
 * Lets one listener serve a recycled list row: the tags read at click time give the current row
 * positions.
 */
package com.obmenia.newphone.base;

import android.view.View;

/**
 * 列表项内控件的点击监听：点击时从convertView上按各id取出适配器存放的行号，再回调onClickCallBack
 */
public abstract class OnConvertViewClickListener implements View.OnClickListener {
    private final View convertView;
    private final int[] ids;

    public OnConvertViewClickListener(View convertView, int... ids) {
        this.convertView = convertView;
        this.ids = ids;
    }

    @Override
    public void onClick(View v) {
        int[] positions = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Each id needs an Integer tag already set on convertView; a missing tag fails when
            // the value is unboxed.
            positions[i] = (Integer) convertView.getTag(ids[i]);
        }
        onClickCallBack(v, positions);
    }

    public abstract void onClickCallBack(View registedView, int... positionIds);
}
