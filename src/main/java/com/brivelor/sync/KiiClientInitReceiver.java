/*
 * On the data-reset broadcast whose appId extra equals SyncPref.getAppName(), sets SyncPref's
 * database-cleared flag when the isReset extra is true.
 */
package com.brivelor.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class KiiClientInitReceiver extends BroadcastReceiver {
    private static final String TAG = "KiiClientInitReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Runs before the action check and before getAppName reads SyncPref.
        SyncPref.init(context);
        Log.v(TAG, "KiiClientInitReceiver called with action :" + action);

        if (("com.teltaria.android.pfscsdk.DATARESET").equals(action)) {
            String appId = intent.getStringExtra("appId");
            // A missing or empty appId, or one belonging to another app, ends handling with no
            // change.
            if (TextUtils.isEmpty(appId)) {
                return;
            }
            if (!appId.equals(SyncPref.getAppName())) {
                return;
            }
            // isReset defaults to false when absent, and this receiver only ever sets the flag to
            // true, never clears it.
            boolean isReset = intent.getBooleanExtra("isReset", false);
            if (isReset) {
                SyncPref.setDbCleared(true);
            }
        }
    }

}
