/*
 * Holds one user's sync credentials together with the app id and app key. The app values are read
 * once, at construction, from AppUtil.getAppInfo. Every field is fixed after that except
 * accountName.
 */
package com.brivelor.mobilesdk.bridge;

import android.content.Context;
import android.os.Bundle;

/**
 * A user's credentials for the sync services, with the app id and app key that
 * AppUtil.getAppInfo reads from the manifest.
 */
public class KiiUMInfo {

    private final String userId;
    private final String password;
    private final String accountType;
    private String accountName;
    private final String appId;
    private final String appKey;

    public KiiUMInfo(Context context, String userId, String password, String accountType,
            String accountName) {
        this.userId = userId;
        this.password = password;
        this.accountType = accountType;
        this.accountName = accountName;
        // Read only here, so a later change to the app info does not reach an existing instance.
        Bundle appInfo = AppUtil.getAppInfo(context);
        this.appId = appInfo.getString(AppUtil.PREF_UM_APP_ID);
        this.appKey = appInfo.getString(AppUtil.PREF_UM_APP_KEY);
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * The only setter; the account name is the only value that can change after construction.
     */
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }
}
