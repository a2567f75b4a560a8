/*
 * Single-method callback taking a collection Uri, action name, extras Bundle and nonce string.
 */
package com.teltaria.android.pfscsdk.impl;

import android.net.Uri;
import android.os.Bundle;

public interface StartSyncListener {
    void catchStartSync(Uri collectionUri, String actionName, Bundle extras, String nonceValue);
}
