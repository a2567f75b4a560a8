package com.brivelor.sync.example;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The example host's package manager under Robolectric, which answers queryContentProviders with
 * nothing: it lists the app's own providers that run in the named process, as Android does.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        List<ProviderInfo> result = new ArrayList<ProviderInfo>();
        for (PackageInfo pkg : getInstalledPackages(PackageManager.GET_PROVIDERS | flags)) {
            if (pkg.providers == null) {
                continue;
            }
            for (ProviderInfo provider : pkg.providers) {
                String process = provider.processName != null ? provider.processName : pkg.packageName;
                if (processName == null || processName.equals(process)) {
                    result.add(provider);
                }
            }
        }
        return result;
    }
}
