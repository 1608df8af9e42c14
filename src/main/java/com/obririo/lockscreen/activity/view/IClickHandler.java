package com.obririo.lockscreen.activity.view;

import android.view.View;

/**
 * 功能简介：自定义点击接口
 */
public interface IClickHandler {

    /**
     * 点击操作
     */
    void action(View view);
}
