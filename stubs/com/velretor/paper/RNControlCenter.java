// Stand-in for com.velretor.paper.RNControlCenter, a class of the host React Native app (not part of
// this library and not rebuilt here): it only keeps the intent WXEntryActivity hands over, for the
// host to read.
package com.velretor.paper;

import android.content.Intent;

public class RNControlCenter {
    private static Intent intent;

    public static void handleIntent(Intent intent) {
        RNControlCenter.intent = intent;
    }

    public static Intent getIntent() {
        return intent;
    }
}
