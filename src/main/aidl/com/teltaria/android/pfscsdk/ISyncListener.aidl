package com.teltaria.android.pfscsdk;

import android.os.Bundle;

interface ISyncListener {
    void onEndSession(in Bundle notificationData);
    void onMessageCompleted(in Bundle notificationData);
    void onPauseSession(in Bundle notificationData);
    void onRejectedRecord(in Bundle notificationData);
    void onSkippedRecord(in Bundle notificationData);
}
