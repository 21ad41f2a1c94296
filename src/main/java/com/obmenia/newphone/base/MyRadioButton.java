/*
 * Adds nothing beyond the two RadioButton constructors, so it behaves exactly like a RadioButton.
 */
package com.obmenia.newphone.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 主界面的操作按钮：选中状态表示该操作当前可用
 */
public class MyRadioButton extends RadioButton {

    public MyRadioButton(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this constructor.
     */
    public MyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
