/*
 * Base of the LED display screen: onCreate sets the layout that getContentViewId names, then runs
 * initView, initData and initListener in that order. mContext holds the latest such activity.
 */
package com.example.displaydemo;

import android.content.Context;
import android.os.Bundle;

public abstract class BaseActivity extends com.dortenia.gpadc.demo.BaseActivity {

    public static Context mContext;

    public abstract int getContentViewId();

    public abstract void initView();

    public abstract void initData();

    protected void initListener() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getContentViewId());
        initView();
        initData();
        initListener();
    }
}
