/*
 * Launches WXEntryActivity under Robolectric with an intent carrying a command-type extra, then
 * checks that RNControlCenter holds that intent and that the activity is finishing.
 */
package com.velretor.paper.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velretor.paper.RNControlCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void handsItsIntentToTheHostAndFinishes() {
        Intent intent = new Intent().putExtra("_wxapi_command_type", 1);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        // The default of 0 differs from the 1 that was sent, so an intent that arrives without the
        // extra fails this check.
        assertEquals(1, RNControlCenter.getIntent().getIntExtra("_wxapi_command_type", 0));
        assertTrue(activity.isFinishing());
    }
}
