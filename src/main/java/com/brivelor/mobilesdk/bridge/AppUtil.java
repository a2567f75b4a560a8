/*
 * Reads this app's id and key from the manifest entry of its GenericSyncProvider and returns them
 * in a Bundle. getAppInfo asks the PackageManager for the package's content providers with their
 * meta-data, takes the first one whose class name matches, and derives the id from its authority
 * and the key from its meta-data.
 */
package com.brivelor.mobilesdk.bridge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Process;

import com.brivelor.sync.provider.GenericSyncProvider;

import java.util.List;

public class AppUtil {
    
    /**
     * Bundle key for the app key; the same string is also the meta-data name that getAppInfo looks
     * up.
     */
    public static final String PREF_UM_APP_KEY = "app-key";
    public static final String PREF_UM_APP_ID = "app-id";
    
    /**
     * The returned Bundle is empty when no provider matches, and each entry is present only when
     * its source exists, so callers must handle either key being absent.
     */
    public static Bundle getAppInfo(Context context) {

        String appId = null;
        String appKey = null;
        Bundle appData = new Bundle();

        String providerClassName = GenericSyncProvider.class.getName();
        List<ProviderInfo> providersList = context.getPackageManager().queryContentProviders(
                context.getPackageName(), Process.myUid(), PackageManager.GET_META_DATA);

        if (providersList != null) {
            for (ProviderInfo providerInfo : providersList) {
                if (providerInfo.name.equals(providerClassName)) {
                    appId = providerInfo.authority;

                    // the app id is the last segment of the provider authority
                    if (appId.startsWith("com.brivelor.sync.generic")
                            && appId.length() > "com.brivelor.sync.generic".length()) {
                        // Keeps the text after the last dot. For example, authority
                        // "com.brivelor.sync.generic.abc" gives id "abc", while an authority equal
                        // to the bare prefix fails the length check and gives no id.
                        appId = appId.substring(appId.lastIndexOf('.') + 1);
                        appData.putString(PREF_UM_APP_ID, appId);
                    }

                    if (providerInfo.metaData != null
                            && providerInfo.metaData.containsKey(PREF_UM_APP_KEY)) {
                        appKey = providerInfo.metaData.getString(PREF_UM_APP_KEY);
                        appData.putString(PREF_UM_APP_KEY, appKey);
                    }
                    // Only the first matching provider is used; any later match is ignored.
                    break;
                }
            }
        }
        return appData;
    }
}
