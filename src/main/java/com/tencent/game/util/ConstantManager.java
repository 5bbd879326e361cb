/*
 * Persists the base URL in the private "constant" SharedPreferences file, so the value outlives
 * App's in-memory copy across restarts.
 */
package com.tencent.game.util;

import android.content.Context;

public class ConstantManager {

    private static final String PREFS = "constant";
    private static final String KEY_BASE_URL = "base_url";

    private static final ConstantManager sInstance = new ConstantManager();

    public static ConstantManager getInstance() {
        return sInstance;
    }

    //缓存的base url，没有则返回""
    public String getBaseUrl(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE_URL, "");
    }

    public void setBaseUrl(Context context, String baseUrl) {
        // apply() writes to disk in the background, but a getBaseUrl call made right afterwards
        // already sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_BASE_URL, baseUrl).apply();
    }
}
