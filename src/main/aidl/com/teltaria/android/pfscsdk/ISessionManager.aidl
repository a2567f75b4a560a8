package com.teltaria.android.pfscsdk;

import android.net.Uri;
import android.os.Bundle;
import com.teltaria.android.pfscsdk.ISyncListener;

interface ISessionManager {
    int startSync(String syncMode, in Bundle bundle);
    int startSyncWithCallback(String syncMode, in Bundle bundle, ISyncListener callback);
    int pauseSync(in Uri storeUri, in Bundle bundle);
    int resumeSync(in Uri storeUri, in Bundle bundle);
    int stopSync(in Uri storeUri, in Bundle bundle);
    int getSyncSessionStatus(in Uri storeUri);
    int resetSessionData(in Uri storeUri, String syncMode);
    int resetAnchor(String arrangemetId, String filterId);
    int resetNonce(String arrangemetId, String filterId);
}
