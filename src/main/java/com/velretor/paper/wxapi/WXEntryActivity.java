/*
 * Hands the launching intent to RNControlCenter and finishes at once, without showing a screen of
 * its own.
 */
package com.velretor.paper.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.velretor.paper.RNControlCenter;

/**
 * wechat callback activity
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        RNControlCenter.handleIntent(getIntent());
        finish();
    }
}
