/*
 * Makes a ListView measure as tall as all of its rows, so it can sit inside another scrolling list
 * and show every row.
 */
package com.obmenia.newphone.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 嵌在列表项里的ListView，按全部内容的高度显示所有行
 */
public class MyListView extends ListView {

    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes use the low 30 bits of a MeasureSpec and the top two hold the mode, so MAX_VALUE
        // shifted by 2 is the largest size AT_MOST can carry.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
