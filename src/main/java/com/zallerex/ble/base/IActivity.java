/*
 * Hooks BaseActivity calls from onCreate, plus the layout resource it inflates for the screen.
 */
package com.zallerex.ble.base;

import android.os.Bundle;

public interface IActivity {

    int getLayoutResId();

    /**
     * 在setContentView之前调用的初始化函数
     */
    void initPre();

    void initData();

    void initAdapter();

    void initView(Bundle savedInstanceState);

    void setListener();

}
