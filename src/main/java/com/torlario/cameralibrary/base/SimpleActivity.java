/*
 * Activity base that sets the subclass layout and then calls initView, so the views already exist
 * when initView runs.
 */
package com.torlario.cameralibrary.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * 基类
 */

public abstract class SimpleActivity extends Activity {
    protected Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Set before initView so subclasses can use it there.
        mActivity = this;
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

}
